/*
 * Holds the signed-in user's session (server, credentials, token, account type, external services
 * and display flags) and converts it to and from a JSON string, so toJson and fromJson must keep
 * the same keys. Enums are stored by ordinal, which ties saved data to the order of their
 * constants. fromJson starts from a default session and overrides only the keys that are present.
 */
package app.account;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.server.CarrierType;

import app.log.LogBuilder;

import static app.log.StringUtils.isNotEmpty;

public class UserSession {

    public enum AccountType {

        KBI,
        AAD,
        OTHER;

        /**
         * Finds a constant by ordinal; an ordinal outside 0..2 gives null. For example, 1 gives
         * AAD.
         */
        public static AccountType fromOrdinal(int ordinal) {
            for (AccountType type : values()) {
                if (type.ordinal() == ordinal) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum SessionState {

        NONE,
        LOGIN,
        LOGOUT,
        TIMEOUT,
        MODE_CHANGED;

        /**
         * Ordinals 0..4 map to NONE..MODE_CHANGED; anything else gives null, which setState stores
         * as it is.
         */
        public static SessionState fromOrdinal(int ordinal) {
            for (SessionState state : values()) {
                if (state.ordinal() == ordinal) {
                    return state;
                }
            }
            return null;
        }
    }

    private CarrierType server;
    private String id;
    private String password;
    private SessionState state;
    private String token;
    private String uuid;
    private AccountType accountType;
    /**
     * Maps each service_id to its url_scheme, both strings.
     */
    private Map services;
    private DisplayFlags displaySettings;
    private boolean accountMoveMenu;

    /**
     * The defaults are state NONE, an empty services map, the move-menu flag on, and all seven
     * display flags off.
     */
    public UserSession() {
        this.services = new HashMap();
        this.accountMoveMenu = true;
        this.state = SessionState.NONE;
        this.displaySettings = new DisplayFlags(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
    }

    public static UserSession fromJson(String json) {
        UserSession session = new UserSession();

        // Null or empty input returns the default session unchanged.
        if (isNotEmpty(json)) {
            // A JSONException, from malformed text or a key of the wrong type, stops the reading.
            // Fields already set stay, and the rest keep their defaults.
            try {
                JSONObject obj = new JSONObject(json);

                if (obj.has("state")) {
                    // The stored ordinal must match the current constant order; for example, 2
                    // reads back as LOGOUT.
                    session.setState(SessionState.fromOrdinal(obj.getInt("state")));
                }
                if (obj.has("server")) {
                    session.setServer(CarrierType.fromOrdinal(obj.getInt("server")));
                }
                if (obj.has("id")) {
                    session.setId(obj.getString("id"));
                }
                if (obj.has("password")) {
                    session.setPassword(obj.getString("password"));
                }
                if (obj.has("token")) {
                    session.setToken(obj.getString("token"));
                }
                if (obj.has("uuid")) {
                    session.setUuid(obj.getString("uuid"));
                }
                if (obj.has("accountType")) {
                    session.setAccountType(AccountType.fromOrdinal(obj.getInt("accountType")));
                }
                if (obj.has("external_services")) {
                    // The new map replaces the default rather than being merged into it.
                    JSONArray array = obj.getJSONArray("external_services");

                    Map services = new HashMap();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject service = array.getJSONObject(i);

                        // Each element needs both service_id and url_scheme, or a JSONException
                        // ends parsing of the rest. A later entry with the same service_id
                        // overwrites an earlier one.
                        services.put(service.getString("service_id"), service.getString("url_scheme"));
                    }
                    session.setServices(services);
                }
                // Each flag falls back to false when absent, and the settings object is replaced
                // even when none of the seven keys exist.
                boolean dispCompany = false;
                if (obj.has("dispCompany")) {
                    dispCompany = obj.getBoolean("dispCompany");
                }
                boolean dispShare = false;
                if (obj.has("dispShare")) {
                    dispShare = obj.getBoolean("dispShare");
                }
                boolean dispPrivate = false;
                if (obj.has("dispPrivate")) {
                    dispPrivate = obj.getBoolean("dispPrivate");
                }
                boolean dispCustomer = false;
                if (obj.has("dispCustomer")) {
                    dispCustomer = obj.getBoolean("dispCustomer");
                }
                boolean syncShare = false;
                if (obj.has("syncShare")) {
                    syncShare = obj.getBoolean("syncShare");
                }
                boolean syncPrivate = false;
                if (obj.has("syncPrivate")) {
                    syncPrivate = obj.getBoolean("syncPrivate");
                }
                boolean syncCustomer = false;
                if (obj.has("syncCustomer")) {
                    syncCustomer = obj.getBoolean("syncCustomer");
                }
                session.setDisplaySettings(new DisplayFlags(dispCompany, dispShare, dispPrivate, dispCustomer, syncShare, syncPrivate, syncCustomer));

                // When this key is absent, the constructor default of true stays.
                if (obj.has("account_move_menu_flg")) {
                    session.setAccountMoveMenu(obj.getBoolean("account_move_menu_flg"));
                }
            }
            catch (JSONException e) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("JSONException", e).log();
            }
        }

        // Always returns a session, never null, even for bad input.
        return session;
    }

    public AccountType getAccountType() {
        // Lazy default: a session with a token but no stored type is treated as KBI, and that
        // value is stored, so a later toJson writes it. With neither a token nor a type the result
        // is null.
        if (accountType == null && isNotEmpty(token)) {
            accountType = AccountType.KBI;
        }
        return accountType;
    }

    public boolean isAccountMoveMenu() {
        return accountMoveMenu;
    }

    public DisplayFlags getDisplaySettings() {
        return displaySettings;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public CarrierType getServer() {
        return server;
    }

    public SessionState getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the stored map itself, so edits through it change the session.
     */
    public Map<String, String> getServices() {
        return services;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Both this and isKbi go through getAccountType, so they may set the KBI default as a side
     * effect.
     */
    public boolean isAad() {
        return getAccountType() == AccountType.AAD;
    }

    public boolean isKbi() {
        return getAccountType() == AccountType.KBI;
    }

    /**
     * Sessions signed in with a token (single sign-on) also end on the server at logout.
     */
    public boolean isServerLogoutEnabled() {
        return isNotEmpty(token);
    }

    /**
     * The optional functions (user dial prefixes) come with the NEOS server.
     */
    public boolean isOptionEnabled() {
        return server == CarrierType.NEOS;
    }

    /**
     * Extras of the login screen that signs this session in again.
     */
    public Bundle getLoginParams() {
        // For example, id "u1" with no server gives only a username extra; the service key is left
        // out rather than given a placeholder value.
        Bundle params = new Bundle();
        params.putString("username", id);
        if (server != null) {
            params.putInt("service", server.ordinal());
        }
        return params;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public void setAccountMoveMenu(boolean accountMoveMenu) {
        this.accountMoveMenu = accountMoveMenu;
    }

    public void setDisplaySettings(DisplayFlags displaySettings) {
        this.displaySettings = displaySettings;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServer(CarrierType server) {
        this.server = server;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Stores the map reference; null makes toJson omit external_services.
     */
    public void setServices(Map services) {
        this.services = services;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            // state is written unconditionally; the other fields only when set or non-empty, so
            // fromJson keeps its defaults for the missing ones.
            json.put("state", this.state.ordinal());
            if (this.server != null) {
                json.put("server", this.server.ordinal());
            }
            if (isNotEmpty(this.id)) {
                json.put("id", id);
            }
            if (isNotEmpty(this.password)) {
                json.put("password", password);
            }
            // Empty strings are treated like null and skipped, so they come back as null after
            // fromJson.
            if (isNotEmpty(this.token)) {
                json.put("token", this.token);
            }
            if (isNotEmpty(this.uuid)) {
                json.put("uuid", uuid);
            }
            if (this.accountType != null) {
                // Writes the stored field, not getAccountType, so the lazy KBI default is saved
                // only if it was already triggered.
                json.put("accountType", this.accountType.ordinal());
            }
            if (this.services != null) {
                JSONArray array = new JSONArray();

                // The array order follows the map's key iteration.
                for (String key : (Set<String>) this.services.keySet()) {
                    JSONObject service = new JSONObject();
                    service.put("service_id", key);
                    service.put("url_scheme", this.services.get(key));

                    array.put(service);
                }
                json.put("external_services", array);
            }
            if (this.displaySettings != null) {
                // Written under the same seven keys that fromJson reads back.
                json.put("dispCompany", this.displaySettings.getDispCompany());
                json.put("dispShare", this.displaySettings.getDispShare());
                json.put("dispPrivate", this.displaySettings.getDispPrivate());
                json.put("dispCustomer", this.displaySettings.getDispCustomer());
                json.put("syncShare", this.displaySettings.getSyncShare());
                json.put("syncPrivate", this.displaySettings.getSyncPrivate());
                json.put("syncCustomer", this.displaySettings.getSyncCustomer());
            }
            // Always written, so the move-menu flag survives a round trip even when false.
            json.put("account_move_menu_flg", this.accountMoveMenu);
        }
        catch (JSONException e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("JSONException", e).log();
        }

        // JSONObjectの要素が0で、strに"{}"が入るのを回避
        if (json.length() == 0) {
            return null;
        }
        else {
            return json.toString();
        }
    }
}

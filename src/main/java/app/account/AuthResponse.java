/*
 * Sends login credentials to the account auth endpoint and parses the reply into company and user
 * ids, display and sync flags, enabled external services and a menu switch. The caller fills
 * AuthParams through getParams, including the server and a non-empty uuid. It then runs isValid,
 * buildUrl, getItems and parseResponse, after which getResult returns the AuthResult. The request
 * always carries email, uuid, model and version, and adds password and api_token only when they
 * are non-empty. When the server answers with ERROR_CODE_101, a flag in the body can turn that
 * status into ERROR_CODE_109 during parsing.
 */
package app.account;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;
import app.log.LogBuilder;
import app.log.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponse extends ApiTask {
    private AuthParams params = new AuthParams();
    /**
     * Placeholder with status ERROR_OTHER until parseResponse runs.
     */
    private AuthResult result = new AuthResult(ResultCode.ERROR_OTHER);

    @Override
    public boolean isValid() {
        if (this.params == null) {
            return false;
        }
        // Only the uuid is checked here; email, server and the other fields may still be null.
        if (!StringUtils.isNotEmpty(this.params.getUuid())) {
            return false;
        }
        return true;
    }

    @Override
    public String buildUrl(CarrierType server) {
        // The server argument is not used; the URL comes from the server stored in params.
        // setServer therefore has to be called before buildUrl, or this line throws a
        // NullPointerException.
        return this.params.getServer().getUrl("/v2/accounts/auth");
    }

    @Override
    public List<Pair<String, String>> getItems() {
        return this.params.toPairs();
    }

    @Override
    public ResultCode parseResponse(Map fields, String response) {
        // Replaces the result on each call, so only the latest response is kept.
        this.result = new AuthResult(fields, response);
        return this.result.getStatus();
    }

    public AuthParams getParams() {
        return this.params;
    }

    public AuthResult getResult() {
        return this.result;
    }

    public static class AuthParams {
        private String email;
        private String model;
        private String password;
        private CarrierType server;
        private String apiToken;
        private String uuid;
        private String version;

        public String getEmail() {
            return this.email;
        }

        public String getModel() {
            return this.model;
        }

        public String getPassword() {
            return this.password;
        }

        public CarrierType getServer() {
            return this.server;
        }

        public String getApiToken() {
            return this.apiToken;
        }

        public String getUuid() {
            return this.uuid;
        }

        /**
         * Pairs are added in a fixed order. For example, with a password set and an empty
         * api_token, the list is email, password, uuid, model, version; with both empty it holds
         * just the four fixed pairs.
         */
        public List<Pair<String, String>> toPairs() {
            List<Pair<String, String>> result = new ArrayList();
            result.add(new Pair("email", getEmail()));
            // Password and token are each sent only when non-empty, so a request can carry either
            // one, both or neither.
            if (StringUtils.isNotEmpty(getPassword())) {
                result.add(new Pair("password", getPassword()));
            }
            if (StringUtils.isNotEmpty(getApiToken())) {
                result.add(new Pair("api_token", getApiToken()));
            }
            result.add(new Pair("uuid", getUuid()));
            result.add(new Pair("model", getModel()));
            result.add(new Pair("version", getVersion()));
            return result;
        }

        public String getVersion() {
            return this.version;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setServer(CarrierType server) {
            this.server = server;
        }

        public void setApiToken(String apiToken) {
            this.apiToken = apiToken;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    public static class AuthResult extends ApiResponse {
        /**
         * Defaults to true and stays true when the reply has no account_move_menu_flg key.
         */
        private boolean accountMoveMenuEnabled = true;
        private String companyId;
        private DisplayFlags flags;
        private Map<String, String> externalServices;
        private String userId;

        public AuthResult(ResultCode code) {
            super(code);
        }

        /**
         * The map is created on the first added service, so getExternalServices returns null when
         * none was added. A repeated service id overwrites the earlier value.
         */
        public void addExternalService(String serviceId, String name) {
            if (this.externalServices == null) {
                this.externalServices = new HashMap();
            }
            this.externalServices.put(serviceId, name);
        }

        public String getCompanyId() {
            return this.companyId;
        }

        public boolean isAccountMoveMenuEnabled() {
            return this.accountMoveMenuEnabled;
        }

        public DisplayFlags getFlags() {
            return this.flags;
        }

        public Map<String, String> getExternalServices() {
            return this.externalServices;
        }

        public String getUserId() {
            return this.userId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        public void setAccountMoveMenuEnabled(boolean accountMoveMenuEnabled) {
            this.accountMoveMenuEnabled = accountMoveMenuEnabled;
        }

        public void setFlags(DisplayFlags flags) {
            this.flags = flags;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public AuthResult(Map<String, List<String>> fields, String response) {
            super(ApiResponse.parseStatus(fields));
            boolean dispShare;
            boolean dispPrivate;
            boolean dispCustomer;
            boolean syncShare;
            boolean syncPrivate;
            boolean syncCustomer;
            // Logged before the ERROR_CODE_101 remapping below, so a status that becomes
            // ERROR_CODE_109 is logged as ERROR_CODE_101.
            LogBuilder.debug().withPriority(Integer.valueOf(2)).withTag("API").withKeyValue("result", getStatus().toString()).log();
            // Only a SUCCESS body is read for ids and flags; company_id and user_id stay null when
            // their keys are absent.
            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("company_id")) {
                        setCompanyId(responseJson.getString("company_id"));
                    }
                    if (responseJson.has("user_id")) {
                        setUserId(responseJson.getString("user_id"));
                    }
                    // The same rule holds for all seven flags: true only for a present key whose
                    // string value is "0", false otherwise, so "1" and a missing key both give
                    // false.
                    boolean dispCompany = responseJson.has("company_disp_flg") ? responseJson.getString("company_disp_flg").equals("0") : false;
                    if (responseJson.has("share_disp_flg")) {
                        dispShare = responseJson.getString("share_disp_flg").equals("0");
                    } else {
                        dispShare = false;
                    }
                    if (responseJson.has("private_disp_flg")) {
                        dispPrivate = responseJson.getString("private_disp_flg").equals("0");
                    } else {
                        dispPrivate = false;
                    }
                    if (responseJson.has("customer_disp_flg")) {
                        dispCustomer = responseJson.getString("customer_disp_flg").equals("0");
                    } else {
                        dispCustomer = false;
                    }
                    if (responseJson.has("share_sync_flg")) {
                        syncShare = responseJson.getString("share_sync_flg").equals("0");
                    } else {
                        syncShare = false;
                    }
                    if (responseJson.has("private_sync_flg")) {
                        syncPrivate = responseJson.getString("private_sync_flg").equals("0");
                    } else {
                        syncPrivate = false;
                    }
                    if (responseJson.has("customer_sync_flg")) {
                        syncCustomer = responseJson.getString("customer_sync_flg").equals("0");
                    } else {
                        syncCustomer = false;
                    }
                    if (responseJson.has("external_services")) {
                        JSONArray externalServices = responseJson.getJSONArray("external_services");


                        for (int i = 0; i < externalServices.length(); i++) {
                            JSONObject service = externalServices.getJSONObject(i);
                            // A service is kept only when it has valid, service_id and url_scheme
                            // keys and valid is "1"; its url_scheme is stored under its
                            // service_id. For example
                            // {"valid":"1","service_id":"s1","url_scheme":"u"} adds s1 mapped to
                            // u, while the same entry with valid "0" is skipped.
                            if (service.has("valid") && service.has("service_id") && service.has("url_scheme") && service.getString("valid").equals("1")) {
                                addExternalService(service.getString("service_id"), service.getString("url_scheme"));
                            }
                        }
                    }

                    if (responseJson.has("account_move_menu_flg")) {
                        // When the key is present, "0" enables the menu and any other value
                        // disables it.
                        setAccountMoveMenuEnabled(responseJson.getString("account_move_menu_flg").equals("0"));
                    }
                    // Flags are set after all keys and services are read, so a JSONException
                    // part-way through leaves flags null while any services already added remain.
                    setFlags(new DisplayFlags(dispCompany, dispShare, dispPrivate, dispCustomer, syncShare, syncPrivate, syncCustomer));
                    LogBuilder.debug().withPriority(Integer.valueOf(2)).withTag("API")
                            .withKeyValue("company_id", getCompanyId()).withKeyValue("user_id", getUserId())
                            .withKeyValue("dispCompany", getFlags().getDispCompany().toString())
                            .withKeyValue("dispShare", getFlags().getDispShare().toString())
                            .withKeyValue("dispPrivate", getFlags().getDispPrivate().toString())
                            .withKeyValue("dispCustomer", getFlags().getDispCustomer().toString())
                            .withKeyValue("syncShare", getFlags().getSyncShare().toString())
                            .withKeyValue("syncPrivate", getFlags().getSyncPrivate().toString())
                            .withKeyValue("syncCustomer", getFlags().getSyncCustomer().toString())
                            .withKeyValue("dispAccountMoveFlg", isAccountMoveMenuEnabled() ? "True" : "False").log();
                } catch (JSONException e) {
                    // A malformed body is only logged; the status stays SUCCESS, with whatever
                    // fields were set before the error.
                    LogBuilder.error().withPriority(Integer.valueOf(2)).withException("JSONException", e).log();
                }
            } else if (getStatus().equals(ResultCode.ERROR_CODE_101)) {
                // For ERROR_CODE_101, the body's has_azuread_use_error value "1" turns the status
                // into ERROR_CODE_109. Any other value, a missing key or a body that is not valid
                // JSON keeps ERROR_CODE_101, because this catch swallows the exception.
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("has_azuread_use_error")) {
                        if (responseJson.getString("has_azuread_use_error").equals("1")) {
                            setStatus(ResultCode.ERROR_CODE_109);
                        }
                    }
                } catch (JSONException e) { }
            }
        }
    }
}

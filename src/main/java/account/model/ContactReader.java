/*
 * Maps an IM or social network entry between three forms: a contacts-provider row, the upload
 * params sent to the server, and one entry of the server's "im_list" JSON. Static helpers read the
 * address from data1, the network code from data5 and the custom name from data6, or read the
 * matching JSON keys, and rebuild an entry as a one-row MatrixCursor through newImRow. Instances
 * wrap such a cursor, edit the address and network through the inherited LabeledDataRow members,
 * and write them back through toContentValues. typeColumn and labelColumn name data5 and data6 as
 * this kind's type and label columns, while data2 and data3 stay fixed to ImProtocol.OTHER.
 */
package account.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.json.JSONArray;

import java.util.List;

import app.log.CursorColumns;
import app.log.SafeJsonObject;
import app.log.StringUtils;
import app.prefs.AccountProvider;

/**
 * One IM / social network row of the app's own kind (vnd.smartphonebook.orgim): data1 the user
 * name, data2 and data3 the IM type (always OTHER), data5 the network, data6 the name of a custom
 * network. On the server a contact's entries are an "im_list" of {im_address, im_network,
 * im_network_label}.
 */
public class ContactReader extends LabeledDataRow<ContactReader.SocialNetwork> {
    static final String MIMETYPE = "vnd.android.cursor.item/vnd.smartphonebook.orgim";

    public ContactReader(Cursor cursor) {
        super(cursor);
    }

    @Override
    String mimeType() {
        return MIMETYPE;
    }

    @Override
    SocialNetwork custom() {
        return SocialNetwork.CUSTOM;
    }

    @Override
    String typeColumn() {
        return "data5";
    }

    @Override
    String labelColumn() {
        return "data6";
    }

    /**
     * Builds an in-memory row in the order of COLUMNS, with id -1 and the IM type set to OTHER.
     * moveToFirst is needed because a new MatrixCursor sits before its first row, so the column
     * readers would otherwise have no row to read.
     */
    private static Cursor newImRow(SocialNetwork network, String customNetwork, String address) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(new Object[]{-1, MIMETYPE, address, ImProtocol.OTHER.getCode(), ImProtocol.OTHER.getLabel(),
                network.getCode(), customNetwork, 0, 0, 1});
        cursor.moveToFirst();
        return cursor;
    }

    public static ContactReader create(SocialNetwork network, String label, String address) {
        return new ContactReader(newImRow(network, network == SocialNetwork.CUSTOM ? label : "", address));
    }

    public static SocialNetwork readNetwork(Cursor cursor) {
        return kindOfCode(SocialNetwork.CUSTOM, CursorColumns.getIntColumn(cursor, "data5"));
    }

    /** The network's name: the custom name for a custom network. */
    public static String getLabel(Cursor cursor) {
        SocialNetwork network = readNetwork(cursor);
        return network == SocialNetwork.CUSTOM ? CursorColumns.getStringColumn(cursor, "data6") : labelOf(network);
    }

    public static String getAddress(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data1");
    }

    public static List getTypeLabels() {
        return labelsOf(SocialNetwork.CUSTOM);
    }

    public static ContentValues toContentValues(Cursor cursor) {
        // toValues is given only the mime type, and data5 and data6 are put explicitly so that the
        // copied values carry the network code and the custom name.
        ContentValues values = toValues(cursor, MIMETYPE);
        values.put("data5", CursorColumns.getIntColumn(cursor, "data5"));
        values.put("data6", CursorColumns.getStringColumn(cursor, "data6"));
        return values;
    }

    /**
     * The custom name goes up exactly as data6 holds it, whatever the network is.
     */
    public static boolean appendFromCursor(List params, Cursor cursor) {
        return appendEntry(params, "im_list", "im_address", getAddress(cursor), "im_network", readNetwork(cursor),
                "im_network_label", CursorColumns.getStringColumn(cursor, "data6"));
    }

    public static void addEmptyProjection(List params) {
        appendEmpty(params, "im_list");
    }

    public static JSONArray readImList(SafeJsonObject json) {
        return readList(json, "im_list");
    }

    public static String readAddress(SafeJsonObject json) {
        return json.getString("im_address");
    }

    public static SocialNetwork readNetwork(SafeJsonObject json) {
        return kindOfCode(SocialNetwork.CUSTOM, json.getInt("im_network"));
    }

    public static String readCustomNetwork(SafeJsonObject json) {
        return json.getString("im_network_label");
    }

    /** One entry of the contact's "im_list" as a row. */
    public static Cursor toCursor(SafeJsonObject entry) {
        // An entry with an empty or missing address gives null instead of a row.
        return !StringUtils.isNotEmpty(readAddress(entry)) ? null : newImRow(readNetwork(entry), readCustomNetwork(entry), readAddress(entry));
    }

    /**
     * For this kind the secondary text is the address itself, so reading and writing it goes
     * through the row's value.
     */
    @Override
    public String getSecondary() {
        return getValue();
    }

    @Override
    public void setSecondary(String address) {
        setValue(address);
    }

    /** Names the network when none is named yet. */
    public void setProtocol(Object protocol) {
        // A network that is already named is kept, and only an empty label takes the given
        // protocol.
        if (!StringUtils.isNotEmpty(getLabel())) {
            setLabel(protocol);
        }
    }

    @Override
    public ContentValues toContentValues() {
        // When super returns null nothing is added. Otherwise data2 and data3 are overwritten with
        // OTHER's code and with the label that ImProtocol.getLabel picks.
        ContentValues values = super.toContentValues();
        if (values != null) {
            values.put("data2", ImProtocol.OTHER.getCode());
            values.put("data3", ImProtocol.OTHER.getLabel());
        }
        return values;
    }

    public void validate(List params) {
        // Appends the row's current address, network and custom name to params as one "im_list"
        // entry.
        appendEntry(params, "im_list", "im_address", value, "im_network", type, "im_network_label", getCustomLabel());
    }

    public enum SocialNetwork implements LabeledDataRow.Kind {
        FACEBOOK(1, "Facebook", "Facebook"),
        TWITTER(2, "Twitter", "Twitter"),
        /**
         * CUSTOM has code 0, a code that neither listed network uses.
         */
        CUSTOM(0, "カスタム", "Custom");

        private final int code;
        private final String localizedLabel;
        private final String englishLabel;

        SocialNetwork(int code, String localizedLabel, String englishLabel) {
            this.code = code;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        public static SocialNetwork fromLabel(String label) {
            return kindOfLabel(CUSTOM, label);
        }

        /** The network of a service name, ignoring case; a name of no network is a custom one. */
        public static SocialNetwork fromName(String name) {
            // Matching uses only the English label: "facebook" gives FACEBOOK and "Custom" gives
            // CUSTOM. A null name matches nothing, because equalsIgnoreCase(null) is false, so it
            // also gives CUSTOM.
            for (SocialNetwork network : values()) {
                if (network.englishLabel.equalsIgnoreCase(name)) {
                    return network;
                }
            }
            return CUSTOM;
        }

        /** True when the server lists an external service under this network's name. */
        public boolean isAvailable(Context context, String name) {
            // A null or empty name gives false before the session is asked for its services.
            return StringUtils.isNotEmpty(name) && AccountProvider.getSession(context).getServices().containsKey(name);
        }

        @Override
        public Integer getCode() {
            return code;
        }

        @Override
        public String getLocalizedLabel() {
            return localizedLabel;
        }

        @Override
        public String getEnglishLabel() {
            return englishLabel;
        }
    }

    /** The IM type (data2) of the rows: OTHER. */
    public enum ImProtocol {
        /**
         * Code 3 is the value that newImRow and toContentValues write to data2 of every row.
         */
        OTHER(3, "その他", "Other");

        private final int code;
        private final String localizedLabel;
        private final String englishLabel;

        ImProtocol(int code, String localizedLabel, String englishLabel) {
            this.code = code;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        public Integer getCode() {
            return code;
        }

        public String getLabel() {
            // When FeatureFlags.isSupported() holds the localized label is used, and otherwise the
            // English one.
            return app.log.FeatureFlags.isSupported() ? localizedLabel : englishLabel;
        }
    }
}

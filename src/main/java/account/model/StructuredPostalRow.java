/*
 * Models one postal address of a contact and converts it between provider cursors, single-row
 * MatrixCursors built here, and JSON entries with adr_* keys sent as "adr_list[]" request
 * parameters. AddressType maps provider type ids and Japanese or English labels onto four kinds,
 * falling back to CUSTOM. A row keeps a projected cursor as its unedited snapshot and the address
 * parts as edited fields; getters read the snapshot when one exists and setters change only the
 * fields. buildUpdateValues diffs the fields against the snapshot, and appendSaveOperation turns
 * the result into an insert, update or delete on the Data table.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.FeatureFlags;
import app.log.LogBuilder;
import app.log.SafeJsonObject;
import app.log.StringUtils;

/**
 * The cursor and isInsert fields, getMimeType, getRowId and the delete operation used here come
 * from DataRow.
 */
public class StructuredPostalRow extends DataRow {

    /**
     * Type ids are the values stored in StructuredPostal.TYPE, with CUSTOM as 0. All four
     * constants are built visible, so every one is offered by getSelectableLabels.
     */
    public enum AddressType {
        HOME(1, true, "自宅", "Home"),
        WORK(2, true, "勤務先", "Work"),
        OTHER(3, true, "その他", "Other"),
        CUSTOM(0, true, "カスタム", "Custom");

        private Integer typeId;
        private String japaneseLabel;
        private String englishLabel;
        private boolean visible;

        private AddressType(Integer typeId, boolean visible, String japaneseLabel, String englishLabel) {
            this.typeId = typeId;
            this.visible = visible;
            this.japaneseLabel = japaneseLabel;
            this.englishLabel = englishLabel;
        }

        /**
         * Compares with Integer.equals, so a null or unlisted id, for example 7, falls through to
         * CUSTOM.
         */
        public static AddressType fromTypeId(Integer typeId) {
            for (AddressType addressType : AddressType.values()) {
                if (addressType.getTypeId().equals(typeId)) {
                    return addressType;
                }
            }

            return AddressType.CUSTOM;
        }

        /**
         * Matches either language exactly and case-sensitively: "Work" gives WORK, but "work",
         * null or any other text gives CUSTOM, which the label readers then treat as free-form
         * text.
         */
        public static AddressType fromLabel(String label) {
            for (AddressType addressType : AddressType.values()) {
                if (addressType.getJapaneseLabel().equals(label) ||
                    addressType.getEnglishLabel().equals(label)) {
                    return addressType;
                }
            }
            return AddressType.CUSTOM;
        }

        public Integer getTypeId() {
            return this.typeId;
        }

        /**
         * The language is chosen by FeatureFlags.isSupported(): the Japanese label when it returns
         * true, English otherwise.
         */
        public String getLabel() {
            if (FeatureFlags.isSupported()) {
                return this.japaneseLabel;
            } else {
                return this.englishLabel;
            }
        }

        public String getEnglishLabel() {
            return this.englishLabel;
        }

        public String getJapaneseLabel() {
            return this.japaneseLabel;
        }

        public boolean isVisible() {
            return this.visible;
        }
    }

    private AddressType type;
    private String label;
    private String country;
    private String region;
    private String city;
    private String street;
    private String neighborhood;
    private String postcode;
    private String poBox;

    public static String readCity(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
    }

    /**
     * The JSON readers use the same adr_* keys that addAddressEntry writes, so an entry built
     * there can be read back here.
     */
    public static String readCountry(SafeJsonObject json) {
        return json.getString("adr_country");
    }

    public static String readCountry(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
    }

    /**
     * Reads the six address parts from the cursor and formats them as multi-line text with
     * formatAddress.
     */
    public static String getFormattedAddress(Cursor cursor) {
        String city = StructuredPostalRow.readCity(cursor);
        String region = StructuredPostalRow.readRegion(cursor);
        String street = StructuredPostalRow.readStreet(cursor);
        String neighborhood = StructuredPostalRow.readNeighborhood(cursor);
        String postcode = StructuredPostalRow.readPostcode(cursor);
        String country = StructuredPostalRow.readCountry(cursor);

        return formatAddress(region, city, street, neighborhood, postcode, country);
    }

    // 各項目ごとに改行する.
    private static String formatAddress(String region, String city, String street, String neighborhood, String postcode, String country) {
        // Each non-empty part starts a new line only if something was already written, so there is
        // never a leading newline. With postcode "P", region "R", city "C", street "S" and no
        // neighborhood or country the result is "〒P\nR\nC\nS"; all parts empty gives "".
        StringBuilder builder = new StringBuilder();

        if (StringUtils.isNotEmpty(postcode)) {
            // The postal mark is prefixed only when a postcode is present.
            builder.append("〒");
            builder.append(postcode);
        }

        if (StringUtils.isNotEmpty(region)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(region);
        }

        if (StringUtils.isNotEmpty(city)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(city);
        }

        //street, neighborhood
        if (StringUtils.isNotEmpty(street) || StringUtils.isNotEmpty(neighborhood)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            // Street and neighborhood share one line and are joined without a separator.
            if (StringUtils.isNotEmpty(street)) {
                builder.append(street);
            }
            if (StringUtils.isNotEmpty(neighborhood)) {
                builder.append(neighborhood);
            }
        }

        if (StringUtils.isNotEmpty(country)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(country);
        }

        return builder.toString();
    }

    /**
     * Returns null when the object is null, has no "adr_list" key, or the value cannot be read as
     * an array; the last case is also logged at priority 2.
     */
    public static JSONArray readAddressList(SafeJsonObject jsonObject) {
        JSONArray jsonArray = null;

        if (jsonObject != null && jsonObject.has("adr_list")) {
            try {
                jsonArray = jsonObject.getJSONArray("adr_list");
            } catch (JSONException ex) {
                LogBuilder.error()
                        .withPriority(2)
                        .withException("JSONException", ex)
                        .log();
            }
        }

        return jsonArray;
    }

    /**
     * Known types return their localized label; only CUSTOM returns the raw adr_label text.
     */
    public static String readLabel(SafeJsonObject json) {
        AddressType addressType = StructuredPostalRow.readType(json);

        if (addressType.equals(AddressType.CUSTOM)) {
            return json.getString("adr_label");
        } else {
            return addressType.getLabel();
        }
    }

    /**
     * Same rule as the JSON version, taking the custom text from the LABEL column.
     */
    public static String readLabel(Cursor cursor) {
        AddressType addressType = StructuredPostalRow.readType(cursor);

        if (addressType.equals(AddressType.CUSTOM)) {
            return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
        } else {
            return addressType.getLabel();
        }
    }

    /**
     * JSON entries carry no type id, so the type is recovered from the label alone; any Japanese
     * or English built-in name maps back to its type.
     */
    public static AddressType readType(SafeJsonObject json) {
        return AddressType.fromLabel(json.getString("adr_label"));
    }

    /**
     * Tries the TYPE column first; only when that yields CUSTOM is the LABEL column matched
     * against built-in names. For example TYPE 0 with label "Home" becomes HOME, while TYPE 2
     * ignores the label and stays WORK.
     */
    public static AddressType readType(Cursor cursor) {
        AddressType addressType = AddressType.fromTypeId(CursorColumns.getIntColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

        if (addressType.equals(AddressType.CUSTOM)) {
            return AddressType.fromLabel(CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
        } else {
            return addressType;
        }
    }

    /**
     * Returns the localized labels of visible types in declaration order; with every constant
     * visible that is all four, HOME through CUSTOM.
     */
    public static List getSelectableLabels() {
        List list = new ArrayList();
        for (AddressType addressType : AddressType.values()) {
            if (addressType.isVisible()) {
                list.add(addressType.getLabel());
            }
        }

        return list;
    }

    /**
     * Reads the six parts from the cursor and formats them on one line with formatSingleLine.
     */
    public static String getSingleLineAddress(Cursor cursor) {
        String city = StructuredPostalRow.readCity(cursor);
        String region = StructuredPostalRow.readRegion(cursor);
        String street = StructuredPostalRow.readStreet(cursor);
        String neighborhood = StructuredPostalRow.readNeighborhood(cursor);
        String postcode = StructuredPostalRow.readPostcode(cursor);
        String country = StructuredPostalRow.readCountry(cursor);

        return formatSingleLine(region, city, street, neighborhood, postcode, country);
    }

    /**
     * Region, city, street and neighborhood are concatenated without separators whenever any of
     * them is non-empty, and postcode and country are then dropped. Only when all four are empty
     * does it fall back to the postcode, or failing that the country. Region "R" with city "C"
     * gives "RC"; only postcode "P" and country "N" gives "P".
     */
    private static String formatSingleLine(String region, String city, String street, String neighborhood, String postcode, String country) {
        StringBuilder builder = new StringBuilder();

        if (StringUtils.isNotEmpty(region) ||
                StringUtils.isNotEmpty(city) ||
                    StringUtils.isNotEmpty(street) ||
                        StringUtils.isNotEmpty(neighborhood)) {
            if (StringUtils.isNotEmpty(region)) {
                builder.append(region);
            }
            if (StringUtils.isNotEmpty(city)) {
                builder.append(city);
            }
            if (StringUtils.isNotEmpty(street)) {
                builder.append(street);
            }
            if (StringUtils.isNotEmpty(neighborhood)) {
                builder.append(neighborhood);
            }
        }  else {

            if (StringUtils.isNotEmpty(postcode)) {
                builder.append(postcode);
            } else if (StringUtils.isNotEmpty(country)) {
                builder.append(country);
            }

        }

        // Returns null rather than "" when nothing was written, unlike formatAddress.
        if (builder.length() > 0) {
            return builder.toString();
        } else {
            return null;
        }
    }

    public static String readNeighborhood(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
    }

    public static String readPoBox(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
    }

    public static String readZipCode(SafeJsonObject json) {
        return json.getString("adr_zip_code");
    }

    public static String readPostcode(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
    }

    public static String readRegion(SafeJsonObject json) {
        return json.getString("adr_region");
    }

    public static String readRegion(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
    }

    public static String readStreet(SafeJsonObject json) {
        return json.getString("adr_street");
    }

    public static String readStreet(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
    }

    /**
     * Builds Data-table values from a postal cursor row: the MIME type is set, TYPE and LABEL go
     * through readType and readLabel so a known type stores its localized label, and the other
     * parts are copied as read. RAW_CONTACT_ID is not included.
     */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();

        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, StructuredPostalRow.readType(cursor).getTypeId());
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, StructuredPostalRow.readLabel(cursor));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, StructuredPostalRow.readCountry(cursor));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, StructuredPostalRow.readPostcode(cursor));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, StructuredPostalRow.readRegion(cursor));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, StructuredPostalRow.readCity(cursor));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, StructuredPostalRow.readStreet(cursor));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, StructuredPostalRow.readNeighborhood(cursor));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, StructuredPostalRow.readPoBox(cursor));

        return values;
    }

    /**
     * A new row of the given type with every address part empty.
     */
    public static StructuredPostalRow createWithType(StructuredPostalRow.AddressType type, String label) {
        return StructuredPostalRow.create(type, label, "", "", "", "", "");
    }

    /**
     * Builds an unsaved row from a one-row MatrixCursor so it goes through the same constructor
     * and getters as a stored row; callers supply no street or PO box.
     */
    public static StructuredPostalRow create(StructuredPostalRow.AddressType type, String label, String country, String region, String city, String neighborhood, String postcode) {
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                "is_copy"});

        // STREET and POBOX start empty, and a known type stores its own label, ignoring the label
        // argument. _ID is -1 because the row has not been stored yet. is_copy = 1 makes
        // projectCursor keep this cursor as is.
        cursor.addRow(new Object[]{-1,
                type.getTypeId(),
                !type.equals(AddressType.CUSTOM) ? type.getLabel() : label,
                country,
                region,
                city,
                "",
                neighborhood,
                postcode,
                "",
                Integer.valueOf(1)});

        // Positions the cursor on its only row before the constructor reads from it.
        cursor.moveToFirst();

        StructuredPostalRow row = new StructuredPostalRow(cursor);
        // Set after construction so appendSaveOperation inserts this row rather than updating _ID
        // -1.
        row.isInsert = true;

        return row;
    }

    /**
     * Adds a placeholder "adr_list[]" parameter whose adr_* values are all empty strings; a null
     * list adds nothing, and on a JSON error it logs and adds nothing.
     */
    public static void addEmptyProjection(List params) {
        if (params == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adr_label", "");
            jsonObject.put("adr_street", "");
            jsonObject.put("adr_city", "");
            jsonObject.put("adr_region", "");
            jsonObject.put("adr_zip_code", "");
            jsonObject.put("adr_country", "");
        } catch (JSONException ex) {
            LogBuilder.error()
                    .withPriority(2)
                    .withException("JSONException", ex)
                    .log();
            return;
        }

        params.add(new Pair("adr_list[]", jsonObject.toString()));
    }

    /**
     * Turns one JSON address entry into the same one-row cursor layout that create uses, with
     * is_copy set to 1. Returns null when country, region, city, street and zip code are all
     * empty, so blank entries make no row. Neighborhood and PO box are empty because no JSON keys
     * are read for them; addAddressEntry folds neighborhood into adr_street.
     */
    public static Cursor createCursorFromValues(SafeJsonObject json) {
        String country = StructuredPostalRow.readCountry(json);
        String region = StructuredPostalRow.readRegion(json);
        String city = StructuredPostalRow.readCity(json);
        String street = StructuredPostalRow.readStreet(json);
        String zip_code = StructuredPostalRow.readZipCode(json);

        if (!StringUtils.isNotEmpty(country) &&
                !StringUtils.isNotEmpty(region) &&
                    !StringUtils.isNotEmpty(city) &&
                        !StringUtils.isNotEmpty(street) &&
                            !StringUtils.isNotEmpty(zip_code)) {
            return null;
        }

        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                "is_copy"});

        // _ID is -1 for an unstored row, and the type id comes from the label via readType(json).
        cursor.addRow(new Object[]{-1,
                StructuredPostalRow.readType(json).getTypeId(),
                StructuredPostalRow.readLabel(json),
                country,
                region,
                city,
                street,
                "",
                zip_code,
                "",
                Integer.valueOf(1)});

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Serializes one address as a JSON entry and appends it as an "adr_list[]" pair. Returns false
     * without adding anything for a null list, when every part is empty, or on a JSON error;
     * otherwise true. Known types send their Japanese label regardless of the label argument, and
     * readType(json) maps it back.
     */
    public static boolean addAddressEntry(List params, AddressType type, String label, String country, String postcode, String region, String city, String street, String neighborhood) {
        if (params == null) {
            return false;
        }

        if(!StringUtils.isNotEmpty(street) &&
                !StringUtils.isNotEmpty(neighborhood) &&
                    !StringUtils.isNotEmpty(city) &&
                        !StringUtils.isNotEmpty(region) &&
                            !StringUtils.isNotEmpty(postcode) &&
                                !StringUtils.isNotEmpty(country)) {
            return false;
        }

        JSONObject object = new JSONObject();
        try {
            // 各項目のサイズ修正
            // labelは長い場合に切り捨てる.
            object.put("adr_label", StringUtils.truncate(!type.equals(AddressType.CUSTOM) ? type.getJapaneseLabel() : label, 15));
            // Street and neighborhood are sent as one adr_street value capped at 250 minus the
            // combined region and city length, never below 0 because of Math.max. With a
            // 10-character region and a 20-character city the cap is 220.
            object.put("adr_street", StringUtils.truncate(StringUtils.concatNonNull(street, neighborhood), Math.max(250 - StringUtils.concatNonNull(region, city).length(), 0)));
            // City gets 250 minus the region length, so with the 10-character region above it may
            // keep 240 characters; region alone is capped at 250.
            object.put("adr_city", StringUtils.truncate(StringUtils.emptyIfNull(city), Math.max(250 - region.length(), 0)));
            object.put("adr_region", StringUtils.truncate(StringUtils.emptyIfNull(region), 250));
            // zip_codeは20文字以内
            object.put("adr_zip_code", StringUtils.truncate(StringUtils.emptyIfNull(postcode), 20));
            // countryは30文字以内
            object.put("adr_country", StringUtils.truncate(StringUtils.emptyIfNull(country), 30));
        } catch (JSONException ex) {
            LogBuilder.error()
                    .withPriority(2)
                    .withException("JSONException", ex)
                    .log();
            return false;
        }

        params.add(new Pair("adr_list[]", object.toString()));

        return true;
    }

    /**
     * Reads every part from a postal cursor; the label it passes only matters when the type
     * resolves to CUSTOM.
     */
    public static boolean addEntryFromCursor(List params, Cursor cursor) {
        return addAddressEntry(params,
                            StructuredPostalRow.readType(cursor),
                                StructuredPostalRow.readLabel(cursor),
                                    StructuredPostalRow.readCountry(cursor),
                                        StructuredPostalRow.readPostcode(cursor),
                                            StructuredPostalRow.readRegion(cursor),
                                                StructuredPostalRow.readCity(cursor),
                                                    StructuredPostalRow.readStreet(cursor),
                                                        StructuredPostalRow.readNeighborhood(cursor));
    }

    public static String readCity(SafeJsonObject json) {
        return json.getString("adr_city");
    }

    /**
     * Seeds the editable fields from the given cursor through the same readers the getters use, so
     * an unedited row reports no changes.
     */
    public StructuredPostalRow(Cursor cursor) {
        super(cursor);

        this.type = StructuredPostalRow.readType(cursor);
        this.label = StructuredPostalRow.readLabel(cursor);
        this.country = StructuredPostalRow.readCountry(cursor);
        this.region = StructuredPostalRow.readRegion(cursor);
        this.city = StructuredPostalRow.readCity(cursor);
        this.street = StructuredPostalRow.readStreet(cursor);
        this.neighborhood = StructuredPostalRow.readNeighborhood(cursor);
        this.postcode = StructuredPostalRow.readPostcode(cursor);
        this.poBox = StructuredPostalRow.readPoBox(cursor);
    }

    /**
     * Like the other getters, reads the unedited snapshot when a cursor exists and falls back to
     * the edited field only when there is none.
     */
    public String getCountry() {
        if (this.cursor == null) {
            return this.country;
        }
        return StructuredPostalRow.readCountry(this.cursor);
    }

    /**
     * Without a cursor the parts come from the fields; with one, the static cursor version formats
     * the snapshot, so pending edits do not appear.
     */
    public String getFormattedAddress() {
        if (this.cursor == null) {
            String city = this.getCity();
            String region = this.getRegion();
            String street = this.getStreet();
            String neighborhood = this.getNeighborhood();
            String postcode = this.getPostcode();
            String country = this.getCountry();

            return formatAddress(region, city, street, neighborhood, postcode, country);
        }
        return StructuredPostalRow.getFormattedAddress(this.cursor);
    }

    public String getLabel() {
        if (this.cursor == null) {
            return this.label;
        }
        return StructuredPostalRow.readLabel(this.cursor);
    }

    public AddressType getType() {
        if (this.cursor == null) {
            return this.type;
        }
        return StructuredPostalRow.readType(this.cursor);
    }

    public String getSingleLineAddress() {
        if (this.cursor == null) {
            String city = this.getCity();
            String region = this.getRegion();
            String street = this.getStreet();
            String neighborhood = this.getNeighborhood();
            String postcode = this.getPostcode();
            String country = this.getCountry();

            return formatSingleLine(region, city, street, neighborhood, postcode, country);
        }
        return StructuredPostalRow.getSingleLineAddress(this.cursor);
    }

    public String getNeighborhood() {
        if (this.cursor == null) {
            return this.neighborhood;
        }
        return StructuredPostalRow.readNeighborhood(this.cursor);
    }

    public String getPoBox() {
        if (this.cursor == null) {
            return this.poBox;
        }
        return StructuredPostalRow.readPoBox(this.cursor);
    }

    public String getPostcode() {
        if (this.cursor == null) {
            return this.postcode;
        }
        return StructuredPostalRow.readPostcode(this.cursor);
    }

    public String getRegion() {
        if (this.cursor == null) {
            return this.region;
        }
        return StructuredPostalRow.readRegion(this.cursor);
    }

    /**
     * Reduces a provider cursor to a one-row copy of the postal columns; returns null for a null
     * cursor or a row of another MIME type.
     */
    @Override
    protected Cursor projectCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Cursorが加工済みの場合そのまま使用
        if (CursorColumns.getIntColumn(cursor, "is_copy") == 1) {
            // Rows built by create or createCursorFromValues carry is_copy = 1 and already have
            // this layout.
            return cursor;
        }

        if (!ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(DataRow.getMimeType(cursor))) {
            return null;
        }

        // The copy has no is_copy column and is positioned on its only row by the moveToFirst
        // below.
        MatrixCursor adapted = new MatrixCursor(new String[]{BaseColumns._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX});

        int id = CursorColumns.getIntColumn(cursor, BaseColumns._ID);
        int type = CursorColumns.getIntColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        String label = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
        String country = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
        String region = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
        String city = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
        String street = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
        String neighborhood = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
        String postcode = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
        String poBox = CursorColumns.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POBOX);

        adapted.addRow(new Object[]{id, type, label, country, region, city, street, neighborhood, postcode, poBox});
        adapted.moveToFirst();

        return adapted;
    }

    public String getStreet() {
        if (this.cursor == null) {
            return this.street;
        }
        return StructuredPostalRow.readStreet(this.cursor);
    }

    /**
     * Returns null when all six address parts are empty, which appendSaveOperation treats as a
     * delete; otherwise the columns to write. An insert writes the MIME type and every column; an
     * update writes only columns whose edited field differs from the snapshot, so an unchanged row
     * yields an empty set. A PO box alone does not keep a row from counting as empty.
     */
    public ContentValues buildUpdateValues() {
        if(!StringUtils.isNotEmpty(this.country) &&
                !StringUtils.isNotEmpty(this.postcode) &&
                    !StringUtils.isNotEmpty(this.region) &&
                        !StringUtils.isNotEmpty(this.city) &&
                            !StringUtils.isNotEmpty(this.street) &&
                                !StringUtils.isNotEmpty(this.neighborhood)) {
           return null;
        }

        ContentValues values = new ContentValues();

        values.clear();
        if (this.isInsert) {
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        // A type change writes TYPE together with LABEL; a known type stores its localized label
        // and only CUSTOM stores the edited text. For example, changing HOME to CUSTOM "Cottage"
        // writes TYPE 0 and LABEL "Cottage".
        if (this.isInsert || !this.getType().equals(this.type)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, this.type.getTypeId());
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, this.type.equals(AddressType.CUSTOM) ? this.label : this.type.getLabel());
        } else if (this.isInsert || !this.getLabel().equals(this.label)) {
            // With the type unchanged, LABEL is written alone when the label text differs.
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, this.type.equals(AddressType.CUSTOM) ? this.label : this.type.getLabel());
        }

        // Each remaining part follows the same rule: written on insert, otherwise only when the
        // snapshot value and the edited field differ.
        if (this.isInsert || !this.getStreet().equals(this.street)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, this.street);
        }

        if (this.isInsert || !this.getPoBox().equals(this.poBox)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, this.poBox);
        }

        if (this.isInsert || !this.getNeighborhood().equals(this.neighborhood)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, this.neighborhood);
        }

        if (this.isInsert || !this.getCity().equals(this.city)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, this.city);
        }

        if (this.isInsert || !this.getRegion().equals(this.region)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, this.region);
        }

        if (this.isInsert || !this.getPostcode().equals(this.postcode)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, this.postcode);
        }

        if (this.isInsert || !this.getCountry().equals(this.country)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, this.country);
        }

        return values;
    }

    /**
     * Setters store null as "", so cleared parts compare and serialize as empty text.
     */
    public void setCountry(String value) {
        this.country = value != null ? value : "";
    }

    public void setCity(String value) {
        this.city = value != null ? value : "";
    }

    /**
     * Resolves the type from a display label in either language; a known label clears the custom
     * text, an unknown one becomes CUSTOM with that text as its label, and null changes nothing.
     */
    public void setType(String label) {
        if (label != null) {
            this.type = AddressType.fromLabel(label);
            this.label = this.type.equals(AddressType.CUSTOM)? label : "";
        }
    }

    public void setPoBox(String value) {
        this.poBox = value != null ? value : "";
    }

    public void setNeighborhood(String value) {
        this.neighborhood = value != null ? value : "";
    }

    public void setPostcode(String value) {
        this.postcode = value != null ? value : "";
    }

    public void setRegion(String value) {
        this.region = value != null ? value : "";
    }

    public void setStreet(String value) {
        this.street = value != null ? value : "";
    }

    /**
     * Appends the Data-table operation for this address: a delete when every part is empty,
     * nothing when no column changed, otherwise an insert or an update of the snapshot's row. A
     * null batch appends nothing.
     */
    public void appendSaveOperation(ContactBatch operations, Integer rawContactId) {
        if (operations == null) {
            return;
        }

        ContentValues values = this.buildUpdateValues();
        if (values == null) {
            this.addDeleteOperation(operations);
            return;
        }

        if (values.size() == 0) {
            return;
        }

        ContentProviderOperation.Builder builder;

        if (this.isInsert) {
            builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI);

            // A non-negative rawContactId attaches the insert to that raw contact; otherwise
            // RAW_CONTACT_ID takes the id produced by operation 0, which must then be the
            // raw-contact insert at the start of the same batch, as
            // ContactRow.appendSaveOperations appends for a new contact.
            if (rawContactId != null && rawContactId >= 0) {
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            } else {
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            }
        } else {
            // DataRow.getRowId reads the id from the snapshot cursor, not from the edited fields.
            builder = ContentProviderOperation.newUpdate(DataRow.CONTENT_URI)
                    .withSelection(BaseColumns._ID + " = " + DataRow.getRowId(this.cursor), null);
        }

        builder.withValues(values);
        operations.add(builder.build());
    }

    /**
     * True when any of country, postcode, region, city, street or neighborhood is non-null and
     * non-empty; PO box is not considered, matching the empty test in buildUpdateValues.
     */
    public boolean hasContent() {
        return !(this.country == null || this.country.equals("") || this.country.isEmpty()) ||
               !(this.postcode == null || this.postcode.equals("") || this.postcode.isEmpty()) ||
               !(this.region == null || this.region.equals("") || this.region.isEmpty()) ||
               !(this.city == null || this.city.equals("") || this.city.isEmpty()) ||
               !(this.street == null || this.street.equals("") || this.street.isEmpty()) ||
               !(this.neighborhood == null || this.neighborhood.equals("") || this.neighborhood.isEmpty());
    }

    /**
     * With empty set, returns true without adding a parameter; otherwise delegates to
     * addAddressEntry with the edited fields, so its false cases apply.
     */
    public boolean addEntry(List params, boolean empty) {
        return empty ? true : addAddressEntry(params,
                                                   this.type,
                                                        this.label,
                                                            this.country,
                                                                this.postcode,
                                                                    this.region,
                                                                        this.city,
                                                                            this.street,
                                                                               this.neighborhood);
    }

    public String getCity() {
        if (this.cursor == null) {
            return this.city;
        }
        return StructuredPostalRow.readCity(this.cursor);
    }
}

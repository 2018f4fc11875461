/*
 * Maps one contact data row of a custom mimetype onto twelve columns, data1 through data12, which
 * hold a flag, a star sign, a blood type and nine text fields. Static read helpers take each value
 * from either a Cursor column or a SafeJsonObject key, and the conversions to a cursor, to
 * ContentValues and to key/value pairs are built on them. An instance keeps pending values that
 * are seeded from a cursor and changed by setters, while its getters read the stored value from
 * the inherited dataCursor when there is one. toContentValues compares pending values with stored
 * ones, and addOperations turns the result into a delete, insert or update in a ContactBatch.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import app.log.ContactBatch;
import app.log.FeatureFlags;
import app.log.SafeJsonObject;

import java.util.ArrayList;
import java.util.List;

import static app.log.CursorColumns.getIntColumn;
import static app.log.CursorColumns.getStringColumn;
import static app.log.StringUtils.emptyIfNull;
import static app.log.StringUtils.isNotEmpty;
import static app.log.StringUtils.truncate;

public class ExtendedProfileRow extends DataRow {
    /**
     * Pending values for the row. The constructor seeds them, setters replace them, and
     * toContentValues compares each one with its getter to decide which columns to write.
     */
    private boolean flag;
    private StarSign starSign;
    private BloodType bloodType;
    private String workAssign;
    private String workSkill;
    private String workHistory;
    private String camcardId;
    private String createUser;
    private String createdAt;
    private String updateUser;
    private String updatedAt;
    private String customerEditFlg;

    /**
     * Each field is read from the same cursor through the static column helpers, so the column
     * mapping is the one the static helpers use.
     */
    public ExtendedProfileRow(Cursor cursor) {
        super(cursor);
        this.flag = readFlag(cursor);
        this.starSign = readStarSign(cursor);
        this.bloodType = readBloodType(cursor);
        this.workAssign = readWorkAssign(cursor);
        this.workSkill = readWorkSkill(cursor);
        this.workHistory = readWorkHistory(cursor);
        this.camcardId = readCamcardId(cursor);
        this.createUser  = readCreateUser(cursor);
        this.createdAt = readCreatedAt(cursor);
        this.updateUser  = readUpdateUser(cursor);
        this.updatedAt = readUpdatedAt(cursor);
        this.customerEditFlg = readCustomerEditFlg(cursor);
    }

    /**
     * Each JSON key has a matching readX(Cursor) overload for a fixed column. The key and column
     * pairs used throughout are star_sign/data2, blood_type/data3, work_assign/data4,
     * work_skill/data5, work_history/data6, camcard_id/data7, create_user/data8, created_at/data9,
     * update_user/data10, updated_at/data11 and customer_edit_flg/data12.
     */
    public static String readCamcardId(SafeJsonObject json) {
        return json.getString("camcard_id");
    }

    public static String readCamcardId(Cursor cursor) {
        return getStringColumn(cursor, "data7");
    }

    public static String readCreatedAt(SafeJsonObject json) {
        return json.getString("created_at");
    }

    public static String readCreatedAt(Cursor cursor) {
        return getStringColumn(cursor, "data9");
    }

    public static String readCreateUser(SafeJsonObject json) {
        return json.getString("create_user");
    }

    public static String readCreateUser(Cursor cursor) {
        return getStringColumn(cursor, "data8");
    }

    public static String readCustomerEditFlg(SafeJsonObject json) {
        return json.getString("customer_edit_flg");
    }

    public static String readCustomerEditFlg(Cursor cursor) {
        return getStringColumn(cursor, "data12");
    }

    public static String readUpdatedAt(SafeJsonObject json) {
        return json.getString("updated_at");
    }

    public static String readUpdatedAt(Cursor cursor) {
        return getStringColumn(cursor, "data11");
    }

    public static String readUpdateUser(SafeJsonObject json) {
        return json.getString("update_user");
    }

    public static String readUpdateUser(Cursor cursor) {
        return getStringColumn(cursor, "data10");
    }

    /**
     * Builds a full set of values for inserting a copy of the cursor's row, mimetype included.
     * Star sign and blood type are parsed and written again through getLocalizedName, so their
     * stored form follows FeatureFlags at call time. For example, data2 holding the code of ARIES
     * is written as its label when FeatureFlags.isSupported() is true.
     */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.org");
        // The boolean is stored as an integer: 1 for true and 0 otherwise, which matches what
        // readFlag tests for.
        contentValues.put("data1", (readFlag(cursor) ? 1 : 0));
        contentValues.put("data2", readStarSign(cursor).getLocalizedName());
        contentValues.put("data3", readBloodType(cursor).getLocalizedName());
        contentValues.put("data4", readWorkAssign(cursor));
        contentValues.put("data5", readWorkSkill(cursor));
        contentValues.put("data6", readWorkHistory(cursor));
        contentValues.put("data7", readCamcardId(cursor));
        contentValues.put("data8", readCreateUser(cursor));
        contentValues.put("data9", readCreatedAt(cursor));
        contentValues.put("data10", readUpdateUser(cursor));
        contentValues.put("data11", readUpdatedAt(cursor));
        contentValues.put("data12", readCustomerEditFlg(cursor));

        return contentValues;
    }

    public static String readWorkAssign(SafeJsonObject json) {
        return json.getString("work_assign");
    }

    public static String readWorkAssign(Cursor cursor) {
        return getStringColumn(cursor, "data4");
    }

    public static String readWorkHistory(SafeJsonObject json) {
        return json.getString("work_history");
    }

    public static String readWorkHistory(Cursor cursor) {
        return getStringColumn(cursor, "data6");
    }

    public static String readWorkSkill(SafeJsonObject json) {
        return json.getString("work_skill");
    }

    public static String readWorkSkill(Cursor cursor) {
        return getStringColumn(cursor, "data5");
    }

    public static StarSign readStarSign(SafeJsonObject json) {
        return StarSign.fromString(json.getString("star_sign"));
    }

    /**
     * An unparseable or missing value comes back as UNSET rather than null, so callers can call
     * equals on the result.
     */
    public static StarSign readStarSign(Cursor cursor) {
        return StarSign.fromString(getStringColumn(cursor, "data2"));
    }

    /**
     * Only selectable constants are listed, so UNSET is skipped and the thirteen remaining names
     * follow enum declaration order. Each entry is the localized name, meaning the label or the
     * code depending on FeatureFlags.
     */
    public static List listStarSigns() {
        List list = new ArrayList<>();
        StarSign[] selectables = StarSign.values();
        for (StarSign selectable : selectables) {
            if (selectable.isSelectable()) {
                list.add(selectable.getLocalizedName());
            }
        }

        return list;
    }

    public static boolean readFlag(Cursor cursor) {
        // Only an integer of exactly 1 counts as true. Any other value, 0 included, yields false.
        return getIntColumn(cursor, "data1") == 1;
    }

    /**
     * Writes every JSON key except the flag with an empty value, in the same order appendPairs
     * uses. A null list is ignored.
     */
    public static void appendEmptyPairs(List pairs) {
        if (pairs == null) {
            return;
        }
        pairs.add(new Pair("star_sign", ""));
        pairs.add(new Pair("blood_type", ""));
        pairs.add(new Pair("work_assign", ""));
        pairs.add(new Pair("work_skill", ""));
        pairs.add(new Pair("work_history", ""));
        pairs.add(new Pair("camcard_id", ""));
        pairs.add(new Pair("create_user", ""));
        pairs.add(new Pair("created_at", ""));
        pairs.add(new Pair("update_user", ""));
        pairs.add(new Pair("updated_at", ""));
        pairs.add(new Pair("customer_edit_flg", ""));
    }

    /**
     * Builds a one-row cursor from JSON in the same column layout projectCursor produces. It
     * returns null when no field carries a value: star sign and blood type both UNSET, and none of
     * the nine strings passes isNotEmpty. For example, JSON holding only "blood_type":"A" yields a
     * row whose data3 is the localized name of A and whose other text columns hold whatever the
     * JSON reads gave.
     */
    public static Cursor toCursor(SafeJsonObject json) {
        StarSign star = readStarSign(json);
        BloodType blood = readBloodType(json);
        String work = readWorkAssign(json);
        String skill = readWorkSkill(json);
        String history = readWorkHistory(json);
        String camCard = readCamcardId(json);
        String createUser = readCreateUser(json);
        String createdAt = readCreatedAt(json);
        String updateUser = readUpdateUser(json);
        String updatedAt = readUpdatedAt(json);
        String customerEditFlg = readCustomerEditFlg(json);

        if (star.equals(StarSign.UNSET) &&
                blood.equals(BloodType.UNSET) &&
                !isNotEmpty(work) &&
                !isNotEmpty(skill) &&
                !isNotEmpty(history) &&
                !isNotEmpty(camCard) &&
                !isNotEmpty(createUser) &&
                !isNotEmpty(createdAt) &&
                !isNotEmpty(updateUser) &&
                !isNotEmpty(updatedAt) &&
                !isNotEmpty(customerEditFlg)) {
            return null;
        }

        // The extra is_copy column is what lets projectCursor recognise this cursor and pass it
        // through.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "data1",
                "data2",
                "data3",
                "data4",
                "data5",
                "data6",
                "data7",
                "data8",
                "data9",
                "data10",
                "data11",
                "data12",
                "is_copy"
        });

        // An _id of -1 and is_copy of 1 mark the row as not stored yet. projectCursor passes such a
        // cursor through unchanged.
        cursor.addRow(new Object[]{
                -1,
                0,
                star.equals(StarSign.UNSET) ? "" : star.getLocalizedName(),
                blood.equals(BloodType.UNSET) ? "" : blood.getLocalizedName(),
                work,
                skill,
                history,
                camCard,
                createUser,
                createdAt,
                updateUser,
                updatedAt,
                customerEditFlg,
                1
        });
        // The cursor is positioned on its only row so that column reads can follow at once without
        // a move.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Appends eleven pairs for the JSON keys and returns true when at least one value is set. A
     * null list returns false and appends nothing. UNSET enums become empty strings, and each text
     * value is passed through emptyIfNull and then truncate with a limit of 250 before it is
     * added.
     */
    public static boolean appendPairs(List pairs,
                                      StarSign star,
                                      BloodType blood,
                                      String work,
                                      String skill,
                                      String history,
                                      String camCard,
                                      String createUser,
                                      String createdAt,
                                      String updateUser,
                                      String updatedAt,
                                      String customerEditFlg) {
        if (pairs == null) {
            return false;
        }
        // if nothing is set, append empty pairs and return false
        if (star.equals(StarSign.UNSET) &&
                blood.equals(BloodType.UNSET) &&
                !isNotEmpty(work) &&
                !isNotEmpty(skill) &&
                !isNotEmpty(history) &&
                !isNotEmpty(camCard) &&
                !isNotEmpty(createUser) &&
                !isNotEmpty(createdAt) &&
                !isNotEmpty(updateUser) &&
                !isNotEmpty(updatedAt) &&
                !isNotEmpty(customerEditFlg)) {
            appendEmptyPairs(pairs);
            return false;
        }
        // Key order here matches appendEmptyPairs, so consumers see the same sequence whether or
        // not values are present.
        pairs.add(new Pair("star_sign", star.equals(StarSign.UNSET) ? "" : star.getLocalizedName()));
        pairs.add(new Pair("blood_type", blood.equals(BloodType.UNSET) ? "" : blood.getLocalizedName()));
        pairs.add(new Pair("work_assign", truncate(emptyIfNull(work), 250)));
        pairs.add(new Pair("work_skill", truncate(emptyIfNull(skill), 250)));
        pairs.add(new Pair("work_history", truncate(emptyIfNull(history), 250)));
        pairs.add(new Pair("camcard_id", truncate(emptyIfNull(camCard), 250)));
        pairs.add(new Pair("create_user", truncate(emptyIfNull(createUser), 250)));
        pairs.add(new Pair("created_at", truncate(emptyIfNull(createdAt), 250)));
        pairs.add(new Pair("update_user", truncate(emptyIfNull(updateUser), 250)));
        pairs.add(new Pair("updated_at", truncate(emptyIfNull(updatedAt), 250)));
        pairs.add(new Pair("customer_edit_flg", truncate(emptyIfNull(customerEditFlg), 250)));
        return true;
    }

    /**
     * Feeds the cursor's columns into the full overload, so the stored row, not any pending
     * instance value, is serialised.
     */
    public static boolean appendPairs(List pairs, Cursor cursor) {
        return appendPairs(
                pairs,
                readStarSign(cursor),
                readBloodType(cursor),
                readWorkAssign(cursor),
                readWorkSkill(cursor),
                readWorkHistory(cursor),
                readCamcardId(cursor),
                readCreateUser(cursor),
                readCreatedAt(cursor),
                readUpdateUser(cursor),
                readUpdatedAt(cursor),
                readCustomerEditFlg(cursor)
        );
    }

    public static BloodType readBloodType(SafeJsonObject json) {
        return BloodType.fromString(json.getString("blood_type"));
    }

    /**
     * Parses through fromString, which accepts either the label or the code. Values written under
     * either FeatureFlags setting therefore map back to the same constant.
     */
    public static BloodType readBloodType(Cursor cursor) {
        return BloodType.fromString(getStringColumn(cursor, "data3"));
    }

    /**
     * Same rule as listStarSigns: UNSET is excluded, leaving four localized names in declaration
     * order.
     */
    public static List listBloodTypes() {
        List list = new ArrayList<>();
        BloodType[] selectables = BloodType.values();
        for (BloodType selectable : selectables) {
            if (selectable.isSelectable()) {
                list.add(selectable.getLocalizedName());
            }
        }

        return list;
    }

    /**
     * With a dataCursor present, the stored column is read fresh. Without one, the pending field
     * is returned instead, so the getter and the field agree.
     */
    public String getCamcardId() {
        return dataCursor == null ? camcardId : readCamcardId(dataCursor);
    }

    public String getCreatedAt() {
        return dataCursor == null ? createdAt : readCreatedAt(dataCursor);
    }

    public String getCreateUser() {
        return dataCursor == null ? createUser : readCreateUser(dataCursor);
    }

    public String getCustomerEditFlg() {
        return dataCursor == null ? customerEditFlg : readCustomerEditFlg(dataCursor);
    }

    public String getUpdatedAt() {
        return dataCursor == null ? updatedAt : readUpdatedAt(dataCursor);
    }

    public String getUpdateUser() {
        return dataCursor == null ? updateUser : readUpdateUser(dataCursor);
    }

    /**
     * Returns null when nothing is set, including a false flag, which addOperations treats as a
     * request to delete the row. Otherwise, for a copy, every column plus the mimetype is written.
     * For an existing row, only the columns whose pending value differs from the stored value
     * returned by the getter are written. With no dataCursor, each getter returns its own field,
     * so only isCopy produces entries.
     */
    public ContentValues toContentValues() {
        if (!flag && starSign.equals(StarSign.UNSET) && bloodType.equals(BloodType.UNSET)
                && !isNotEmpty(workAssign) && !isNotEmpty(workSkill) && !isNotEmpty(workHistory)
                && !isNotEmpty(camcardId) && !isNotEmpty(createUser) && !isNotEmpty(createdAt)
                && !isNotEmpty(updateUser) && !isNotEmpty(updatedAt) && !isNotEmpty(customerEditFlg)) {
            return null;
        }

        ContentValues v = new ContentValues();
        v.clear();

        if (isCopy) {
            v.put("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.org");
        }

        // getFlag returns a Boolean, and it is unboxed here to compare it with the primitive
        // field.
        if (isCopy || this.getFlag().booleanValue() != flag) {
            v.put("data1", (flag ? 1 : 0));
        }
        // Enum constants are compared with equals, so a stored value that parses to the same
        // constant counts as unchanged even if its text is the label where the code was stored, or
        // the reverse.
        if (isCopy || !this.getStarSign().equals(starSign)) {
            v.put("data2", starSign.getLocalizedName());
        }
        if (isCopy || !this.getBloodType().equals(bloodType)) {
            v.put("data3", bloodType.getLocalizedName());
        }
        if (isCopy || !this.getWorkAssign().equals(workAssign)) {
            v.put("data4", workAssign);
        }
        if (isCopy || !this.getWorkSkill().equals(workSkill)) {
            v.put("data5", workSkill);
        }
        if (isCopy || !this.getWorkHistory().equals(workHistory)) {
            v.put("data6", workHistory);
        }
        if (isCopy || !this.getCamcardId().equals(camcardId)) {
            v.put("data7", camcardId);
        }
        if (isCopy || !this.getCreateUser().equals(createUser)) {
            v.put("data8", createUser);
        }
        if (isCopy || !this.getCreatedAt().equals(createdAt)) {
            v.put("data9", createdAt);
        }
        if (isCopy || !this.getUpdateUser().equals(updateUser)) {
            v.put("data10", updateUser);
        }
        if (isCopy || !this.getUpdatedAt().equals(updatedAt)) {
            v.put("data11", updatedAt);
        }
        if (isCopy || !this.getCustomerEditFlg().equals(customerEditFlg)) {
            v.put("data12", customerEditFlg);
        }
        return v;
    }

    public String getWorkAssign() {
        return dataCursor == null ? workAssign : readWorkAssign(dataCursor);
    }

    public String getWorkHistory() {
        return dataCursor == null ? workHistory : readWorkHistory(dataCursor);
    }

    public String getWorkSkill() {
        return dataCursor == null ? workSkill : readWorkSkill(dataCursor);
    }

    /**
     * Narrows an arbitrary data cursor to a fresh one-row cursor holding _id and data1 to data12.
     * A cursor whose is_copy is 1 comes back unchanged, a null cursor gives null, and a row of
     * another mimetype gives null.
     */
    @Override
    protected Cursor projectCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // This check must come before the mimetype test, because the cursor from toCursor has no
        // mimetype column.
        if (getIntColumn(cursor, "is_copy") == 1) {
            return cursor;
        }
        String mimeType = DataRow.getMimeType(cursor);
        if (!"vnd.android.cursor.item/vnd.smartphonebook.org".equals(mimeType)) {
            return null;
        }
        MatrixCursor row = new MatrixCursor(new String[] {
                "_id",
                "data1",
                "data2",
                "data3",
                "data4",
                "data5",
                "data6",
                "data7",
                "data8",
                "data9",
                "data10",
                "data11",
                "data12"
        });
        // _id and data1 are copied as integers and the rest as strings, which matches the types
        // that readFlag and the string readers later ask for.
        row.addRow(new Object[]{
                getIntColumn(cursor, "_id"),
                getIntColumn(cursor, "data1"),
                getStringColumn(cursor, "data2"),
                getStringColumn(cursor, "data3"),
                getStringColumn(cursor, "data4"),
                getStringColumn(cursor, "data5"),
                getStringColumn(cursor, "data6"),
                getStringColumn(cursor, "data7"),
                getStringColumn(cursor, "data8"),
                getStringColumn(cursor, "data9"),
                getStringColumn(cursor, "data10"),
                getStringColumn(cursor, "data11"),
                getStringColumn(cursor, "data12")
        });
        row.moveToFirst();
        return row;
    }

    public StarSign getStarSign() {
        return dataCursor == null ? starSign : readStarSign(dataCursor);
    }

    /**
     * The return type is a boxed Boolean, which toContentValues unboxes when it compares the flag.
     */
    public Boolean getFlag() {
        return dataCursor == null ? flag : readFlag(dataCursor);
    }

    /**
     * Null or empty input clears the value to UNSET. Any other text goes through fromString, so an
     * unknown value also ends up as UNSET.
     */
    public void setBloodType(String bloodType) {
        if (!isNotEmpty(bloodType)) {
            this.bloodType = BloodType.UNSET;
            return;
        }
        this.bloodType = BloodType.fromString(bloodType);
    }

    public void setCamcardId(String camcardId) {
        this.camcardId = camcardId == null ? "" : camcardId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt == null ? "" : createdAt;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser == null ? "" : createUser;
    }

    /**
     * Unlike the other string setters, which turn null into "", null here becomes "1".
     */
    public void setCustomerEditFlg(String customerEditFlg) {
        this.customerEditFlg = customerEditFlg == null ? "1" : customerEditFlg;
    }

    /**
     * Assigning the Boolean to the primitive field unboxes it, so the argument must be non-null.
     */
    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    /**
     * The outcome depends on toContentValues. Null adds a delete, an empty set adds nothing, and a
     * copy adds an insert. Any other row adds an update selected by the row id of dataCursor. A
     * null batch is ignored.
     */
    public void addOperations(ContactBatch batch, Integer rawId) {
        if (batch == null) {
            return;
        }
        ContentValues v = toContentValues();
        if (v == null) {
            addDeleteOperation(batch);
            return;
        }
        if (v.size() == 0) {
            return;
        }
        ContentProviderOperation.Builder builder;
        if (isCopy) {
            builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI);
            // A non-negative rawId links the insert directly. Otherwise raw_contact_id is taken as
            // a back reference to the result of operation 0 in the same batch, so that operation
            // must be the one that creates the raw contact.
            if (rawId != null && rawId >= 0) {
                builder.withValue("raw_contact_id", rawId);
            } else {
                builder.withValueBackReference("raw_contact_id", 0);
            }
        } else {
            // The update is selected by _id of the row dataCursor holds, which is why this branch
            // is only taken for rows that are not copies.
            builder = ContentProviderOperation.newUpdate(DataRow.CONTENT_URI).withSelection("_id = " + DataRow.getRowId(dataCursor), null);
        }
        // withValues is applied after the branch so that both the insert and the update carry the
        // same changed columns.
        builder.withValues(v);
        batch.add(builder.build());
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt == null ? "" : updatedAt;
    }

    /**
     * Returns true when either enum is set, or when any of the eight strings from workAssign
     * through updatedAt is non-null and non-empty. Each nested level checks the next field only
     * when the previous one was blank, and the innermost result comes from updatedAt. The flag and
     * customerEditFlg are not consulted.
     */
    public boolean hasValues() {
        if (starSign != StarSign.UNSET || bloodType != BloodType.UNSET) {
            return true;
        }
        if (workAssign == null || workAssign.equals("") || workAssign.isEmpty()) {
            if (workSkill == null || workSkill.equals("") || workSkill.isEmpty()) {
                if (workHistory == null || workHistory.equals("") || workHistory.isEmpty()) {
                    if (camcardId == null || camcardId.equals("") || camcardId.isEmpty()) {
                        if (createUser == null || createUser.equals("") || createUser.isEmpty()) {
                            if (createdAt == null || createdAt.equals("") || createdAt.isEmpty()) {
                                if (updateUser == null || updateUser.equals("") || updateUser.isEmpty()) {
                                    return !(updatedAt == null || updatedAt.equals("") || updatedAt.isEmpty());
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser == null ? "" : updateUser;
    }

    public void setWorkAssign(String workAssign) {
        this.workAssign = workAssign == null ? "" : workAssign;
    }

    public void setWorkHistory(String workHistory) {
        this.workHistory = workHistory == null ? "" : workHistory;
    }

    /**
     * Serialises the pending fields directly rather than the getters, so unsaved edits are
     * included even when a dataCursor is present.
     */
    public boolean appendPairs(List pairs) {
        return appendPairs(
                pairs,
                this.starSign,
                this.bloodType,
                this.workAssign,
                this.workSkill,
                this.workHistory,
                this.camcardId,
                this.createUser,
                this.createdAt,
                this.updateUser,
                this.updatedAt,
                this.customerEditFlg
        );
    }

    public void setWorkSkill(String workSkill) {
        this.workSkill = workSkill == null ? "" : workSkill;
    }

    /**
     * Same rule as setBloodType: blank input gives UNSET, and anything else is resolved through
     * fromString.
     */
    public void setStarSign(String starSign) {
        if (!isNotEmpty(starSign)) {
            this.starSign = StarSign.UNSET;
            return;
        }
        this.starSign = StarSign.fromString(starSign);
    }

    public BloodType getBloodType() {
        return dataCursor == null ? bloodType : readBloodType(dataCursor);
    }

    /**
     * Each constant carries a selectable bit, a display label and a stable code. Only UNSET is not
     * selectable, which keeps it out of listStarSigns.
     */
    public enum StarSign {
        UNSET(false, "未設定", "UNSET"),
        ARIES(true, "牡羊座", "ARIES"),
        TAURUS(true, "牡牛座", "TAURUS"),
        GEMINI(true, "双子座", "GEMINI"),
        CANCER(true, "蟹座", "CANCER"),
        LEO(true, "獅子座", "LEO"),
        VIRGO(true, "乙女座", "VIRGO"),
        LIBRA(true, "天秤座", "LIBRA"),
        SCORPIO(true, "蠍座", "SCORPIO"),
        OPHIUCHUS(true, "蛇遣座", "OPHIUCHUS"),
        SAGITTARIUS(true, "射手座", "SAGITTARIUS"),
        CAPRICORN(true, "山羊座", "CAPRICORN"),
        AQUARIUS(true, "水瓶座", "AQUARIUS"),
        PISCES(true, "魚座", "PISCES");

        private String label;
        private String code;
        private boolean selectable;

        StarSign(boolean selectable, String label, String code) {
            this.selectable = selectable;
            this.label = label;
            this.code = code;
        }

        /**
         * Matches the input against either the label or the code, with an exact and case-sensitive
         * comparison. Null or unmatched input returns UNSET. For example, "GEMINI" gives GEMINI,
         * while "gemini" gives UNSET.
         */
        public static StarSign fromString(String star) {
            StarSign[] starSigns = StarSign.values();
            for (StarSign starSign : starSigns) {
                if (starSign.getLabel().equals(star) || starSign.getCode().equals(star)) {
                    return starSign;
                }
            }
            return UNSET;
        }

        /**
         * The label is returned when FeatureFlags.isSupported() is true, and the code otherwise.
         * Both forms are accepted by fromString.
         */
        public String getLocalizedName() {
            if (FeatureFlags.isSupported()) {
                return this.label;
            }
            return this.code;
        }

        public String getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }

        public boolean isSelectable() {
            return this.selectable;
        }
    }

    /**
     * Has the same shape as StarSign: UNSET is not selectable, and A, B, O and AB each have a
     * label and a code.
     */
    public enum BloodType {
        UNSET(false, "未設定", "UNSET"),
        A(true,"A型","A"),
        B(true,"B型","B"),
        O(true,"O型","O"),
        AB(true,"AB型", "AB");

        private String label;
        private String code;
        private boolean selectable;

        BloodType(boolean selectable, String label, String code) {
            this.selectable = selectable;
            this.label = label;
            this.code = code;
        }

        /**
         * Same matching as StarSign.fromString: an exact label or code match is required, and null
         * or unknown text gives UNSET.
         */
        public static BloodType fromString(String type) {
            BloodType[] selectedTypes = BloodType.values();
            for (BloodType selectedType : selectedTypes) {
                if (selectedType.getLabel().equals(type) || selectedType.getCode().equals(type)) {
                    return selectedType;
                }
            }
            return UNSET;
        }

        /**
         * The choice between label and code depends on FeatureFlags at each call, so the same
         * constant can be written in either form over time.
         */
        public String getLocalizedName() {
            if (FeatureFlags.isSupported()) {
                return this.label;
            }
            return this.code;
        }

        public String getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }

        public boolean isSelectable() {
            return this.selectable;
        }
    }
}

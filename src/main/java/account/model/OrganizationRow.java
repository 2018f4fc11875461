/*
 * Maps one organization entry of the contacts data table between a Cursor, ContentValues, a JSON
 * object and a list of key/value Pairs. The static readers take company, title, department and the
 * other fields from fixed data columns, so they work on any positioned cursor without an instance.
 * An instance reads type, label, company, title and department in its constructor; setters then
 * change the three text fields, and addOperations turns the result into an insert, update or
 * delete on a ContactBatch. buildFallbackCursor builds a one-row cursor from JSON, which
 * projectCursor recognises by is_copy and returns as is.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.FeatureFlags;
import app.log.SafeJsonObject;
import app.log.StringUtils;

import java.util.List;

public class OrganizationRow extends DataRow {

    /**
     * Each constant pairs the stored numeric type with a local label and an English label.
     */
    public static enum OrgType {
        WORK(1, false, "勤務先", "Work"),
        OTHER(2, false, "その他", "Other"),
        CUSTOM(0, false, "カスタム", "Custom");

        private Integer typeId;
        private boolean flagValue;
        private String localName;
        private String englishName;

        OrgType(Integer typeId, boolean flagValue, String localName, String englishName) {
            this.typeId = typeId;
            this.flagValue = flagValue;
            this.localName = localName;
            this.englishName = englishName;
        }

        public Integer getTypeId() {
            return typeId;
        }

        /**
         * The label chosen depends only on FeatureFlags.isSupported(), but fromLabel accepts both
         * languages, so a label written in either one maps back to the same constant.
         */
        public String getDisplayLabel() {
            if (FeatureFlags.isSupported()) {
                return this.localName;
            } else {
                return this.englishName;
            }
        }

        public String getEnglishName() {
            return this.englishName;
        }

        public String getLocalName() {
            return this.localName;
        }

        /**
         * The linear scan compares with equals, so a null id or an unknown id such as 7 falls
         * through to CUSTOM instead of throwing.
         */
        public static OrgType fromId(Integer typeId) {
            for (OrgType OT : OrgType.values()) {
                if (OT.getTypeId().equals(typeId)) {
                    return OT;
                }
            }
            return CUSTOM;
        }

        /**
         * Matching is exact and case-sensitive: "Work" or the local work label give WORK, while
         * "work" or null give CUSTOM.
         */
        public static OrgType fromLabel(String label) {
            for (OrgType OT : OrgType.values()) {
                if (OT.getLocalName().equals(label) || OT.getEnglishName().equals(label)) {
                    return OT;
                }
            }
            return CUSTOM;
        }
    }

    private String company = "";
    private String title = "";
    private String department = "";
    /**
     * type and label are set only in the constructor; no setter changes them.
     */
    private OrgType type;
    private String label;

    /**
     * super(cursor) runs first, and every field is then read through the static readers from
     * whatever row the cursor is on.
     */
    public OrganizationRow(Cursor cursor) {
        super(cursor);
        this.type = readType(cursor);
        this.label = readLabel(cursor);
        this.company = readCompany(cursor);
        this.title = readTitle(cursor);
        this.department = readDepartment(cursor);
    }

    public static String readCompany(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data1");
    }

    public static String readDepartment(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data5");
    }

    public static String displayText(Cursor cursor) {
        return joinDisplay(readCompany(cursor), readDepartment(cursor), readTitle(cursor));
    }

    // Company on the first line, then department and title on the second
    private static String joinDisplay(String company, String department, String title) {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotEmpty(company)) {
            builder.append(company);
        }
        if (StringUtils.isNotEmpty(department) || StringUtils.isNotEmpty(title)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            if (StringUtils.isNotEmpty(department)) {
                builder.append(department);
                if (StringUtils.isNotEmpty(title)) {
                    builder.append(" ");
                    builder.append(title);
                }
            } else {
                builder.append(title);
            }
        }
        return builder.toString();
    }

    public static String readJobDescription(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data6");
    }

    /**
     * For WORK or OTHER, the stored data3 is ignored and the display label in the current language
     * is returned. Only a CUSTOM type whose data3 matches no built-in label returns the raw data3
     * text.
     */
    public static String readLabel(Cursor cursor) {
        OrgType type = readType(cursor);
        if (type.equals(OrgType.CUSTOM)) {
            return CursorColumns.getStringColumn(cursor, "data3");
        } else {
            return type.getDisplayLabel();
        }
    }

    public static String readOfficeLocation(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data9");
    }

    public static String readPhoneticName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data8");
    }

    public static String readSymbol(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data7");
    }

    public static String readTitle(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data4");
    }

    /**
     * A stored type 0 with data3 "Work" is promoted to WORK, so a custom entry named like a
     * built-in type is treated as that type. A stored data2 of 1 returns WORK without reading
     * data3.
     */
    public static OrgType readType(Cursor cursor) {
        OrgType type = OrgType.fromId(CursorColumns.getIntColumn(cursor, "data2"));
        if (type.equals(OrgType.CUSTOM)) {
            String label = CursorColumns.getStringColumn(cursor, "data3");
            return OrgType.fromLabel(label);
        }
        return type;
    }

    /**
     * Builds a full value set for every column, with type and label normalised through readType
     * and readLabel, so a custom row labelled "Other" is written back as type 2.
     */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("mimetype", "vnd.android.cursor.item/organization");
        values.put("data2", readType(cursor).getTypeId());
        values.put("data3", readLabel(cursor));
        values.put("data1", readCompany(cursor));
        values.put("data5", readDepartment(cursor));
        values.put("data4", readTitle(cursor));
        values.put("data6", readJobDescription(cursor));
        values.put("data9", readOfficeLocation(cursor));
        values.put("data8", readPhoneticName(cursor));
        values.put("data7", readSymbol(cursor));
        return values;
    }

    /**
     * Writes the same three keys as appendValues, each with an empty value.
     */
    public static void addEmptyProjection(List projection) {
        if (projection == null) return;
        projection.add(new Pair("org_company_name", ""));
        projection.add(new Pair("company_title", ""));
        projection.add(new Pair("org_dept_name", ""));
    }

    /**
     * Returns null when company, title and department are all empty. The row gets _id -1 and
     * is_copy 1, so projectCursor passes it through unchanged.
     */
    public static Cursor buildFallbackCursor(SafeJsonObject json) {
        String company = readCompanyName(json);
        String title = readCompanyTitle(json);
        String dept = readDeptName(json);
        boolean hasData = StringUtils.isNotEmpty(company) ||
                StringUtils.isNotEmpty(title) ||
                StringUtils.isNotEmpty(dept);
        if (!hasData) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "_id", "data2", "data3", "data1", "data4", "data5", "is_copy"
        });
        cursor.addRow(new Object[] {
                -1,
                OrgType.CUSTOM.getTypeId(),
                OrgType.CUSTOM.getDisplayLabel(),
                company,
                title,
                dept,
                1
        });
        // The cursor is positioned on its only row, so callers can read columns at once without
        // moving it.
        cursor.moveToFirst();
        return cursor;
    }

    public static boolean appendFromCursor(List projection, Cursor cursor) {
        return appendValues(projection,
                readCompany(cursor),
                readDepartment(cursor),
                readTitle(cursor));
    }

    /**
     * Returns false and adds nothing when the list is null or all three values are empty, so
     * callers can tell whether the keys were written. Nulls become "" before StringUtils.truncate
     * cuts company, title and department to 60, 20 and 50. The pairs always go in the order
     * company, title, department.
     */
    public static boolean appendValues(List projection, String company, String department, String title) {
        if (projection == null) return false;
        if (!StringUtils.isNotEmpty(company) && !StringUtils.isNotEmpty(department) && !StringUtils.isNotEmpty(title)) return false;
        projection.add(new Pair("org_company_name", StringUtils.truncate(StringUtils.emptyIfNull(company), 60)));
        projection.add(new Pair("company_title", StringUtils.truncate(StringUtils.emptyIfNull(title), 20)));
        projection.add(new Pair("org_dept_name", StringUtils.truncate(StringUtils.emptyIfNull(department), 50)));
        return true;
    }

    public static String readCompanyName(SafeJsonObject json) {
        return json.getString("org_company_name");
    }

    public static String readCompanyTitle(SafeJsonObject json) {
        return json.getString("company_title");
    }

    public static String readDeptName(SafeJsonObject json) {
        return json.getString("org_dept_name");
    }

    @Override
    protected Cursor projectCursor(Cursor cursor) {
        if (cursor == null) return null;
        if (CursorColumns.getIntColumn(cursor, "is_copy") == 1) {
            return cursor;
        }

        String mimeType = DataRow.getMimeType(cursor);
        if (!"vnd.android.cursor.item/organization".equals(mimeType)) {
            return null;
        }

        MatrixCursor wrapped = new MatrixCursor(new String[]{
                "_id", "data2", "data3", "data1", "data4", "data5", "data6", "data9", "data8", "data7"
        });
        wrapped.addRow(new Object[]{
                CursorColumns.getIntColumn(cursor, "_id"),
                CursorColumns.getIntColumn(cursor, "data2"),
                CursorColumns.getStringColumn(cursor, "data3"),
                CursorColumns.getStringColumn(cursor, "data1"),
                CursorColumns.getStringColumn(cursor, "data4"),
                CursorColumns.getStringColumn(cursor, "data5"),
                CursorColumns.getStringColumn(cursor, "data6"),
                CursorColumns.getStringColumn(cursor, "data9"),
                CursorColumns.getStringColumn(cursor, "data8"),
                CursorColumns.getStringColumn(cursor, "data7")
        });
        wrapped.moveToFirst();
        return wrapped;
    }

    /**
     * The result of buildContentValues selects the action: null deletes the row, an empty set adds
     * nothing, and any other set becomes an insert or an update.
     */
    public void addOperations(ContactBatch operations, Integer contactId) {
        if (operations == null) return;
        ContentValues values = buildContentValues();
        if (values == null) {
            addDeleteOperation(operations);
            return;
        }
        if (values.size() == 0) return;

        ContentProviderOperation.Builder builder;
        if (this.isNew) {
            builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI);
            // A null or negative contactId uses a back-reference to the result of operation 0 in
            // the batch, so the raw contact insert must be the first operation added.
            if (contactId != null && contactId.intValue() >= 0) {
                builder.withValue("raw_contact_id", contactId);
            } else {
                builder.withValueBackReference("raw_contact_id", 0);
            }
        } else {
            // The update targets the existing data row by the id read from this row's cursor.
            builder = ContentProviderOperation.newUpdate(DataRow.CONTENT_URI)
                    .withSelection("_id = " + DataRow.getRowId(cursor), null);
        }
        builder.withValues(values);
        operations.add(builder.build());
    }

    /**
     * Returns null when all seven fields are empty. Company, department and title come from the
     * fields; job description, office location, phonetic name and symbol come from the cursor. A
     * new row gets every column plus the mimetype. An existing row gets only the text columns
     * whose field differs from its getter. Example: changing the company from "Acme" to "Acme Ltd"
     * yields only data1.
     */
    public ContentValues buildContentValues() {
        if (!StringUtils.isNotEmpty(company)
                && !StringUtils.isNotEmpty(department)
                && !StringUtils.isNotEmpty(title)
                && !StringUtils.isNotEmpty(readJobDescription(cursor))
                && !StringUtils.isNotEmpty(readOfficeLocation(cursor))
                && !StringUtils.isNotEmpty(readPhoneticName(cursor))
                && !StringUtils.isNotEmpty(readSymbol(cursor))) {
            return null;
        }

        ContentValues values = new ContentValues();

        values.clear();

        if (this.isNew) {
            values.put("mimetype", "vnd.android.cursor.item/organization");
        }
        if (this.isNew) {
            values.put("data2", OrganizationRow.readType(cursor).getTypeId());
        }
        if (this.isNew) {
            values.put("data3", OrganizationRow.readLabel(cursor));
        }
        if (this.isNew || !getCompany().equals(company)) {
            values.put("data1", company);
        }
        if (this.isNew || !getTitle().equals(title)) {
            values.put("data4", title);
        }
        if (this.isNew || !getDepartment().equals(department)) {
            values.put("data5", department);
        }
        if (this.isNew) {
            values.put("data6", OrganizationRow.readJobDescription(cursor));
        }
        if (this.isNew) {
            values.put("data9", OrganizationRow.readOfficeLocation(cursor));
        }
        if (this.isNew) {
            values.put("data8", OrganizationRow.readPhoneticName(cursor));
        }
        if (this.isNew) {
            values.put("data7", OrganizationRow.readSymbol(cursor));
        }
        return values;
    }

    /**
     * Only the three editable fields count here, while buildContentValues also treats a non-empty
     * job description, office location, phonetic name or symbol as data.
     */
    public boolean hasData() {
        if ((company == null || company.equals("") || company.isEmpty()) &&
                (department == null || department.equals("") || department.isEmpty()) &&
                (title == null || title.equals("") || title.isEmpty())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * When readFromCursor is true, this returns true without touching the list.
     */
    public boolean appendIfNeeded(List projection, boolean readFromCursor) {
        if (readFromCursor) return true;
        return appendValues(projection, company, department, title);
    }

    /**
     * While a cursor is set, this returns the cursor's value and ignores setCompany. That value is
     * the baseline buildContentValues compares the field against to detect a change.
     */
    public String getCompany() {
        if (cursor == null) return company;
        return readCompany(cursor);
    }

    public String getDepartment() {
        if (cursor == null) return department;
        return readDepartment(cursor);
    }

    public String getTitle() {
        if (cursor == null) return title;
        return readTitle(cursor);
    }

    /**
     * Without a cursor, the text is joined from the current field values, so edits made through
     * the setters show up.
     */
    public String getDisplayName() {
        if (cursor == null) return joinDisplay(getCompany(), getDepartment(), getTitle());
        return displayText(cursor);
    }

    /**
     * A null argument is stored as "", so the field stays non-null after any set.
     */
    public void setCompany(String company) {
        this.company = company == null ? "" : company;
    }

    public void setDepartment(String department) {
        this.department = department == null ? "" : department;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }
}

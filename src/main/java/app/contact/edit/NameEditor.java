/*
 * Edits a structured name: four always-present fields passed in from outside plus three optional
 * rows (prefix, middle name, suffix) inflated into container. The constructor fills all fields
 * from the model, sets length limits and read-only state, and shows only the optional rows that
 * already hold text. The show methods reveal an optional row and the close buttons clear and hide
 * it. Every save path first calls readFields, which copies the four fields and the visible
 * optional rows into the model; the model then produces batch operations, content values or a
 * database row. Optional rows are looked up by id inside container, so buildLayout must have run
 * first.
 */
package app.contact.edit;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import account.model.StructuredName;
import jp.ralnetro.android.smartphonebook.R;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.log.StringUtils;
import app.db.schema.DataContract;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;

public class NameEditor extends ContactEditorBase implements View.OnClickListener
{
    /**
     * Backing record for every field; readFields writes into it and all save paths read from it.
     */
    private StructuredName model;

    /**
     * These four fields are owned by the caller's layout; this editor only fills, limits and reads
     * them and never adds them to container.
     */
    private EditText firstNameField;
    private EditText middleNameField;
    private EditText lastNameField;
    private EditText suffixField;
    private LinearLayout container;

    /**
     * Read once by buildLayout to set length limits, and together with readOnly to lock the main
     * fields.
     */
    private boolean limitLength;
    /**
     * Has an effect only when limitLength is also true.
     */
    private boolean readOnly;

    public NameEditor(BaseActivity context, boolean limitLength, boolean readOnly,
                      StructuredName model, EditText firstNameField,
                      EditText middleNameField, EditText lastNameField, EditText suffixField,
                      LinearLayout container)
    {
        super(context);

        activity = context;
        this.limitLength = limitLength;
        this.readOnly = readOnly;
        this.model = model;
        this.firstNameField = firstNameField;
        this.middleNameField = middleNameField;
        this.lastNameField = lastNameField;
        this.suffixField = suffixField;
        this.container = container;

        // Runs last because it uses model, container and every field set above.
        buildLayout();
    }

    /**
     * Clears and hides the middle-name row; the numbering does not follow layout order, since row
     * 1 is middle name, row 2 is prefix and row 3 is suffix.
     */
    private void clearRow1 ()
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_name_row_middle_name);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            {
            // The field is looked up in container, not in the row; this finds the same view as
            // long as the id occurs once in container.
            EditText et = container.findViewById(R.id.r2_edit_contact_name_et_middle_name);
            et.setText("");
            // Writing "" is needed because readFields skips hidden rows, so a closed middle name
            // saves as "" rather than its loaded value.
            model.setMiddleName("");
            row.setVisibility(View.GONE);
            hideEmptyContainer();
            }
    }

    /**
     * Only hides container and leaves its views in place, so the show methods can still find the
     * rows and reveal them again later.
     */
    private void hideEmptyContainer ()
    {
        LinearLayout row1 = container.findViewById(R.id.r2_edit_contact_name_row_prefix);
        LinearLayout row2 = container.findViewById(R.id.r2_edit_contact_name_row_middle_name);
        LinearLayout row3 = container.findViewById(R.id.r2_edit_contact_name_row_suffix);
        // Only VISIBLE counts as shown; GONE and INVISIBLE rows both count as hidden.
        if ((row1.getVisibility() != View.VISIBLE) &&
                (row2.getVisibility() != View.VISIBLE) &&
                (row3.getVisibility() != View.VISIBLE))
            {
            container.setVisibility(View.GONE);
            }
    }

    /**
     * Clears and hides the prefix row, the same way clearRow1 does for middle name.
     */
    private void clearRow2 ()
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_name_row_prefix);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            {
            EditText et = container.findViewById(R.id.r2_edit_contact_name_et_prefix);
            et.setText("");
            model.setPrefix("");
            row.setVisibility(View.GONE);
            hideEmptyContainer();
            }
    }

    /**
     * Clears and hides the suffix row, the same way clearRow1 does for middle name.
     */
    private void clearRow3 ()
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_name_row_suffix);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            {
            EditText et = container.findViewById(R.id.r2_edit_contact_name_et_suffix);
            et.setText("");
            model.setSuffix("");
            row.setVisibility(View.GONE);
            hideEmptyContainer();
            }
    }

    private void buildLayout()
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached to container only after the optional rows are
        // filled.
        View fields = inflater.inflate(R.layout.r2_edit_contact_name, null);

        //Configure 1st optional line
        EditText et1 = (EditText) fields.findViewById(R.id.r2_edit_contact_name_et_prefix);
        View btn1 = fields.findViewById(R.id.r2_edit_contact_name_row_prefix_close);
        btn1.setOnClickListener(this);

        //Configure 2nd optional line
        EditText et2 = (EditText) fields.findViewById(R.id.r2_edit_contact_name_et_middle_name);
        View btn2 = fields.findViewById(R.id.r2_edit_contact_name_row_middle_name_close);
        btn2.setOnClickListener(this);

        //Configure 3rd optional line
        EditText et3 = (EditText) fields.findViewById(R.id.r2_edit_contact_name_et_suffix);
        View btn3 = fields.findViewById(R.id.r2_edit_contact_name_row_suffix_close);
        btn3.setOnClickListener(this);

        // Covers both the four main fields and the three optional rows; each gets its own maximum.
        if (limitLength)
            {
            limitLength(firstNameField, 30);
            limitLength(middleNameField, 40);
            limitLength(lastNameField, 30);
            limitLength(suffixField, 40);

            limitLength(et1, 15);
            limitLength(et2, 15);
            limitLength(et3, 15);
            }

        // Both flags are needed: with readOnly true but limitLength false, the main fields stay
        // editable and focusable.
        if (limitLength && readOnly)
            {
            firstNameField.setEnabled(false);
            middleNameField.setEnabled(false);
            lastNameField.setEnabled(false);
            suffixField.setEnabled(false);

            firstNameField.setFocusable(false);
            middleNameField.setFocusable(false);
            lastNameField.setFocusable(false);
            suffixField.setFocusable(false);
            }

        // The main fields are filled from the model getters paired with them here; readFields
        // writes back through the matching setters, so both places must change together.
        firstNameField.setText(model.getFamilyName());
        middleNameField.setText(model.getPhoneticGivenName());
        lastNameField.setText(model.getGivenName());
        suffixField.setText(model.getPhoneticFamilyName());

        // If optional fields contain text, show optional lines and populate data
        boolean hasPrefix = false;
        boolean hasMiddleName = false;
        boolean hasSuffix = false;

        String prefix = model.getPrefix();
        String middleName = model.getMiddleName();
        String suffix = model.getSuffix();

        if (StringUtils.isNotEmpty(prefix))
            {
            hasPrefix = true;
            }

        if (StringUtils.isNotEmpty(middleName))
            {
            hasMiddleName = true;
            }

        if (StringUtils.isNotEmpty(suffix))
            {
            hasSuffix = true;
            }

        // Only rows with non-empty model text are switched to VISIBLE; with all three empty, the
        // visibility of container and rows is left as it was.
        if (hasPrefix || hasMiddleName || hasSuffix)
            {
            container.setVisibility(View.VISIBLE);

            if (hasPrefix)
                {
                View row1 = fields.findViewById(R.id.r2_edit_contact_name_row_prefix);
                row1.setVisibility(View.VISIBLE);
                et1.setText(prefix);
                }

            if (hasMiddleName)
                {
                View row2 = fields.findViewById(R.id.r2_edit_contact_name_row_middle_name);
                row2.setVisibility(View.VISIBLE);
                et2.setText(middleName);
                }

            if (hasSuffix)
                {
                View row3 = fields.findViewById(R.id.r2_edit_contact_name_row_suffix);
                row3.setVisibility(View.VISIBLE);
                et3.setText(suffix);
                }
            }

        // Added even when no optional row is shown, so later lookups by id inside container
        // succeed.
        container.addView(fields);
    }

    /**
     * Posting to the main looper runs the scroll and focus after the current call returns, so the
     * caller's visibility changes are made first; the scroll target is the top of container.
     */
    private void scrollAndFocus (final ScrollView sv, final View field)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                    sv.smoothScrollTo(0, container.getTop());
                    field.requestFocus();
            }
        });

    }

    /**
     * Shows the middle-name row. Returns false without changes when container and row are already
     * visible, otherwise shows both, queues scroll and focus, and returns true.
     */
    public boolean showRow1 (ScrollView sv)
    {
        LinearLayout row2 = container.findViewById(R.id.r2_edit_contact_name_row_middle_name);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row2.getVisibility() == View.VISIBLE))
            return false;

        container.setVisibility(View.VISIBLE);
        row2.setVisibility(View.VISIBLE);
        View et = row2.findViewById(R.id.r2_edit_contact_name_et_middle_name);
        scrollAndFocus(sv, et);
        return true;
    }

    /**
     * Shows the prefix row, with the same return rule as showRow1.
     */
    public boolean showRow2 (ScrollView sv)
    {
        LinearLayout row2 = container.findViewById(R.id.r2_edit_contact_name_row_prefix);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row2.getVisibility() == View.VISIBLE))
            return false;

        container.setVisibility(View.VISIBLE);
        row2.setVisibility(View.VISIBLE);
        View et = row2.findViewById(R.id.r2_edit_contact_name_et_prefix);
        scrollAndFocus(sv, et);
        return true;
    }

    /**
     * Shows the suffix row, with the same return rule as showRow1.
     */
    public boolean showRow3 (ScrollView sv)
    {
        LinearLayout row2 = container.findViewById(R.id.r2_edit_contact_name_row_suffix);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row2.getVisibility() == View.VISIBLE))
            return false;

        container.setVisibility(View.VISIBLE);
        row2.setVisibility(View.VISIBLE);
        View et = row2.findViewById(R.id.r2_edit_contact_name_et_suffix);
        scrollAndFocus(sv, et);
        return true;
    }

    ///////////////////////////////////////////////////
    // ContactEditorBase API
    ///////////////////////////////////////////////////
    @Override
    public void applyData (ContactBatch batch)
    {
        // Queues only the model's delete operation; no field text is read.
        model.addDeleteOperation(batch);
    }

    @Override
    public SaveResult saveData (ContactBatch batch, Integer groupRawContactID)
    {
        readFields();
        // The batch gets the model's save operation built from the current text, since readFields
        // runs first.
        model.addSaveOperation(batch, groupRawContactID);
        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate (List contentValues, boolean useProfile)
    {
        readFields();
        // Always reports SUCCESS; the model decides what is appended to the list.
        model.appendNames(contentValues, useProfile);
        return SaveResult.SUCCESS;
    }

    @Override
    public boolean hasChanges ()
    {
        readFields();
        // Answer comes from the model after the current text has been copied into it.
        return model.hasContent();
    }

    @Override
    public void deleteRecord (boolean useProfile)
    {
        // An id of zero or less means the name was never stored, so there is nothing to delete.
        if (model.getId() <= 0)
            return;

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        sqdb.delete(DataContract.getTableName(), "_id = " + model.getId(), null);
    }

    protected void readFields ()
    {
        EditText row2 =   container.findViewById(R.id.r2_edit_contact_name_et_prefix);
        EditText row3 =   container.findViewById(R.id.r2_edit_contact_name_et_middle_name);
        EditText row4 =   container.findViewById(R.id.r2_edit_contact_name_et_suffix);

        // The four main fields are always copied, even when disabled by read-only mode.
        model.setFamilyName(firstNameField.getText().toString());
        model.setPhoneticGivenName(middleNameField.getText().toString());
        model.setGivenName(lastNameField.getText().toString());
        model.setPhoneticFamilyName(suffixField.getText().toString());

        // Hidden optional rows are skipped, so the model keeps its loaded value, or "" after a
        // close.
        if (container.findViewById(R.id.r2_edit_contact_name_row_prefix).getVisibility() == View.VISIBLE)
            model.setPrefix(row2.getText().toString());

        if (container.findViewById(R.id.r2_edit_contact_name_row_middle_name).getVisibility() == View.VISIBLE)
            model.setMiddleName(row3.getText().toString());

        if (container.findViewById(R.id.r2_edit_contact_name_row_suffix).getVisibility() == View.VISIBLE)
            model.setSuffix(row4.getText().toString());
    }

    @Override
    public void writeRecord (boolean useProfile, Integer groupRawContactID)
    {
        readFields();
        ContentValues values = model.getChangedValues();
        // Null values send the call to deleteRecord, which does nothing for a name that was never
        // stored.
        if (values == null)
            {
            deleteRecord(useProfile);
            return;
            }

        if (useProfile)
            values.put("is_user_profile", 1);

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        // A positive id updates the existing row; any other id inserts a new row, tagged with the
        // raw contact id chosen below.
        if (model.getId() > 0)
            sqdb.update(DataContract.getTableName(), values,
                    "_id = " + model.getId(), null);
        else
            {
            // Profile rows are stored with raw contact id -1
            Integer group = useProfile ? Integer.valueOf(-1) :
                    groupRawContactID;
            values.put("raw_contact_id", group);
            sqdb.insert(DataContract.getTableName(), null, values);
            }
    }

    @Override
    public void onClick(View view)
    {
        // Each close button maps to its row's clear method: prefix to clearRow2, middle name to
        // clearRow1, suffix to clearRow3.
        switch (view.getId()) {
            case R.id.r2_edit_contact_name_row_prefix_close:
                clearRow2();
                break;

            case R.id.r2_edit_contact_name_row_middle_name_close:
                clearRow1();
                break;

            case R.id.r2_edit_contact_name_row_suffix_close:
                clearRow3();
                break;

            default:
                break;
        }
    }
}

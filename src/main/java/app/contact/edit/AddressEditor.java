/*
 * Edits the optional street, city and region lines of an address and stores them in a contact data
 * table. The constructor builds the rows from the model, showing only those that already hold
 * text; the three show methods reveal a row on request and the close buttons clear and hide it
 * again. Before any save path (batch, content-value list or direct database write) readFields
 * copies the visible rows' text into the model, and the model then produces the operations or
 * values. Row views are always looked up by id inside container, so buildLayout must have run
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

import account.model.OrganizationRow;
import jp.ralnetro.android.smartphonebook.R;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.log.StringUtils;
import app.db.schema.DataContract;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;

public class AddressEditor extends ContactEditorBase implements View.OnClickListener
{
    /**
     * Backing record for the three rows: the street row reads and writes the model's company
     * value, the city row its department value and the region row its title value, in buildLayout,
     * readFields and the clear methods alike.
     */
    private OrganizationRow model;

    private LinearLayout container;
    /**
     * Read once by buildLayout; when true each of the three fields gets its own length limit.
     */
    private boolean limitLength;

    public AddressEditor(BaseActivity context, boolean limitLength, OrganizationRow model,
                         LinearLayout container)
    {
        super(context);

        activity = context;
        this.limitLength = limitLength;
        this.model = model;
        this.container = container;

        // Runs last because it needs model, container and limitLength to be set already.
        buildLayout();
    }

    /**
     * Acts only when both container and row are visible, so a close click on a row that is already
     * hidden changes nothing.
     */
    private void clearStreetRow ()
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_company_street_row);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            {
            EditText et = row.findViewById(R.id.r2_edit_contact_company_et_street);
            et.setText("");
            // Writing "" here matters because readFields skips hidden rows: a stored street "Main
            // St" that the user closes becomes "" in the model and stays "" at save time.
            model.setCompany("");
            row.setVisibility(View.GONE);
            // Checked after hiding this row so that closing the last visible row tears the editor
            // down.
            hideEmptyContainer();
            }
    }

    /**
     * Same steps as clearStreetRow, for the city row and the model's department value.
     */
    private void clearCityRow ()
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_company_city_row);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            {
            EditText et = row.findViewById(R.id.r2_edit_contact_company_et_city);
            et.setText("");
            model.setDepartment("");
            row.setVisibility(View.GONE);
            hideEmptyContainer();
            }
    }

    /**
     * When all three rows are hidden, this ends the editor: it removes every view from container,
     * hides the container and calls detach(). The cleared row has already written "" to the model
     * before this runs.
     */
    private void hideEmptyContainer ()
    {
        LinearLayout row1 = container.findViewById(R.id.r2_edit_contact_company_street_row);
        LinearLayout row2 = container.findViewById(R.id.r2_edit_contact_company_city_row);
        LinearLayout row3 = container.findViewById(R.id.r2_edit_contact_company_region_row);
        // Only VISIBLE counts as shown, so rows that are GONE or INVISIBLE both count as hidden.
        if ((row1.getVisibility() != View.VISIBLE) &&
                (row2.getVisibility() != View.VISIBLE) &&
                (row3.getVisibility() != View.VISIBLE))
            {
            container.removeAllViews();
            container.setVisibility(View.GONE);
            detach();
            }
    }

    /**
     * Same steps as clearStreetRow, for the region row and the model's title value.
     */
    private void clearRegionRow ()
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_company_region_row);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            {
            EditText et = row.findViewById(R.id.r2_edit_contact_company_et_region);
            et.setText("");
            model.setTitle("");
            row.setVisibility(View.GONE);
            hideEmptyContainer();
            }
    }

    private void buildLayout()
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it joins container only at the end, after the rows are filled
        // in.
        View fields = inflater.inflate(R.layout.r2_edit_contact_add_company, null);

        //Configure Street line
        EditText streetEditText = (EditText) fields.findViewById(
                R.id.r2_edit_contact_company_et_street);
        View streetCloseButton = fields.findViewById(
                R.id.r2_edit_contact_company_street_row_close);
        streetCloseButton.setOnClickListener(this);

        //Configure City line
        EditText cityEditText = (EditText) fields.findViewById(
                R.id.r2_edit_contact_company_et_city);
        View cityCloseButton = fields.findViewById(
                R.id.r2_edit_contact_company_city_row_close);
        cityCloseButton.setOnClickListener(this);

        //Configure Region line
        EditText regionEditText = (EditText) fields.findViewById(
                R.id.r2_edit_contact_company_et_region);
        View regionCloseButton = fields.findViewById(
                R.id.r2_edit_contact_company_region_row_close);
        regionCloseButton.setOnClickListener(this);

        // Limits apply only when the flag is set; street, city and region each get a different
        // maximum.
        if (limitLength)
            {
            limitLength(streetEditText, 60);
            limitLength(cityEditText, 50);
            limitLength(regionEditText, 20);
            }

        // If optional fields contain text, show optional lines and populate data
        String street = model.getCompany();
        String city = model.getDepartment();
        String region = model.getTitle();

        // Only rows whose model text is non-empty are switched to VISIBLE here; with all three
        // empty the visibility of container and rows is left as it was.
        if (StringUtils.isNotEmpty(street) || StringUtils.isNotEmpty(city) || StringUtils.isNotEmpty(region))
            {
            container.setVisibility(View.VISIBLE);

            if (StringUtils.isNotEmpty(street))
                {
                View row1 = fields.findViewById(R.id.r2_edit_contact_company_street_row);
                row1.setVisibility(View.VISIBLE);
                streetEditText.setText(street);
                }

            if (StringUtils.isNotEmpty(city))
                {
                View row2 = fields.findViewById(R.id.r2_edit_contact_company_city_row);
                row2.setVisibility(View.VISIBLE);
                cityEditText.setText(city);
                }

            if (StringUtils.isNotEmpty(region))
                {
                View row3 = fields.findViewById(R.id.r2_edit_contact_company_region_row);
                row3.setVisibility(View.VISIBLE);
                regionEditText.setText(region);
                }
            }

        // Added even when no row is shown, so the show methods and readFields can later find the
        // rows by id inside container.
        container.addView(fields);
    }

    /**
     * Posting to the main looper runs the scroll and focus after the current call returns, so the
     * caller's visibility changes are made first; the scroll target is the top of container, not
     * of the field.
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
     * Returns false without changes when container and row are already visible; otherwise it shows
     * both, queues scroll and focus, and returns true. A visible row inside a hidden container
     * takes the true path.
     */
    public boolean showStreetRow (ScrollView sv)
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_company_street_row);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            return false;

        container.setVisibility(View.VISIBLE);
        row.setVisibility(View.VISIBLE);
        View et = container.findViewById(R.id.r2_edit_contact_company_et_street);
        scrollAndFocus(sv, et);
        return true;
    }

    public boolean showCityRow (ScrollView sv)
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_company_city_row);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            return false;

        container.setVisibility(View.VISIBLE);
        row.setVisibility(View.VISIBLE);
        View et = container.findViewById(R.id.r2_edit_contact_company_et_city);
        scrollAndFocus(sv, et);
        return true;
    }

    public boolean showRegionRow (ScrollView sv)
    {
        LinearLayout row = container.findViewById(R.id.r2_edit_contact_company_region_row);
        if ((container.getVisibility() == View.VISIBLE) &&
                (row.getVisibility() == View.VISIBLE))
            return false;

        container.setVisibility(View.VISIBLE);
        row.setVisibility(View.VISIBLE);
        View et = container.findViewById(R.id.r2_edit_contact_company_et_region);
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
        // Pulls the current text into the model first so the batch operations carry the user's
        // edits.
        readFields();
        model.addOperations(batch, groupRawContactID);
        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate (List contentValues, boolean useProfile)
    {
        readFields();
        // Always reports SUCCESS; the model decides whether anything is appended.
        model.appendIfNeeded(contentValues, useProfile);
        return SaveResult.SUCCESS;
    }

    @Override
    public boolean hasChanges ()
    {
        readFields();
        // Answer comes from the model after the current field text has been copied into it.
        return model.hasData();
    }

    @Override
    public void deleteRecord (boolean useProfile)
    {
        // An id of zero or less means the record was never stored, so there is no row to delete.
        if (model.getId() <= 0)
            return;

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        sqdb.delete(DataContract.getTableName(), "_id = " + model.getId(), null);
    }

    protected void readFields ()
    {
        EditText row2 =   container.findViewById(R.id.r2_edit_contact_company_et_street);
        EditText row3 =   container.findViewById(R.id.r2_edit_contact_company_et_city);
        EditText row4 =   container.findViewById(R.id.r2_edit_contact_company_et_region);

        // Hidden rows are skipped, so the model keeps its loaded value, or "" after a close.
        if (container.findViewById(R.id.r2_edit_contact_company_street_row).getVisibility() == View.VISIBLE)
            model.setCompany(row2.getText().toString());

        if (container.findViewById(R.id.r2_edit_contact_company_city_row).getVisibility() == View.VISIBLE)
            model.setDepartment(row3.getText().toString());

        if (container.findViewById(R.id.r2_edit_contact_company_region_row).getVisibility() == View.VISIBLE)
            model.setTitle(row4.getText().toString());
    }

    @Override
    public void writeRecord (boolean useProfile, Integer groupRawContactID)
    {
        readFields();
        ContentValues values = model.buildContentValues();
        // Null values send the call to deleteRecord, which does nothing for a record that was
        // never stored.
        if (values == null)
            {
            deleteRecord(useProfile);
            return;
            }

        // Added before the branch so both update and insert carry the profile flag.
        if (useProfile)
            values.put("is_user_profile", 1);

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        // A positive id updates the stored row in place; any other id inserts a new row.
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
        // Routes each row's close button to the clear method for that row; other views are
        // ignored.
        switch (view.getId())
            {
            case R.id.r2_edit_contact_company_street_row_close:
                clearStreetRow();
                break;

            case R.id.r2_edit_contact_company_city_row_close:
                clearCityRow();
                break;

            case R.id.r2_edit_contact_company_region_row_close:
                clearRegionRow();
                break;

            default:
                break;
            }
    }
}

/*
 * Edits one typed value row, made of a type spinner, a custom-label field and a value field, bound
 * to a ContactReader and added to the given container. collectValues copies the widgets into the
 * reader, and runs before validate, hasChanges, saveData and writeRecord, which then delegate to
 * the reader. Changes reach storage in two ways: as delete and save operations added to a
 * ContactBatch, or as direct inserts, updates and deletes on the DataContract table of the app's
 * SQLite database.
 */
package app.contact.edit;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.List;

import account.model.ContactReader;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.contacts2.LabelInputDialog;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.db.schema.DataContract;
import jp.ralnetro.android.smartphonebook.R;

public class TypedFieldEditor extends ContactEditorBase
    implements View.OnClickListener, AdapterView.OnItemSelectedListener, LabelInputDialog.OnLabelEnteredListener {

    private LinearLayout container;
    /**
     * When true, the label and value inputs get length limits, and the custom label dialog is
     * configured with the same flag.
     */
    private boolean limitLengths;

    private LinearLayout rowLayout;
    private Spinner typeSpinner;
    private EditText valueField;
    private EditText secondaryField;
    private ContactReader data;

    public TypedFieldEditor(BaseActivity baseActivity, boolean limitLengths, ContactReader data,
                            LinearLayout addressLayout) {

        super(baseActivity);
        this.activity = baseActivity;
        this.limitLengths = limitLengths;
        this.data = data;
        this.container = addressLayout;
        buildView( );
    }

    @Override
    public void onLabelEntered(String label) {
        // Fills the custom label field from the dialog that onItemSelected opens.
        valueField.setText(label);
    }

    private void buildView( ) {

        LayoutInflater layoutInflater =
            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.row_edit_typedfield, null);

        rowLayout = (LinearLayout)view.findViewById(R.id.field_row);
        typeSpinner = (Spinner)view.findViewById(R.id.type_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_item, ContactReader.getTypeLabels( ));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner.setPromptId(R.string.field_label_hint);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(this);
        valueField = (EditText)view.findViewById(R.id.field_label_edit);
        secondaryField = (EditText)view.findViewById(R.id.field_value_edit);

        view.findViewById(R.id.remove_button).setOnClickListener(this);
        if (limitLengths) {
            // Passes 15 for the custom label and 200 for the value to limitLength.
            limitLength(valueField, 15);
            limitLength(secondaryField, 200);
        }

        // Uses the enum ordinal as the spinner position, so getTypeLabels must list labels in
        // SocialNetwork declaration order.
        typeSpinner.setSelection(data.getType( ).ordinal( ));
        if (ContactReader.SocialNetwork.CUSTOM.equals(data.getType( ))) {
            valueField.setText(data.getCustomLabel( ));
            // Disabled so that the onItemSelected call for this initial selection re-enables the
            // spinner instead of opening the label dialog over the loaded label.
            typeSpinner.setEnabled(false);
        }

        secondaryField.setText(data.getSecondary( ));
        container.setVisibility(View.VISIBLE);
        container.addView(view);
    }

    // Add operations to contact batch
    @Override
    public void applyData(ContactBatch batch) {
        data.addDeleteOperation(batch);
    }

    @Override
    public SaveResult saveData(ContactBatch contactBatch, Integer rawContactId) {

        collectValues( );
        data.addSaveOperation(contactBatch, rawContactId);
        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate(List validationErrors, boolean isNewRecord) {

        collectValues( );
        data.validate(validationErrors);
        return SaveResult.SUCCESS;
    }

    @Override
    public boolean hasChanges( ) {

        collectValues( );
        return data.hasChanges( );
    }

    @Override
    protected void detach( ) {

        container.removeView(rowLayout);
        // Other rows with the same id can share this container, so it is hidden only when the last
        // one is removed.
        if (container.findViewById(R.id.field_row) == null)
            container.setVisibility(View.GONE);
        super.detach( );
    }

    @Override
    public void deleteRecord(boolean isUserProfile) {

        // A row that was never stored has no id, so there is nothing to delete.
        if (data.getId( ) <= 0)
            return;

        SQLiteDatabase database = ContactsManager.getInstance( ).getDatabase( );
        database.delete(DataContract.getTableName( ), "_id = " + data.getId( ), null);
    }

    protected void collectValues( ) {

        // A visible label field means CUSTOM is chosen, so its text becomes the label; otherwise
        // the spinner's text is used.
        data.setLabel((valueField.getVisibility( ) == View.VISIBLE) ?
            valueField.getText( ).toString( ) : typeSpinner.getSelectedItem( ).toString( ));
        data.setSecondary(secondaryField.getText( ).toString( ));
    }

    @Override
    public void writeRecord(boolean isUserProfile, Integer rawContactId) {

        collectValues( );
        ContentValues values = data.toContentValues( );
        // When toContentValues returns null, any stored row is deleted instead of written.
        if (values == null) {
            deleteRecord(isUserProfile);
            return;
        }

        if (isUserProfile)
            values.put("is_user_profile", 1);
        SQLiteDatabase database = ContactsManager.getInstance( ).getDatabase( );

        // Existing rows are updated in place and keep their raw_contact_id.
        if (data.getId( ) > 0) {

            database.update(DataContract.getTableName( ), values,
                            "_id = " + data.getId( ), null);
            return;
        }

        // New profile rows use -1 as raw_contact_id; all other rows use the given id.
        values.put("raw_contact_id", isUserProfile ? Integer.valueOf(-1) : rawContactId);
        database.insert(DataContract.getTableName( ), null, values);
    }

    // Interface definition
    @Override
    public void onClick(View view) {
        switch (view.getId( )) {
            case R.id.remove_button:
                detach( );
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {

        ContactReader.SocialNetwork network =
            ContactReader.SocialNetwork.fromLabel(typeSpinner.getSelectedItem( ).toString( ));

        valueField.setVisibility(network.equals(ContactReader.SocialNetwork.CUSTOM) ?
                View.VISIBLE : View.GONE);
        // Only CUSTOM shows the label field and may prompt. Choosing any other type clears the
        // label text.
        if (network.equals(ContactReader.SocialNetwork.CUSTOM)) {
            // A disabled spinner marks the setup selection of a loaded custom label, so the
            // spinner is re-enabled instead of prompting.
            if (typeSpinner.isEnabled( )) {
                LabelInputDialog labelInputDialog = new LabelInputDialog( );
                labelInputDialog.configure(limitLengths, this);
                labelInputDialog.show(activity.getSupportFragmentManager( ), "");
            }
            else
                typeSpinner.setEnabled(true);
        }
        else
            valueField.setText("");
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
        // nothing
    }

    public void scrollToTop(final ScrollView scrollView) {

        // Deferred to the main looper so the row is laid out before scrolling to the container's
        // top and focusing the value field.
        new Handler(Looper.getMainLooper( )).post(new Runnable( ) {

            @Override
            public void run( ) {
                scrollView.smoothScrollTo(0, container.getTop( ));
                secondaryField.requestFocus( );
            }
        });
    }
}

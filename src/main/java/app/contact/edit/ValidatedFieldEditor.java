/*
 * Edits one email row, made of a type spinner, a custom-label field and an address field, bound to
 * an EmailData and placed in the given container. As with the typed-field editor, collectValues
 * copies the widgets into the data before validate, hasChanges, saveData and writeRecord delegate
 * to it. Storage is reached either through ContactBatch operations or by direct writes to the
 * DataContract table. A row can also be built read-only. Addresses with non-ASCII characters fail
 * validate and, when limitLengths is set, trigger a dialog as soon as the address field loses
 * focus.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.List;

import account.model.EmailData;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.LabelInputDialog;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.log.StringUtils;
import app.db.schema.DataContract;
import jp.ralnetro.android.smartphonebook.R;

public class ValidatedFieldEditor extends ContactEditorBase
    implements View.OnClickListener, AdapterView.OnItemSelectedListener,
               LabelInputDialog.OnLabelEnteredListener, View.OnFocusChangeListener {

    private LinearLayout container;
    /**
     * False builds a read-only row: spinner and address field disabled and unfocusable, and the
     * remove button hidden with no listener attached.
     */
    private boolean enabled;
    private boolean limitLengths;

    private LinearLayout rowLayout;
    private Spinner typeSpinner;
    private EditText valueField;
    private EditText secondaryField;
    private EmailData data;

    public ValidatedFieldEditor(BaseActivity baseActivity, boolean limitLengths, EmailData data,
                                LinearLayout addressLayout, boolean enabled) {
        super(baseActivity);
        this.activity = baseActivity;
        this.limitLengths = limitLengths;
        this.data = data;
        this.container = addressLayout;
        this.enabled = enabled;
        buildView( );
    }

    @Override
    public void onLabelEntered(String label) {
        valueField.setText(label);
    }

    private void buildView( ) {

        LayoutInflater layoutInflater =
            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.row_edit_validatedfield, null);

        rowLayout = (LinearLayout)view.findViewById(R.id.email_row);
        typeSpinner = (Spinner)view.findViewById(R.id.email_type_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_item, EmailData.getTypeLabels( ));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner.setPromptId(R.string.field_value_hint_email);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(this);
        valueField = (EditText)view.findViewById(R.id.email_label_edit);
        secondaryField = (EditText)view.findViewById(R.id.email_value_edit);
        // Losing focus on the address field runs the ASCII check in onFocusChange.
        secondaryField.setOnFocusChangeListener(this);

        ImageButton removeButton = (ImageButton)view.findViewById(R.id.email_remove_button);
        if (!enabled) {
            typeSpinner.setEnabled(false);
            secondaryField.setEnabled(false);
            typeSpinner.setFocusable(false);
            secondaryField.setFocusable(false);
            // INVISIBLE rather than GONE keeps the button's space in the row.
            removeButton.setVisibility(View.INVISIBLE);
        }
        else
            removeButton.setOnClickListener(this);

        if (limitLengths) {
            limitLength(valueField, 15);
            // Passes 15 for the custom label and 255 for the address to limitLength.
            limitLength(secondaryField, 255);
        }

        // Uses the enum ordinal as the spinner position, so getTypeLabels must list EmailType
        // labels in declaration order.
        typeSpinner.setSelection(data.getType( ).ordinal( ));
        if (EmailData.EmailType.CUSTOM.equals(data.getType( ))) {
            valueField.setText(data.getCustomLabel( ));
            // A disabled spinner makes the setup onItemSelected skip the label dialog, and
            // re-enable it on editable rows, which keeps the loaded custom label.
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

        String address = secondaryField.getText( ).toString( );
        // A non-ASCII address returns STR_FORMAT_ERROR before collectValues runs, so the data is
        // not updated and nothing is appended to validationErrors. For example, an address
        // containing "é" stops here.
        if (!StringUtils.isAsciiOnly(address))
            return SaveResult.STR_FORMAT_ERROR;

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
        if (container.findViewById(R.id.email_row) == null)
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
            case R.id.email_remove_button:
                detach( );
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean focused) {

        // Acts only when focus leaves a field and limitLengths is set; every other case returns at
        // once.
        if (focused || !limitLengths)
            return;

        switch (view.getId( )) {

            // Warn right away about an address that fails validation
            case R.id.email_value_edit:
                String address = secondaryField.getText( ).toString( );
                // An empty address is skipped; only a non-empty address with a non-ASCII character
                // shows the dialog.
                if (StringUtils.isNotEmpty(address) && !StringUtils.isAsciiOnly(address)) {

                    final ConfirmDialogFragment promptDialog = new ConfirmDialogFragment( );
                    promptDialog.setOkOnlyArgs(activity.getString(R.string.email_error_title),
                                               activity.getString(R.string.bad_email_addr_msg),
                                               null);

                    promptDialog.show(activity.getSupportFragmentManager( ), "");
                    // Posted so the focus request runs after the current focus change finishes,
                    // which puts focus back on the address field.
                    new Handler(Looper.getMainLooper( )).post(new Runnable( ) {
                        @Override
                        public void run( ) {
                            secondaryField.requestFocus( );
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {

        EmailData.EmailType emailType =
            EmailData.EmailType.fromLabel(typeSpinner.getSelectedItem( ).toString( ));

        // The label field is shown only for CUSTOM, and choosing any other type clears its text.
        valueField.setVisibility(emailType.equals(EmailData.EmailType.CUSTOM) ?
                View.VISIBLE : View.GONE);
        if (emailType.equals(EmailData.EmailType.CUSTOM)) {
            // On read-only rows enabled is false, so the spinner is never re-enabled and stays
            // unable to open the label dialog.
            if (typeSpinner.isEnabled( )) {
                LabelInputDialog labelInputDialog = new LabelInputDialog( );
                labelInputDialog.configure(limitLengths, this);
                labelInputDialog.show(activity.getSupportFragmentManager( ), "");
            }
            else if (enabled)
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
        // top and focusing the address field.
        new Handler(Looper.getMainLooper( )).post(new Runnable( ) {

            @Override
            public void run( ) {
                scrollView.smoothScrollTo(0, container.getTop( ));
                secondaryField.requestFocus( );
            }
        });
    }
}

/*
 * Edits one labelled value: a type chosen from a spinner, an optional custom label and a value
 * field, inflated as a row into a container the caller supplies. When the custom type is selected,
 * the spinner's selection callback shows the custom-label field and opens a label input dialog,
 * and onLabelEntered writes the entered text back. updateModel copies the label and value into the
 * DataReader model before every save, validation, emptiness check and database write, and
 * writeRecord updates, inserts or deletes the row according to the model's id and contents. The
 * remove button detaches the row and hides the container once no row with the type-row id remains.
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

import account.model.DataReader;
import account.model.DataReader.LabelType;
import app.contacts2.LabelInputDialog;
import app.contacts2.LabelInputDialog.OnLabelEnteredListener;
import app.db.schema.DataContract;
import app.data.ContactsManager;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.log.ContactBatch;
import app.log.StringUtils;
import jp.ralnetro.android.smartphonebook.R;

public class LabeledFieldEditor  extends ContactEditorBase implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnLabelEnteredListener {
    private DataReader dataModel;
    private LinearLayout container;
    private LinearLayout typeRow;
    private Spinner typeSpinner;
    private EditText customLabelField;
    private EditText valueField;
    private boolean restricted;
    /**
     * When false, the spinner and value field are disabled and unfocusable and the remove button
     * is hidden.
     */
    private boolean editable;
    /**
     * When true, validate adds an empty projection if the model appends nothing, and isEmpty
     * always reports true.
     */
    private boolean alwaysValid;

    public LabeledFieldEditor(BaseActivity activity, boolean restricted, DataReader dataModel, LinearLayout container, boolean editable, boolean alwaysValid) {
        super(activity);
        this.activity = activity;
        this.restricted = restricted;
        this.dataModel = dataModel;
        this.container = container;
        this.editable = editable;
        this.alwaysValid = alwaysValid;
        populateView();
    }

    private void populateView() {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customLabelView = inflater.inflate(R.layout.templ_label_edit, null);

        this.typeRow = (LinearLayout) customLabelView.findViewById(R.id.templ_label_edit_type_row);
        this.typeSpinner = (Spinner) customLabelView.findViewById(R.id.templ_label_edit_type_spinner);
        // The spinner position is later set from the LabelType ordinal, so this list has to follow
        // enum order.
        ArrayAdapter<String> labels = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, DataReader.getTypeLabels());
        labels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.typeSpinner.setPromptId(R.string.label_type_prompt);
        this.typeSpinner.setAdapter(labels);
        this.typeSpinner.setOnItemSelectedListener(this);

        this.customLabelField = (EditText) customLabelView.findViewById(R.id.templ_label_edit_type_label);
        this.valueField = (EditText) customLabelView.findViewById(R.id.templ_label_edit_value);

        View remove = (ImageButton) customLabelView.findViewById(R.id.templ_label_edit_remove);
        if (!this.editable) {
            this.typeSpinner.setEnabled(false);
            this.valueField.setEnabled(false);
            this.typeSpinner.setFocusable(false);
            this.valueField.setFocusable(false);
            remove.setVisibility(View.INVISIBLE);
        } else {
            remove.setOnClickListener(this);
        }

        if (this.restricted) {
            // Restricted mode caps the custom label at 15 characters and the value at 60.
            limitLength(this.customLabelField, 15);
            limitLength(this.valueField, 60);
        }

        // The position is the type's ordinal; for example, ordinal 2 selects the third label.
        this.typeSpinner.setSelection(this.dataModel.getType().ordinal());
        if (LabelType.CUSTOM.equals(this.dataModel.getType())) {
            this.customLabelField.setText(this.dataModel.getLabel());
            // The spinner is disabled so that the selection callback triggered by setSelection
            // does not open the label dialog for a stored custom label. onItemSelected re-enables
            // it instead when the editor is editable.
            this.typeSpinner.setEnabled(false);
        }
        // Punctuation is stripped before display, and because updateModel reads the field back, a
        // save stores the stripped text.
        this.valueField.setText(StringUtils.stripPunctuation(this.dataModel.getValue()));
        this.container.setVisibility(View.VISIBLE);
        this.container.addView(customLabelView);
    }

    public void scrollToValue(final ScrollView scrollView) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted to a later main-thread message; it scrolls to the container's top and
                // then focuses the value field.
                scrollView.smoothScrollTo(0, LabeledFieldEditor.this.container.getTop());
                LabeledFieldEditor.this.valueField.requestFocus();
            }
        });
    }

    @Override
    public void onLabelEntered(String label) {
        // Only the view is updated; the model picks up the label at the next updateModel.
        this.customLabelField.setText(label);
    }

    @Override
    public void applyData(ContactBatch contactBatch) {
        this.dataModel.addDeleteOperation(contactBatch);
    }

    @Override
    public SaveResult saveData(ContactBatch contactOperationBatch, Integer rawContactId) {
        this.updateModel();
        this.dataModel.addSaveOperation(contactOperationBatch, rawContactId);
        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate(List structuredNameComponents, boolean doSplit) {
        this.updateModel();
        // appendTo returning false, combined with alwaysValid, makes this add DataReader's empty
        // projection in its place.
        if (!this.dataModel.appendTo(structuredNameComponents) && this.alwaysValid) {
            DataReader.addEmptyProjection(structuredNameComponents);
        }
        return SaveResult.SUCCESS;
    }

    @Override
    public boolean isEmpty() {
        this.updateModel();
        // The model is still synced first, but an always-valid editor reports empty whatever its
        // content.
        if (this.alwaysValid) {
            return true;
        }
        return this.dataModel.isEmpty();
    }

    @Override
    protected void detach() {
        // After removal, findViewById searches the container for any view still carrying the
        // type-row id; finding none hides the container.
        this.container.removeView(this.typeRow);
        if (this.container.findViewById(R.id.templ_label_edit_type_row) == null) {
            // No rows left in the container
            this.container.setVisibility(View.GONE);
        }
        super.detach();
    }

    @Override
    public void deleteRecord(boolean isUserProfile) {
        // An id of zero or less means the row was never stored, so there is nothing to delete.
        if (this.dataModel.getId() <= 0) {
            return;
        }

        ContactsManager manager = ContactsManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String table = DataContract.getTableName();
        db.delete(table, "_id = " + this.dataModel.getId(), null);
    }


    protected void updateModel() {
        // The label comes from the custom field when it is showing and from the spinner's display
        // text otherwise.
        String label = this.customLabelField.getVisibility() == View.VISIBLE?
                this.customLabelField.getText().toString() : this.typeSpinner.getSelectedItem().toString();
        this.dataModel.setLabel(label);
        this.dataModel.setValue(this.valueField.getText().toString());
    }

    @Override
    public void writeRecord(boolean isUserProfile, Integer rawContactId) {
        this.updateModel();
        // A null result means the model has nothing to store, so the stored row, if any, is
        // deleted instead.
        ContentValues cv = this.dataModel.toContentValues();
        if (cv == null) {
            this.deleteRecord(isUserProfile);
            return;
        }

        if (isUserProfile) {
            cv.put("is_user_profile", 1);
            // Only profile records get this column, set to 1 or 0 from the model's primary flag.
            cv.put("data14", this.dataModel.isPrimary()? 1 : 0);
        }

        ContactsManager manager = ContactsManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String table = DataContract.getTableName();
        // Existing rows are updated by id; new ones are inserted with raw_contact_id set to -1 for
        // a profile or to the given id otherwise.
        if (this.dataModel.getId() > 0) {
            db.update(table, cv, "_id = " + this.dataModel.getId(), null);
        } else {
            // No stored row yet, insert a new one
            cv.put("raw_contact_id", isUserProfile? Integer.valueOf(-1) : rawContactId);
            db.insert(table, null, cv);
        }
    }

    @Override
    public void onClick(View viewView) {
        int id = viewView.getId();
        switch (id) {
            // The remove button detaches this editor's row.
            case R.id.templ_label_edit_remove:
                this.detach();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected label text is mapped back to a LabelType, and only CUSTOM shows the label
        // field.
        LabelType mappedLabel = LabelType.fromLabel(this.typeSpinner.getSelectedItem().toString());
        this.customLabelField.setVisibility(mappedLabel.equals(LabelType.CUSTOM)? View.VISIBLE : View.GONE);
        if (mappedLabel.equals(LabelType.CUSTOM)) {
            // A spinner disabled by populateView for a stored custom label skips the dialog on its
            // first callback and is re-enabled to match editable; later custom selections open the
            // dialog.
            if (this.typeSpinner.isEnabled()) {
                LabelInputDialog dialog = new LabelInputDialog();
                dialog.configure(this.restricted, this);
                dialog.show(this.activity.getSupportFragmentManager(), "");
            } else {
                // Permit activation
                this.typeSpinner.setEnabled(this.editable);
            }

        } else {
            // The hidden custom text is emptied so that choosing custom again starts blank until
            // the dialog fills it.
            this.customLabelField.setText("");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

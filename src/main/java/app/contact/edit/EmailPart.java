/*
 * Edits one email entry of a contact. The constructor inflates a form with a type spinner, a
 * custom-label field and a value field, fills it from the UrlEntry model, and appends it to a
 * shared container. Form contents reach the model only through saveFields, which hasChanges,
 * validate, saveData and writeRecord each call first, so the model is current before it is queued
 * into a ContactBatch or written straight to the SQLite data table. Picking the custom type opens
 * a label dialog whose answer fills the label field. The remove button detaches the form and hides
 * the container once no email form remains in it.
 */
package app.contact.edit;

import account.model.UrlEntry;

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

import app.contacts2.LabelInputDialog;
import app.data.ContactsManager;
import app.db.schema.DataContract;
import app.log.ContactBatch;
import jp.ralnetro.android.smartphonebook.R;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;

import java.util.List;

public class EmailPart extends ContactEditorBase
    implements View.OnClickListener, AdapterView.OnItemSelectedListener,
    LabelInputDialog.OnLabelEnteredListener {

  private Spinner typeSpinner;
  /**
   * Holds the custom label; it is visible only while the spinner shows CUSTOM, and saveFields
   * reads it only then.
   */
  private EditText valueField;
  /**
   * Holds the entry's value, which saveFields copies into the model.
   */
  private EditText extraField;
  private UrlEntry data;
  private LinearLayout container;
  private LinearLayout formView;
  /**
   * When true, both text fields get character caps and the label dialog is configured with the
   * same flag.
   */
  private boolean limitLength;

  public EmailPart(BaseActivity activity, boolean limitLength,
      UrlEntry data, LinearLayout container) {
    super(activity);
    this.activity = activity;
    this.limitLength = limitLength;
    this.data = data;
    this.container = container;
    buildView();
  }

  private void buildView() {
    LayoutInflater inflater = (LayoutInflater) activity.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View formContainer = inflater.inflate(R.layout.cntcts_edit_part_email, null);
    formView = (LinearLayout) formContainer.findViewById(R.id.email_form);
    typeSpinner = (Spinner) formContainer.findViewById(R.id.email_type_spinner);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
        android.R.layout.simple_spinner_item, UrlEntry.getTypeLabels());
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setPromptId(R.string.prompt_email_type);
    typeSpinner.setAdapter(adapter);
    typeSpinner.setOnItemSelectedListener(this);
    valueField = (EditText) formContainer.findViewById(R.id.email_value);
    extraField = (EditText) formContainer.findViewById(R.id.email_extra_value);
    formContainer.findViewById(R.id.email_remove_button).setOnClickListener(this);

    // If limitLength is true, limit the number of characters.
    if (limitLength) {
      // Caps the custom label at 15 characters and the value at 255.
      limitLength(valueField, 15);
      limitLength(extraField, 255);
    }

    // Selecting by enum ordinal requires getTypeLabels to list labels in the same order as
    // UrlEntry.UrlType.
    typeSpinner.setSelection(data.getType().ordinal());
    if (UrlEntry.UrlType.CUSTOM.equals(data.getType())) {
      valueField.setText(data.getCustomLabel());
      // The first selection callback for a stored CUSTOM entry then finds the spinner disabled and
      // only re-enables it, instead of opening the label dialog and replacing the stored label.
      typeSpinner.setEnabled(false);
    }
    extraField.setText(data.getValue());

    container.setVisibility(View.VISIBLE);
    container.addView(formContainer);
  }

  @Override
  public void onLabelEntered(String label) {
    valueField.setText(label);
  }

  @Override
  public void applyData(ContactBatch batch) {
    // Queues removal of this entry into the batch; the form is not read.
    this.data.addDeleteOperation(batch);
  }

  @Override
  public SaveResult saveData(ContactBatch batch, Integer rawId) {
    saveFields();
    this.data.addSaveOperation(batch, rawId);
    return SaveResult.SUCCESS;
  }

  @Override
  public SaveResult validate(List output, boolean allFields) {
    saveFields();
    // The model appends any problems to output; the method returns SUCCESS whatever it finds.
    this.data.validate(output);
    return SaveResult.SUCCESS;
  }

  @Override
  public boolean hasChanges() {
    saveFields();
    return this.data.hasChanges();
  }

  /**
   * Called to detach this part from its parent view.
   */
  @Override
  protected void detach() {

    // Remove our form from the container
    container.removeView(formView);

    // If there are no forms in the container, hide it.
    if (container.findViewById(R.id.email_form) == null) {
      // findViewById searches the container's whole subtree, so null means no email form is left
      // under it.
      container.setVisibility(View.GONE);
    }

    // Proceed to detach as normal.
    super.detach();
  }

  @Override
  public void deleteRecord(boolean updateCloudId) {
    // An id of zero or below means no stored row exists yet, so there is nothing to delete.
    if (data.getId() <= 0) {
      return;
    }

    String table = DataContract.getTableName();
    SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
    db.delete(table, "_id = " + data.getId(),
        null);
  }

  @Override
  protected void saveFields() {
    // A visible label field means CUSTOM is chosen and its text becomes the label; otherwise the
    // spinner's display text is stored as the label.
    data.setLabel(valueField.getVisibility() == View.VISIBLE ?
        valueField.getText().toString() : typeSpinner.getSelectedItem().toString());
    data.setValue(extraField.getText().toString());
  }

  @Override
  public void writeRecord(boolean updateCloudId, Integer rawId) {
    saveFields();
    ContentValues values = data.toContentValues();
    // A null ContentValues from the model is treated as an emptied entry, so any existing row is
    // deleted instead of written.
    if (values == null) {
      deleteRecord(updateCloudId);
    } else {
      if (updateCloudId) {
        // Profile writes are flagged here and, on insert below, use -1 in place of rawId.
        values.put("is_user_profile", 1);
      }
      String table = DataContract.getTableName();
      SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
      // A positive id updates the existing row; any other id inserts a new one.
      if (data.getId() > 0) {
        db.update(table, values,
            "_id = " + data.getId(), null);
      } else {
        // Insert the record; profile records use -1 as raw contact id
        values.put("raw_contact_id", updateCloudId ?
            Integer.valueOf(-1) : rawId);
        db.insert(table, null, values);
      }
    }
  }

  /**
   * Handle the click event for the "remove email" button.
   * The part will detach itself after that.
   */
  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.email_remove_button) {
      detach();
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    String text = typeSpinner.getSelectedItem().toString();
    UrlEntry.UrlType type = UrlEntry.UrlType.fromLabel(text);

    // Only CUSTOM shows the label field; other types also clear its text below, so a stale custom
    // label cannot linger.
    valueField.setVisibility(type.equals(UrlEntry.UrlType.CUSTOM) ? View.VISIBLE : View.GONE);
    if (type.equals(UrlEntry.UrlType.CUSTOM)) {
      // An enabled spinner means the user chose CUSTOM, so the dialog asks for a label and answers
      // through onLabelEntered; a disabled one marks the load-time selection from buildView, which
      // only needs re-enabling.
      if (typeSpinner.isEnabled()) {
        LabelInputDialog dialog = new LabelInputDialog();
        dialog.configure(limitLength, this);
        dialog.show(activity.getSupportFragmentManager(), "");
      } else {
        typeSpinner.setEnabled(true);
      }
    } else {
      valueField.setText("");
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing
  }

  /**
   * Scrolls the provided ScrollView so that this part is visible.
   */
  public void scrollToField(ScrollView parent) {
    final ScrollView scrollPane = parent;
    // Posted to the main looper, so the scroll and focus run on the UI thread after the current
    // work returns; the target is the top of the shared container, not of this form.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        scrollPane.smoothScrollTo(0, container.getTop());
        extraField.requestFocus();
      }
    });
  }
}

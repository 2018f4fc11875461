/*
 * Builds the editor for a contact's extended profile: a selectable flag button, two spinner rows
 * and three free-text rows, inflated from templates into two containers the caller supplies. Row
 * visibility is the shared state that ties everything together. The constructor shows only rows
 * that hold stored values, the show methods reveal a row and scroll to it, and the clear methods
 * blank a row, reset its model field and hide it, collapsing the container once none of its rows
 * is visible. updateModel copies only visible rows back into the model, so saving, validation, the
 * emptiness check and record writes all call it first. writeRecord then updates, inserts or
 * deletes the database row depending on the model's id and contents.
 */
package app.contact.edit;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.List;

import account.model.ExtendedProfileRow;
import account.model.ExtendedProfileRow.BloodType;
import account.model.ExtendedProfileRow.StarSign;
import app.contacts2.ConfirmDialogFragment;
import app.db.schema.DataContract;
import app.data.ContactsManager;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.log.ContactBatch;
import app.log.StringUtils;
import jp.ralnetro.android.smartphonebook.R;

/**
 * Every later view lookup searches the two containers, so the templates must already be added to
 * them; the constructor ensures this by running populateViews before any other method can be
 * called.
 */
public class ContactFieldsEditor extends ContactEditorBase implements View.OnClickListener {
    private ExtendedProfileRow dataModel;
    private ImageButton toggleButton;
    private LinearLayout spinnerContainer;
    private LinearLayout editContainer;
    /**
     * When true, the flag button is disabled and each of the three text fields is capped at 250
     * characters.
     */
    private boolean restricted;

    public ContactFieldsEditor(BaseActivity activity, boolean restricted, ExtendedProfileRow dataModel, ImageButton toggleButton, LinearLayout spinnerContainer, LinearLayout editContainer) {
        super(activity);
        // The field is also assigned here because populateViews reads it at once, to get the
        // inflater and to build the spinner adapters.
        this.activity = activity;
        this.restricted = restricted;
        this.dataModel = dataModel;
        this.toggleButton = toggleButton;
        this.spinnerContainer = spinnerContainer;
        this.editContainer = editContainer;
        // This must run last because it reads every field assigned above.
        populateViews();
    }

    private void populateViews() {
        // The flag button is optional; when it is null no flag UI is wired up, and updateModel
        // leaves the model's flag as loaded.
        if (this.toggleButton != null) {
            // A restricted editor disables the button and never registers a listener, so
            // confirmToggle cannot be reached from this button.
            if (this.restricted) {
                this.toggleButton.setEnabled(false);
            } else {
                this.toggleButton.setSelected(this.dataModel.getFlag());
                this.toggleButton.setOnClickListener(this);
            }
        }

        // Both templates are inflated with a null parent, so they belong to no container until the
        // addView calls at the end.
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View spinnerView = inflater.inflate(R.layout.templ_extended_fields_spinner, null);
        Spinner bloodTypeSpinner = (Spinner) spinnerView.findViewById(R.id.templ_extended_fields_spinner_blood_type_spinner);
        // The spinner's positions follow the order of the list returned here, and the selection
        // code below maps enum values onto those positions.
        ArrayAdapter<String> descriptions = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, ExtendedProfileRow.listBloodTypes());
        descriptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bloodTypeSpinner.setPromptId(R.string.blood_type_prompt);
        bloodTypeSpinner.setAdapter(descriptions);

        spinnerView.findViewById(R.id.templ_extended_fields_spinner_blood_type_clear_button).setOnClickListener(this);

        Spinner starSignSpinner = (Spinner) spinnerView.findViewById(R.id.templ_extended_fields_spinner_star_sign_spinner);
        descriptions = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, ExtendedProfileRow.listStarSigns());
        descriptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        starSignSpinner.setPromptId(R.string.star_sign_prompt);
        starSignSpinner.setAdapter(descriptions);

        spinnerView.findViewById(R.id.templ_extended_fields_spinner_star_sign_clear_button).setOnClickListener(this);

        BloodType bloodType = this.dataModel.getBloodType();
        StarSign starSign = this.dataModel.getStarSign();
        // The container is made visible only if at least one value is set; when neither is set,
        // the container and both rows keep the visibility the layouts give them.
        if (!bloodType.equals(BloodType.UNSET) || !starSign.equals(StarSign.UNSET)) {
            this.spinnerContainer.setVisibility(View.VISIBLE);
            if (!bloodType.equals(BloodType.UNSET)) {
                spinnerView.findViewById(R.id.templ_extended_fields_spinner_blood_type).setVisibility(View.VISIBLE);
                // The spinner position is the enum ordinal minus one, so this depends on the list
                // leaving out UNSET and following enum order; for example, the constant with
                // ordinal 3 selects list item 2.
                bloodTypeSpinner.setSelection(bloodType.ordinal() - 1);
            }
            if (!starSign.equals(StarSign.UNSET)) {
                spinnerView.findViewById(R.id.templ_extended_fields_spinner_star_sign).setVisibility(View.VISIBLE);
                starSignSpinner.setSelection(starSign.ordinal() - 1);
            }
        }

        // The view is added even when every row is hidden, so the clear, show and update methods
        // can always find their rows by id.
        this.spinnerContainer.addView(spinnerView);

        View editView = inflater.inflate(R.layout.templ_extended_fields_edit, null);

        EditText workAssignEdit = (EditText) editView.findViewById(R.id.templ_extended_fields_edit_work_assign_edit);
        editView.findViewById(R.id.templ_extended_fields_edit_work_assign_clear_button).setOnClickListener(this);
        EditText workSkillEdit = (EditText) editView.findViewById(R.id.templ_extended_fields_edit_work_skill_edit);
        editView.findViewById(R.id.templ_extended_fields_edit_work_skill_clear_button).setOnClickListener(this);
        EditText workHistoryEdit = (EditText) editView.findViewById(R.id.templ_extended_fields_edit_work_history_edit);
        editView.findViewById(R.id.templ_extended_fields_edit_work_history_clear_button).setOnClickListener(this);

        // limitLength comes from the base class; restricted mode caps all three fields at 250
        // characters.
        if (this.restricted) {
            limitLength(workAssignEdit, 250);
            limitLength(workSkillEdit, 250);
            limitLength(workHistoryEdit, 250);
        }

        String workAssign = this.dataModel.getWorkAssign();
        String workSkill = this.dataModel.getWorkSkill();
        String workHistory = this.dataModel.getWorkHistory();

        // Same rule as the spinners: the container appears only when at least one stored text is
        // non-empty, and each row appears only for its own non-empty value.
        if (StringUtils.isNotEmpty(workAssign) || StringUtils.isNotEmpty(workSkill) || StringUtils.isNotEmpty(workHistory)) {
            this.editContainer.setVisibility(View.VISIBLE);
            if (StringUtils.isNotEmpty(workAssign)) {
                editView.findViewById(R.id.templ_extended_fields_edit_work_assign).setVisibility(View.VISIBLE);
                workAssignEdit.setText(workAssign);
            }
            if (StringUtils.isNotEmpty(workSkill)) {
                editView.findViewById(R.id.templ_extended_fields_edit_work_skill).setVisibility(View.VISIBLE);
                workSkillEdit.setText(workSkill);
            }
            if (StringUtils.isNotEmpty(workHistory)) {
                editView.findViewById(R.id.templ_extended_fields_edit_work_history).setVisibility(View.VISIBLE);
                workHistoryEdit.setText(workHistory);
            }
        }

        // Always added, hidden or not, so later lookups in editContainer find every row.
        this.editContainer.addView(editView);
    }

    /**
     * The scroll and focus are posted to the main looper, so they run in a later message after the
     * caller has changed visibility, and target.getTop() is read then rather than immediately. The
     * scroll goes to the top of the whole container, not to the row.
     */
    private void scrollToAndFocus(final ScrollView scrollView, final View target, final View focusView) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, target.getTop());
                focusView.requestFocus();
            }
        });
    }

    /**
     * Works like scrollToAndFocus but requests no focus; only the spinner rows use it.
     */
    private void scrollToOnly(final ScrollView scrollView, final View target, final View focusView) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, target.getTop());
            }
        });
    }

    /**
     * The wording is chosen from the button's current state: a selected button gets the remove
     * texts and an unselected one the add texts. The model is not touched here; the new state
     * reaches it only at the next updateModel.
     */
    private void confirmToggle() {
        final boolean selected = this.toggleButton.isSelected();
        String title = this.activity.getString(selected? R.string.star_contact_remove_confirm_title : R.string.star_contact_add_confirm_title);
        String message = this.activity.getString(selected? R.string.star_contact_remove_confirm_message : R.string.star_contact_add_confirm_message);
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener() {
            @Override
            public void onPositiveClick() {
                // Flips the state captured when the dialog was built; cancelling leaves the button
                // unchanged.
                ContactFieldsEditor.this.toggleButton.setSelected(!selected);
            }

            @Override
            public void onNegativeClick() {
            }
        });
        confirmDialog.show(this.activity.getSupportFragmentManager(), "");
    }

    /**
     * This acts only when both the container and the row are visible, so a second click does
     * nothing. It resets the spinner to position 0, sets the model's value to an empty string and
     * hides the row. Because updateModel skips hidden rows, that empty value stays in the model
     * and is what a later save writes.
     */
    private void clearFirstSpinnerRow() {
        View row1 = (LinearLayout) spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_blood_type);
        if (spinnerContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            Spinner bloodTypeSpinner = (Spinner) row1.findViewById(R.id.templ_extended_fields_spinner_blood_type_spinner);
            bloodTypeSpinner.setSelection(0);
            this.dataModel.setBloodType("");
            row1.setVisibility(View.GONE);
            // Collapses the container if the star-sign row is hidden too.
            this.hideSpinnerContainerIfEmpty();
        }
    }

    private void hideSpinnerContainerIfEmpty() {
        View row1 = (LinearLayout) spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_blood_type);
            View row2 = (LinearLayout) spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_star_sign);
            // Hides the container only when both spinner rows are not VISIBLE; a row that is
            // INVISIBLE counts as hidden as well.
            if (row1.getVisibility() != View.VISIBLE && row2.getVisibility() != View.VISIBLE) {
                spinnerContainer.setVisibility(View.GONE);
        }
    }

    private void hideEditContainerIfEmpty() {
        View row1 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_assign);
        View row2 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_skill);
        View row3 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_history);
        // The edit container collapses only after all three text rows are hidden.
        if (row1.getVisibility() != View.VISIBLE && row2.getVisibility() != View.VISIBLE && row3.getVisibility() != View.VISIBLE) {
            this.editContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the assignment text in both the view and the model, then hides the row. As with the
     * spinner rows, the empty string in the model survives later updateModel calls because the row
     * is hidden.
     */
    private void clearFirstEditRow() {
        View row1 = (LinearLayout) editContainer.findViewById(R.id.templ_extended_fields_edit_work_assign);
        if (editContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            EditText workAssignEdit = (EditText) editContainer.findViewById(R.id.templ_extended_fields_edit_work_assign_edit);
            workAssignEdit.setText("");
            this.dataModel.setWorkAssign("");
            row1.setVisibility(View.GONE);
            this.hideEditContainerIfEmpty();
        }
    }

    /**
     * Follows the same pattern as clearFirstEditRow, applied to the history row and its model
     * field.
     */
    private void clearThirdEditRow() {
        View row1 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_history);
        if (editContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            EditText workHistoryEdit = (EditText) editContainer.findViewById(R.id.templ_extended_fields_edit_work_history_edit);
            workHistoryEdit.setText("");
            this.dataModel.setWorkHistory("");
            row1.setVisibility(View.GONE);
            this.hideEditContainerIfEmpty();
        }
    }


    /**
     * Follows the same pattern as clearFirstEditRow, applied to the skill row and its model field.
     */
    private void clearSecondEditRow() {
        View row1 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_skill);
        if (editContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            EditText workSkillEdit = (EditText) editContainer.findViewById(R.id.templ_extended_fields_edit_work_skill_edit);
            workSkillEdit.setText("");
            this.dataModel.setWorkSkill("");
            row1.setVisibility(View.GONE);
            this.hideEditContainerIfEmpty();
        }
    }

    /**
     * Follows the same pattern as clearFirstSpinnerRow: the star-sign spinner goes back to
     * position 0 and the model gets an empty string.
     */
    private void clearSecondSpinnerRow() {
        View row1 = (LinearLayout) spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_star_sign);
        if (this.spinnerContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            Spinner starSignSpinner = (Spinner) row1.findViewById(R.id.templ_extended_fields_spinner_star_sign_spinner);
            starSignSpinner.setSelection(0);
            this.dataModel.setStarSign("");
            row1.setVisibility(View.GONE);
            this.hideSpinnerContainerIfEmpty();
        }
    }

    /**
     * Returns false when the row is already showing, so the caller can tell that nothing changed.
     * Otherwise it shows the container and the row and scrolls to the container. The spinner keeps
     * whatever position it had, which after a clear is 0.
     */
    public boolean showFirstSpinnerRow(final ScrollView scrollView) {
        View row1 = (LinearLayout) spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_blood_type);
        if (spinnerContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            return false;
        }
        spinnerContainer.setVisibility(View.VISIBLE);
        row1.setVisibility(View.VISIBLE);
        scrollToOnly(scrollView, spinnerContainer, spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_blood_type_spinner));
        return true;
    }

    /**
     * Reveals the assignment row, then scrolls to it and moves focus into its text field; it
     * returns false without doing anything if the row is already visible.
     */
    public boolean showFirstEditRow(final ScrollView scrollView) {
        View row1 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_assign);
        if (editContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            return false;
        }
        editContainer.setVisibility(View.VISIBLE);
        row1.setVisibility(View.VISIBLE);
        scrollToAndFocus(scrollView, editContainer, editContainer.findViewById(R.id.templ_extended_fields_edit_work_assign_edit));
        return true;
    }

    /**
     * Follows the same pattern as showFirstEditRow, applied to the history row.
     */
    public boolean showThirdEditRow(final ScrollView scrollView) {
        View row1 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_history);
        if (editContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            return false;
        }
        editContainer.setVisibility(View.VISIBLE);
        row1.setVisibility(View.VISIBLE);
        scrollToAndFocus(scrollView, editContainer, editContainer.findViewById(R.id.templ_extended_fields_edit_work_history_edit));
        return true;
    }

    /**
     * Follows the same pattern as showFirstEditRow, applied to the skill row.
     */
    public boolean showSecondEditRow(final ScrollView scrollView) {
        View row1 = (LinearLayout) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_skill);
        if (editContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            return false;
        }
        editContainer.setVisibility(View.VISIBLE);
        row1.setVisibility(View.VISIBLE);
        scrollToAndFocus(scrollView, editContainer, editContainer.findViewById(R.id.templ_extended_fields_edit_work_skill_edit));
        return true;
    }

    /**
     * Follows the same pattern as showFirstSpinnerRow, applied to the star-sign row; it scrolls
     * without focusing.
     */
    public boolean showSecondSpinnerRow(final ScrollView scrollView) {
        View row1 = (LinearLayout) spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_star_sign);
        if (spinnerContainer.getVisibility() == View.VISIBLE && row1.getVisibility() == View.VISIBLE) {
            return false;
        }
        spinnerContainer.setVisibility(View.VISIBLE);
        row1.setVisibility(View.VISIBLE);
        scrollToOnly(scrollView, spinnerContainer, spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_star_sign_spinner));
        return true;
    }

    /**
     * Only adds the model's delete operation to the batch; it does not call updateModel first.
     */
    @Override
    public void applyData(ContactBatch contactBatch) {
        this.dataModel.addDeleteOperation(contactBatch);
    }

    /**
     * Brings the model up to date from the visible views before it adds its operations, and always
     * reports SUCCESS.
     */
    @Override
    public SaveResult saveData(ContactBatch contactOperationBatch, Integer rawContactId) {
        this.updateModel();
        this.dataModel.addOperations(contactOperationBatch, rawContactId);
        return SaveResult.SUCCESS;
    }

    /**
     * Adds the model's pairs to the caller's list and never fails.
     */
    @Override
    public SaveResult validate(List structuredNameComponents, boolean doSplit) {
        this.updateModel();
        this.dataModel.appendPairs(structuredNameComponents);
        return SaveResult.SUCCESS;
    }

    /**
     * Emptiness is judged on the model after syncing, so text typed but not yet saved counts.
     */
    @Override
    public boolean isEmpty() {
        this.updateModel();
        return !this.dataModel.hasValues();
    }

    /**
     * An id of zero or less means the row was never stored, so there is nothing to delete.
     */
    @Override
    public void deleteRecord(boolean isUserProfile) {
        if (this.dataModel.getId() <= 0) {
            return;
        }

        ContactsManager manager = ContactsManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String table = DataContract.getTableName();
        db.delete(table, "_id = " + this.dataModel.getId(), null);
    }


    /**
     * Only visible rows are copied into the model; a hidden row keeps its previous model value,
     * which is either the value loaded at construction or the empty string set by a clear method.
     * For example, a cleared skill row stays hidden, so the model keeps "" for it.
     */
    protected void updateModel() {
        LinearLayout row1 = (LinearLayout) this.spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_blood_type);
        LinearLayout row2 = (LinearLayout) this.spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_star_sign);
        Spinner bloodTypeSpinner = (Spinner) this.spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_blood_type_spinner);
        Spinner starSignSpinner = (Spinner) this.spinnerContainer.findViewById(R.id.templ_extended_fields_spinner_star_sign_spinner);

        EditText workAssignEdit = (EditText) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_assign_edit);
        EditText workSkillEdit = (EditText) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_skill_edit);
        EditText workHistoryEdit = (EditText) this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_history_edit);

        if (this.toggleButton != null) {
            // The flag follows the button's selected state, which confirmToggle flips.
            this.dataModel.setFlag(this.toggleButton.isSelected());
        }

        if (row1.getVisibility() == View.VISIBLE) {
            // The spinner's display string is handed to the model's setter, which accepts a
            // String.
            this.dataModel.setBloodType(bloodTypeSpinner.getSelectedItem().toString());
        }
        if (row2.getVisibility() == View.VISIBLE) {
            this.dataModel.setStarSign(starSignSpinner.getSelectedItem().toString());
        }

        // These three checks look up the row containers by id, not the EditTexts, because
        // visibility is set on the rows.
        if (this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_assign).getVisibility() == View.VISIBLE) {
            this.dataModel.setWorkAssign(workAssignEdit.getText().toString());
        }
        if (this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_skill).getVisibility() == View.VISIBLE) {
            this.dataModel.setWorkSkill(workSkillEdit.getText().toString());
        }
        if (this.editContainer.findViewById(R.id.templ_extended_fields_edit_work_history).getVisibility() == View.VISIBLE) {
            this.dataModel.setWorkHistory(workHistoryEdit.getText().toString());
        }
    }

    @Override
    public void writeRecord(boolean isUserProfile, Integer rawContactId) {
        // A null result from toContentValues means there is nothing to store, so any existing row
        // is deleted instead.
        this.updateModel();
        ContentValues cv = this.dataModel.toContentValues();
        if (cv == null) {
            this.deleteRecord(isUserProfile);
            return;
        }

        if (isUserProfile) {
            // Profile records are marked here; on insert their raw_contact_id is set to -1 instead
            // of the id passed in.
            cv.put("is_user_profile", 1);
        }

        ContactsManager manager = ContactsManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String table = DataContract.getTableName();
        // An id above zero means the model was loaded from a stored row, which is updated in
        // place.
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
        // Each clear button and the flag button share this listener; ids with no case are ignored.
        int id = viewView.getId();
        switch (id) {
            // Opens the confirmation dialog that flips the flag button's selected state.
            case R.id.templ_extended_fields_clear_star_button: {
                this.confirmToggle();
                break;
            } case R.id.templ_extended_fields_spinner_blood_type_clear_button: {
                this.clearFirstSpinnerRow();
                break;
            } case R.id.templ_extended_fields_spinner_star_sign_clear_button: {
                this.clearSecondSpinnerRow();
                break;
            } case R.id.templ_extended_fields_edit_work_assign_clear_button: {
                this.clearFirstEditRow();
                break;
            } case R.id.templ_extended_fields_edit_work_history_clear_button: {
                this.clearThirdEditRow();
                break;
            } case R.id.templ_extended_fields_edit_work_skill_clear_button: {
                this.clearSecondEditRow();
                break;
            }
            default:
                break;
        }
    }
}

/*
 * Builds one birthday or event editing row inside a host layout and keeps a BirthdayData in step
 * with it. Tapping the date field opens a DatePickerDialog seeded from the current text; the
 * chosen date is shown in display format, and saveFields parses that text back and stores it in
 * storage format. The type spinner uses the same custom-label flow as the address editor: picking
 * the custom entry opens a label dialog, except while loading a stored custom event. saveData,
 * validate, hasChanges and writeRecord each sync the fields first; writeRecord updates, inserts or
 * deletes the stored row depending on the id and whether any values result.
 */
package app.contact.edit;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

import account.model.BirthdayData;
import app.contacts2.LabelInputDialog;
import app.data.ContactsManager;
import app.db.schema.DataContract;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.log.ContactBatch;
import jp.ralnetro.android.smartphonebook.R;

/**
 * Editor for a single birthday or event entry of a contact.
 */
public class BirthdayEditPanel extends ContactEditorBase implements View.OnClickListener, AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, LabelInputDialog.OnLabelEnteredListener {

    private Spinner typeSpinner;
    private EditText customLabelField;
    private EditText birthdayField;

    private boolean isEdit;
    private BirthdayData birthdayData;
    /**
     * The inflated row itself; host is the outer layout that holds every birthday row.
     */
    private LinearLayout container;
    private LinearLayout host;

    /************************************************
     *
     * 初期化
     *
     ************************************************/
    public BirthdayEditPanel(BaseActivity activity, boolean isEdit, BirthdayData birthdayData, LinearLayout host) {
        super(activity);
        this.activity = activity;
        this.isEdit = isEdit;
        this.birthdayData = birthdayData;
        this.host = host;
        initViews();
    }

    private void initViews() { // パネルのビューを構築して host に追加する
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View panelView = inflater.inflate(R.layout.panel_contact_details_birthday, null);

        container = panelView.findViewById(R.id.birthday_panel);
        typeSpinner = panelView.findViewById(R.id.birthday_label_spinner);
        ArrayAdapter<String> labelAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, BirthdayData.getSelectableLabels());
        labelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setPromptId(R.string.prompt_birthday);
        typeSpinner.setAdapter(labelAdapter);
        typeSpinner.setOnItemSelectedListener(this);

        customLabelField = panelView.findViewById(R.id.birthday_label_input);
        birthdayField = panelView.findViewById(R.id.birthday_input);
        birthdayField.setOnClickListener(this);
        panelView.findViewById(R.id.birthday_remove_button).setOnClickListener(this);

        // 編集モードの場合、文字数制限を行う
        if (isEdit) {
            limitLength(customLabelField, 15);
        }

        // Selects by enum ordinal, so the selectable labels must be in the same order as
        // EventType's constants.
        typeSpinner.setSelection(birthdayData.getType().ordinal());
        if (BirthdayData.EventType.CUSTOM.equals(birthdayData.getType())) {
            customLabelField.setText(birthdayData.getCustomLabel());
            // Disabled so the selection callback that follows re-enables the spinner instead of
            // opening the label dialog over the stored custom label.
            typeSpinner.setEnabled(false);
        }
        // The date is shown exactly as stored in the model.
        birthdayField.setText(birthdayData.getDate());
        host.setVisibility(View.VISIBLE);
        host.addView(panelView);
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the date parsed from the field text; Calendar months start at 0, as
        // DatePickerDialog expects.
        calendar.setTime(BirthdayData.parseDateForPicker(birthdayField.getText().toString()));
        new DatePickerDialog(activity, this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /****************************************************************************
     *
     * 「その他」ラベル手入力
     *
     ****************************************************************************/
    @Override
    public void onLabelEntered(@Nullable String labelInput) {
        customLabelField.setText(labelInput);
    }

    /******************************************
     *
     * 編集確定
     *
     ******************************************/
    @Override
    public void applyData(@NonNull ContactBatch batch) {
        // Queues removal of the existing entry; saveData then queues the save of the current
        // values.
        birthdayData.addDeleteOperation(batch);
    }

    @Override
    public SaveResult saveData(@NonNull ContactBatch batch, Integer rawContactId) {
        saveFields();

        birthdayData.addSaveOperation(batch, rawContactId);
        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate(List addresses, boolean isEdit) {
        saveFields();
        // No length or date check is made here; the synced entry is always added to the caller's
        // list.
        birthdayData.addEntries(addresses);
        return SaveResult.SUCCESS;
    }

    /**
     * 編集結果が有効かどうか判定する
     *
     * @return true: 有効
     */
    @Override
    public boolean hasChanges() {
        saveFields();
        // Reports the model's own check after syncing the fields.
        return birthdayData.hasChanges();
    }

    /**
     * 編集結果をコンテナから削除する
     */
    @Override
    protected void detach() {
        host.removeView(container);
        // findViewById searches the host's descendants, so the host stays visible while another
        // birthday row remains.
        if (host.findViewById(R.id.birthday_panel) == null) {
            host.setVisibility(View.GONE);
        }
        super.detach();
    }

    /**********************************************************************************************
     *
     * コンタクト削除
     *
     **********************************************************************************************/
    @Override
    public void deleteRecord(boolean isUserProfile) {
        // An id of zero or less means the entry was never stored, so there is nothing to delete.
        if (birthdayData.getId() <= 0) {
            return;
        }
        SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
        db.delete(DataContract.getTableName(), "_id = " + birthdayData.getId(), null);
    }

    /**************************************************
     *
     * コンタクト保存
     *
     **************************************************/
    @Override
    protected void saveFields() {
        // The typed label is used only while the custom type is selected and its field is visible.
        birthdayData.setType((customLabelField.getVisibility() == View.VISIBLE) ? customLabelField.getText().toString() : typeSpinner.getSelectedItem().toString());
        // Display text is parsed to a date and written back in storage format, the reverse of
        // onDateSet.
        birthdayData.setDate(BirthdayData.formatForStorage(BirthdayData.parseDate(birthdayField.getText().toString())));
    }

    @Override
    public void writeRecord(boolean isUserProfile, Integer rawContactId) {
        saveFields();
        ContentValues cv;
        cv = birthdayData.toContentValues();
        // No values means the entry is empty, so any stored row is deleted instead.
        if (cv == null) {
            deleteRecord(isUserProfile);
            return;
        } else if (isUserProfile) {
            cv.put("is_user_profile", 1);
        }
        SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
        if (birthdayData.getId() > 0) {
            db.update(DataContract.getTableName(), cv, "_id = " + birthdayData.getId(), null);
        } else {
            // User-profile rows are inserted with raw_contact_id -1 rather than the given contact
            // id.
            cv.put("raw_contact_id", (isUserProfile) ? Integer.valueOf(-1) : rawContactId);
            db.insert(DataContract.getTableName(), null, cv);
        }
    }

    /****************************************************************************
     *
     * 選択中の種別取得
     *
     ****************************************************************************/
    public BirthdayData.EventType getSelectedType() {
        // Finds the type from the selected label text, the same lookup onItemSelected uses.
        return BirthdayData.EventType.fromLabel(typeSpinner.getSelectedItem().toString());
    }

    /****************************************************************************
     *
     * イベントフック
     *
     ****************************************************************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.birthday_input:
                // The date field is edited only through the picker, so a tap opens it.
                showDatePicker();
                break;
            case R.id.birthday_remove_button:
                detach();
                break;
            default:
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // The picker's month is zero-based like Calendar.MONTH, so it is passed on unchanged.
        calendar.set(year, month, dayOfMonth);
        birthdayField.setText(BirthdayData.formatForDisplay(calendar.getTime()));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        BirthdayData.EventType type = BirthdayData.EventType.fromLabel(typeSpinner.getSelectedItem().toString());
        customLabelField.setVisibility((type.equals(BirthdayData.EventType.CUSTOM)) ? View.VISIBLE : View.GONE);
        if (type.equals(BirthdayData.EventType.CUSTOM)) {
            // An enabled spinner means the user picked the custom entry; a disabled one means the
            // selection came from loading.
            if (typeSpinner.isEnabled()) {
                LabelInputDialog dialog = new LabelInputDialog();
                dialog.configure(isEdit, this);
                dialog.show(activity.getSupportFragmentManager(), "");
            } else {
                typeSpinner.setEnabled(true); // ラベル選択後にこの処理が回ってくるので有効化し直す
            }
        } else {
            // Switching to a standard type drops the custom label so it is not saved.
            customLabelField.setText("");
        }
    }

    @Override // onItemSelectedの対
    public void onNothingSelected(AdapterView<?> parent) {
        // No action required
    }

    /****************************************************************************
     *
     * スクロール＆フォーカス処理
     *
     ****************************************************************************/
    public void scrollAndFocus(ScrollView parent) {
        // スクロール＆フォーカスイン
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main looper so the scroll and focus run after the current UI work.
                parent.smoothScrollTo(0, host.getTop());
                birthdayField.requestFocus();
            }
        });
    }
}

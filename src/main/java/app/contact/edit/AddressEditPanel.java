/*
 * Builds one postal-address editing row inside a shared container, fills its fields from a
 * StructuredPostalRow, and copies the screen back into that row through saveFields, which
 * saveData, validate, hasChanges and writeRecord each call first so the model matches what the
 * user typed. The region, city and street text together may not exceed 250 characters: validate
 * rejects longer input, and in edit mode leaving one of those fields shows a warning and may
 * return focus. writeRecord updates the stored row by id, inserts it when it has no id yet, or
 * deletes it when the row yields no values. Removing the row hides the container once no address
 * panel is left in it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import account.model.StructuredPostalRow;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.LabelInputDialog;
import app.data.ContactsManager;
import app.db.schema.DataContract;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.log.ContactBatch;
import app.log.StringUtils;
import jp.ralnetro.android.smartphonebook.R;

/**
 * Editor for a single address; the owning screen creates one per address and drives the save paths
 * inherited from ContactEditorBase.
 */
public class AddressEditPanel extends ContactEditorBase implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, LabelInputDialog.OnLabelEnteredListener {

    private LinearLayout rowView;
    private Spinner typeSpinner;
    private EditText customLabelField;
    private EditText postcodeField;
    /**
     * Holds the region field; its length counts toward the 250-character total with city and
     * street.
     */
    private EditText lengthLimited;
    private EditText cityField;
    private EditText streetField;
    private EditText countryField;

    private boolean isEdit;
    private StructuredPostalRow address;
    /**
     * Outer layout shared by all address rows; rowView is this panel's own row inside it.
     */
    private LinearLayout container;

    /************************************************
     *
     * 初期化
     *
     ************************************************/
    public AddressEditPanel(BaseActivity activity, boolean isEdit, StructuredPostalRow address, LinearLayout container) {
        super(activity);
        this.activity = activity;
        this.isEdit = isEdit;
        this.address = address;
        this.container = container;
        // Views are built and filled immediately, so address and container must be set before this
        // call.
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View panelView = inflater.inflate(R.layout.panel_contact_details_address, null);

        rowView = panelView.findViewById(R.id.address_panel);
        typeSpinner = panelView.findViewById(R.id.address_label_spinner);
        // Spinner entries come from the row type's selectable labels, and the type is later found
        // again from the selected label text.
        ArrayAdapter<String> labelAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, StructuredPostalRow.getSelectableLabels());
        labelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setPromptId(R.string.prompt_address_label);
        typeSpinner.setAdapter(labelAdapter);
        typeSpinner.setOnItemSelectedListener(this);
        customLabelField = panelView.findViewById(R.id.address_label_field);
        postcodeField = panelView.findViewById(R.id.address_postcode_field);
        lengthLimited = panelView.findViewById(R.id.address_region_field);
        lengthLimited.setOnFocusChangeListener(this);
        cityField = panelView.findViewById(R.id.address_city_field);
        cityField.setOnFocusChangeListener(this);
        streetField = panelView.findViewById(R.id.address_street_field);
        streetField.setOnFocusChangeListener(this);
        countryField = panelView.findViewById(R.id.address_country_field);
        panelView.findViewById(R.id.address_remove_button).setOnClickListener(this);

        // 編集時、フィールド文字数を制限
        if (isEdit) {
            limitLength(customLabelField, 15);
            limitLength(postcodeField, 20);
            limitLength(lengthLimited, 250);
            limitLength(cityField, 250);
            limitLength(streetField, 250);
            limitLength(countryField, 30);
        }

        // Selects by enum ordinal, so the selectable label list must be in the same order as
        // AddressType's constants.
        typeSpinner.setSelection(address.getType().ordinal());
        if (StructuredPostalRow.AddressType.CUSTOM.equals(address.getType())) {
            customLabelField.setText(address.getLabel());
            // The spinner is disabled so the selection callback that follows sees it disabled and
            // re-enables it instead of opening the label dialog, which keeps the stored custom
            // label.
            typeSpinner.setEnabled(false);
        }
        postcodeField.setText(address.getPostcode());
        lengthLimited.setText(address.getRegion());
        cityField.setText(address.getCity());
        // Street and neighborhood are merged into one field by the format string; saveFields later
        // writes the whole text into street and clears neighborhood.
        streetField.setText(activity.getString(R.string.edit_format_street_neighborhood, address.getStreet(), address.getNeighborhood()));
        countryField.setText(address.getCountry());
        container.setVisibility(View.VISIBLE);
        // Adding the panel to the container is the last step, after every field has been filled.
        container.addView(panelView);
    }

    /****************************************************************************
     *
     * 「その他」ラベル手入力
     *
     ****************************************************************************/
    @Override
    public void onLabelEntered(@Nullable String labelInput) {
        // Receives the text typed in the label dialog opened from onItemSelected.
        customLabelField.setText(labelInput);
    }

    /******************************************
     *
     * 編集確定
     *
     ******************************************/
    @Override
    public void applyData(@NonNull ContactBatch batch) {
        // Queues removal of the existing address in the batch; saveData then queues the save of
        // the current values.
        address.addDeleteOperation(batch);
    }

    @Override
    public SaveResult saveData(@NonNull ContactBatch batch, Integer rawContactId) {
        saveFields();
        address.appendSaveOperation(batch, rawContactId);
        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate(List addresses, boolean isEdit) {
        // 250文字チェック
        String concatAllAddress = StringUtils.concatNonNull(
                lengthLimited.getText().toString(),
                cityField.getText().toString(),
                streetField.getText().toString());
        // Example: region 100, city 100 and street 51 characters join to 251, so the address is
        // rejected before saveFields and addEntry run.
        if (concatAllAddress.length() > 250) {
            return SaveResult.ADDRESS_LENGTH_ERROR;
        }
        saveFields();
        // Only input within the limit reaches the caller's list.
        address.addEntry(addresses, isEdit);
        return SaveResult.SUCCESS;
    }

    /**
     * 住所が有効かどうか判定する
     *
     * @return true: 有効
     */
    @Override
    public boolean hasChanges() {
        saveFields();
        // Reports whether the synced row has any content, not whether it differs from what was
        // loaded.
        return address.hasContent();
    }

    /**
     * 住所レイアウトをコンテナから削除する
     */
    @Override
    protected void detach() {
        container.removeView(rowView);
        // findViewById searches the container's descendants, so the container stays visible while
        // any other address row remains.
        if (container.findViewById(R.id.address_panel) == null) {
            container.setVisibility(View.GONE);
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
        // An id of zero or less means the address was never stored, so there is no row to delete.
        if (address.getId() <= 0) {
            return;
        }
        SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
        db.delete(DataContract.getTableName(), "_id = " + address.getId(), null);
    }

    /**************************************************
     *
     * コンタクト保存
     *
     **************************************************/
    @Override
    protected void saveFields() {
        // customLabelField is visible only while the custom type is selected, so the type is
        // either the typed label or the spinner's label text.
        address.setType((customLabelField.getVisibility() == View.VISIBLE) ? customLabelField.getText().toString() : typeSpinner.getSelectedItem().toString());
        address.setPostcode(postcodeField.getText().toString());
        address.setRegion(lengthLimited.getText().toString());
        address.setCity(cityField.getText().toString());
        address.setStreet(streetField.getText().toString());
        // Neighborhood is cleared because its text was merged into the street field when loading.
        address.setNeighborhood("");
        address.setCountry(countryField.getText().toString());
    }

    @Override
    public void writeRecord(boolean isUserProfile, Integer rawContactId) {
        saveFields();
        ContentValues cv;
        cv = address.buildUpdateValues();
        // No values to write means the address is empty, so any stored row is deleted instead;
        // deleteRecord does nothing for an unsaved address.
        if (cv == null) {
            deleteRecord(isUserProfile);
            return;
        } else if (isUserProfile) {
            cv.put("is_user_profile", 1);
        }
        SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
        if (address.getId() > 0) {
            db.update(DataContract.getTableName(), cv, "_id = " + address.getId(), null);
        } else {
            // User-profile rows are inserted with raw_contact_id -1 rather than the given contact
            // id.
            cv.put("raw_contact_id", (isUserProfile) ? Integer.valueOf(-1) : rawContactId);
            db.insert(DataContract.getTableName(), null, cv);
        }
    }


    /****************************************************************************
     *
     * イベントフック
     *
     ****************************************************************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_remove_button:
                detach();
                break;
            default:
        }
    }

    @Override // 編集時のみ文字数チェック
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs only in edit mode, when region, city or street loses focus.
        if (!hasFocus && (isEdit && (v.getId() == R.id.address_region_field || v.getId() == R.id.address_city_field || v.getId() == R.id.address_street_field))) {
            String concatAllAddress = StringUtils.concatNonNull(
                    lengthLimited.getText().toString(),
                    cityField.getText().toString(),
                    streetField.getText().toString());
            if (concatAllAddress.length() > 250) {
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setOkOnlyArgs(activity.getString(R.string.confirm_address_length_limit_title), activity.getString(R.string.button_ok), null);
                confirmDialog.show(activity.getSupportFragmentManager(), "");
                // 他の住所欄にフォーカスがなければ元の欄へフォーカスを戻す
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!lengthLimited.hasFocus() && !cityField.hasFocus() && !streetField.hasFocus()) {
                            v.requestFocus();
                        }
                    }
                });
            }
        }
    }

    @Override // ラベルの選択結果で「その他」が選択された場合、ユーザーにフリーフォーム入力させる
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The type is looked up from the selected label text, not from position.
        StructuredPostalRow.AddressType type = StructuredPostalRow.AddressType.fromLabel(typeSpinner.getSelectedItem().toString());
        customLabelField.setVisibility(type.equals(StructuredPostalRow.AddressType.CUSTOM) ? View.VISIBLE : View.GONE);
        if (type.equals(StructuredPostalRow.AddressType.CUSTOM)) {
            // An enabled spinner means the user picked the custom entry, so the label dialog
            // opens; a disabled one means the selection was set while loading.
            if (typeSpinner.isEnabled()) {
                LabelInputDialog dialog = new LabelInputDialog();
                dialog.configure(isEdit, this);
                dialog.show(activity.getSupportFragmentManager(), "");
            } else {
                typeSpinner.setEnabled(true);
            }
        } else {
            // Choosing a standard type drops any custom label so saveFields cannot store it.
            customLabelField.setText("");
        }
    }

    @Override // onItemSelectedの対
    public void onNothingSelected(AdapterView<?> parent) {
        // No action required
    }

    /****************************************************************************
     *
     * 処理
     *
     ****************************************************************************/
    public void scrollAndFocus(ScrollView parent) {
        // スクロール＆フォーカスイン
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs in a posted runnable after the current UI work, scrolling to the
                // container's top and focusing the postcode field.
                parent.smoothScrollTo(0, container.getTop());
                postcodeField.requestFocus();
            }
        });
    }
}

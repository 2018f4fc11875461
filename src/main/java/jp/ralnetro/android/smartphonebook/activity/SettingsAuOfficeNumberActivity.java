/*
 * Lets the user edit the office number and two related flags that SettingsActivity keeps in static
 * fields. setupViews reads the current values from the launching intent and fills the checkboxes
 * and the number field. When the setting is off, it greys out the input, the error dialog box and
 * the link. Each checkbox click passes its new state straight to SettingsActivity through a static
 * setter, and text edits decide whether the carrier link is clickable. The back button, the back
 * key and OK all push the typed number the same way before finishing, and SettingsActivity stores
 * everything only when its own save button is pressed.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;

import jp.ralnetro.android.smartphonebook.R;

public class SettingsAuOfficeNumberActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    // AU構内用対応フラグ
    private boolean auEnabled = false;
    /**
     * Starting values from the intent. They are used only to fill the views in setupViews.
     */
    private boolean errorDialog = false;
    private CheckBox auEnabledCheckBox, errorDialogCheckBox ;
    private String officeNumber = "";
    private EditText numberInput;
    private ImageButton backButton;
    private RelativeLayout okLayout;
    /**
     * Views and the original note and link texts, captured in setupViews so that disableInput and
     * onClick can switch between grey and the original text.
     */
    private LinearLayout linkLayout = null;
    private TextView noteView = null;
    private TextView linkView = null;
    private CharSequence noteEnabledText = null;
    private CharSequence linkEnabledText = null;

    private void initialize() {

        setupViews();        // Viewの設定
    }

    /**
     * Only the number is pushed here, because each checkbox click has already pushed its flag. An
     * empty number also clears the enabled flag inside SettingsActivity.setAuOfficeNumber.
     */
    private void saveAndFinish() {

        SettingsActivity.setAuOfficeNumber(numberInput.getText().toString());
        finish();
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {

        // The back key saves like the back button, so the typed number is pushed whichever way the
        // screen is left.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // 戻るキー押下時

            saveAndFinish();
            return true;
        }
        return false;
    }

    /**
     * setChecked does not fire the click listener. SettingsActivity's enabled flag therefore
     * changes only through onClick or through the empty-number rule in setAuOfficeNumber.
     */
    private void disableInput() {

        // EditTextを非活性に
        numberInput.setEnabled(false);
        // 構内設定のチェックを外す
        auEnabledCheckBox.setChecked(false);
        // 指定エラー番号時のエラーダイアログ表示を非活性に
        errorDialogCheckBox.setEnabled(false);

        String linkText = getString(R.string.text_carrier_link_info_disable);
        linkLayout.setOnClickListener(null);
        linkView.setTextColor(Color.GRAY);
        linkView.setText(linkText);

        String noteText = getString(R.string.text_explanation_info_disable);
        noteView.setTextColor(Color.GRAY);
        noteView.setText(noteText);
    }

    private void setupViews() {

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.settings_au_office_number);

        Intent intent = getIntent();
        officeNumber = intent.getStringExtra("INTENT_AUOFFICENUMBER");
        auEnabled = intent.getBooleanExtra("INTENT_AUON_SETTING", false);
        errorDialog = intent.getBooleanExtra("INTENT_AUON_ERRDIALOG", false);
        auEnabledCheckBox = (CheckBox) findViewById(R.id.au_office_number_on);
        errorDialogCheckBox = (CheckBox) findViewById(R.id.au_office_number_error_dialog);

        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        okLayout = (RelativeLayout) findViewById(R.id.color_ok);
        okLayout.setOnClickListener(this);

        errorDialogCheckBox.setOnClickListener(this);
        errorDialogCheckBox.setChecked(errorDialog);

        noteView = (TextView) findViewById(R.id.text_onoff_note);
        // The original texts are saved before anything is greyed, so turning the setting on again
        // can restore them.
        noteEnabledText = noteView.getText();

        linkLayout = (LinearLayout) findViewById(R.id.carrierWebsite);
        linkLayout.setOnClickListener(this);
        linkView = (TextView) findViewById(R.id.text_linkview);
        linkEnabledText = linkView.getText();

        auEnabledCheckBox.setOnClickListener(this);
        auEnabledCheckBox.setChecked(auEnabled);

        numberInput = (EditText) findViewById(R.id.au_setEditText);
        numberInput.setText(officeNumber);
        numberInput.setSingleLine(true);

        // With the setting on, the cursor goes to the end of the number. The link stays clickable
        // only when the number is exactly 007726.
        if (auEnabled) {

            String s = numberInput.getText().toString();
            numberInput.setFocusable(true);
            // カーソルの位置をエディットテキストの最後に設定
            numberInput.setSelection(s.length());

            if (!s.equals("007726")) {

                String linkText = getString(R.string.text_carrier_link_info_disable);
                linkLayout.setOnClickListener(null);
                linkView.setTextColor(Color.GRAY);
                linkView.setText(linkText);
            }
        } else {

            disableInput();
        }

        // 入力方法の設定（ソフトウェアキーボードで数字のみ入力の設定にする）
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberInput.addTextChangedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initialize();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back, R.id.color_ok -> saveAndFinish();
            case R.id.au_office_number_on -> {
                // 電波遮断対応のスイッチ
                boolean auEnabled = auEnabledCheckBox.isChecked();
                SettingsActivity.setAuSettingEnabled(auEnabled);

                if (auEnabled) {
                    // 構内番号入力モード時のみ入力可能とする。
                    numberInput.setEnabled(true);
                    // 指定エラー番号時のエラーダイアログ表示を活性に
                    errorDialogCheckBox.setEnabled(true);

                    noteView.setTextColor(Color.BLACK);
                    noteView.setText(noteEnabledText);

                    String carrErrorText = numberInput.getText().toString();

                    // Only the exact number 007726 makes the link clickable again with its
                    // original text.
                    if (carrErrorText.equals("007726")) {
                        linkLayout.setOnClickListener(this); // クリック可能にする
                        linkView.setTextColor(Color.BLACK);
                        linkView.setText(linkEnabledText);
                    } else {
                        linkLayout.setOnClickListener(null);
                        linkView.setTextColor(Color.GRAY);
                    }
                } else {
                    disableInput();
                }
            }
            case R.id.carrierWebsite -> {
                // ハイパーリンク押下時の処理
                String urlStr = getString(R.string.text_carrier_url_info);
                Uri uri = Uri.parse(urlStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            ////////////////////////////////////////////////////////////////////////////////
            // 指定エラー番号時のエラーダイアログ表示チェックボックス押下時の処理
            ////////////////////////////////////////////////////////////////////////////////
            case R.id. au_office_number_error_dialog -> SettingsActivity.setAuErrorDialog(errorDialogCheckBox.isChecked());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // EditText文字列変更に伴う処理

        // 文字列取得
        String carrErrorText = numberInput.getText().toString();

        // エディットテキストの文字列数取得
        if (numberInput.getText().length() == 0) {
            disableInput();
        } else {

            // チェック状態を取得
            boolean isChecked = auEnabledCheckBox.isChecked();

            if (carrErrorText.equals("007726") && isChecked) {

                linkLayout.setOnClickListener(this); //クリック可能にする
                linkView.setTextColor(Color.BLACK);
                linkView.setText(linkEnabledText);
            } else {

                linkLayout.setOnClickListener(null);
                linkView.setTextColor(Color.GRAY);
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}

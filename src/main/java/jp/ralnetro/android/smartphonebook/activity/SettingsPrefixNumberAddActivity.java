/*
 * Collects one new number prefix from a text field and appends it to the prefix list stored in
 * SettingsStore. initialize copies the stored prefixes into a list when the screen opens.
 * setupViews colors the save button by account type and keeps it disabled until the field has
 * text. Saving writes the extended list back and finishes with RESULT_OK, which
 * SettingsPrefixEditActivity answers by finishing too. Closing or pressing back finishes without
 * setting a result.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tasks.BackgroundTasks;
import base.BaseActivity;
import app.contact.AccountType;
import jp.ralnetro.android.smartphonebook.R;
import app.settings.SettingsStore;
import app.log.StringUtils;

public class SettingsPrefixNumberAddActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

  /**
   * A snapshot of the stored prefixes taken in initialize. Saving appends to it and writes the
   * whole array back, replacing what was stored.
   */
  private List prefixes;
  private Button saveButton = null;
  private boolean colorSelect;
  private EditText numberInput;

  private void initialize() { // onCreate()

    prefixes = new ArrayList();
    SettingsStore settings = SettingsStore.create(this);
    String[] prefixArray = settings.getUserPrefix();
    for (int i = 0; i < prefixArray.length; i++) {
      prefixes.add(prefixArray[i]);
    }

    setupViews();
  }

  private void setupViews() { // initialize()

    setContentView(R.layout.act_settings_prefix_number_add);

    Button btnClose = findViewById(R.id.btn_close);
    btnClose.setOnClickListener(this);

    saveButton = findViewById(R.id.prefix_add_save_button);
    saveButton.setOnClickListener(this);

    BackgroundTasks helper = BackgroundTasks.getInstance();
    AccountType accountType = helper.getAccountType();
    // Same rule as the edit screen. With color on, each account type gets its own drawable and
    // other types use the device drawable. With color off, CLOUD uses the cloud drawable and all
    // others use the share drawable.
    if (colorSelect) {
      switch (accountType) {
        case PRIVATE:
          saveButton.setBackgroundResource(R.drawable.custom_btn_private);
          break;

        case SHARE:
          saveButton.setBackgroundResource(R.drawable.custom_btn_share);
          break;

        case CLOUD:
          saveButton.setBackgroundResource(R.drawable.custom_btn_cloud);
          break;

        case CUSTOMER:
          saveButton.setBackgroundResource(R.drawable.custom_btn_customer);
          break;

        default:
          saveButton.setBackgroundResource(R.drawable.custom_btn_device);
          break;
      }
    } else {
      if (accountType.equals(AccountType.CLOUD)) {
        saveButton.setBackgroundResource(R.drawable.custom_btn_cloud);
      } else {
        saveButton.setBackgroundResource(R.drawable.custom_btn_share);
      }
    }
    // Stays disabled until onTextChanged sees at least one character.
    saveButton.setEnabled(false);

    numberInput = findViewById(R.id.prefix_edit_text);
    numberInput.setSingleLine(true);
    // The phone input type brings up a phone keypad, and single-line mode keeps line breaks out of
    // the entry.
    numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
    numberInput.addTextChangedListener(this);
  }

  /**
   * The shared exit for the close button, the back key and a finished save.
   */
  private void closeScreen() { // onClick(View), onKeyUp(int,KeyEvent)

    finish();
  }

  @Override
  public void afterTextChanged(Editable s) { // Implements TextWatcher

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) { // Implements TextWatcher

  }

  @Override
  public void onClick(View v) { // Implements OnClickListener

    switch (v.getId()) {
      case R.id.btn_close:
        closeScreen();

        break;

      case R.id.prefix_add_save_button:
        // Only non-empty text is appended and saved; the RESULT_OK below is set either way.
        if (StringUtils.isNotEmpty(numberInput.getText()
            .toString())) {

          prefixes.add(numberInput.getText().toString());
          SettingsStore settings = SettingsStore.create(this);
          settings.setUserPrefix((String[]) prefixes.toArray(new String[prefixes.size()]));
        }

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        closeScreen();

        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // Defaults to true when the caller passes no COLOR_SELECT, which gives the account-specific
    // button color.
    colorSelect = intent.getBooleanExtra("COLOR_SELECT", true);

    initialize();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    // Consumes back and finishes without setResult, so the caller receives the default
    // RESULT_CANCELED.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      closeScreen();
      return true;
    }
    return false;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) { // Implements TextWatcher

    // Checks the field's current length, so deleting back to empty disables saving again; the
    // other two TextWatcher callbacks do nothing.
    if (numberInput.getText().length() == 0) {
      saveButton.setEnabled(false);
    } else {
      saveButton.setEnabled(true);
    }
  }
}

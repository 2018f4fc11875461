/*
 * Lets the user pick the character set for contact export, Shift_JIS or UTF, and returns it to the
 * caller as a boolean "contact_export" extra that is true for Shift_JIS; this class does not write
 * the setting. onCreate inflates the layout, initialize creates the SettingsStore, and bindViews
 * then reads the stored CharsetType to preselect a radio button. A row tap finishes with
 * RESULT_OK. Cancel and back finish with RESULT_CANCELED but still include the checked state.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import base.BaseActivity;
import jp.ralnetro.android.smartphonebook.R;
import options.CharsetType;
import app.settings.SettingsStore;

public class SettingsContactExportActivity extends BaseActivity implements View.OnClickListener {

  private SettingsStore settings;
  private CharsetType exportMode;
  private boolean isShiftJis;
  private RadioGroup optionGroup;

  /**
   * With CONTACT_EXPORT_SELECT_ONCE true, the preselection follows CONTACT_EXPORT_SELECT, where
   * true gives shiftjis_button. Otherwise a stored SHIFT_JIS gives shiftjis_button and any other
   * value gives utf_button.
   */
  private void bindViews() { // initialize()

    Intent intent = getIntent();
    boolean exportSelect = intent.getBooleanExtra("CONTACT_EXPORT_SELECT", false);
    boolean exportSelectOnce = intent.getBooleanExtra("CONTACT_EXPORT_SELECT_ONCE", false);

    Button btnCancel = findViewById(R.id.btn_cancel);
    optionGroup = findViewById(R.id.icon_radiogroup);
    LinearLayout layoutShiftjis = findViewById(R.id.shiftjis_layout);
    LinearLayout layoutUtf = findViewById(R.id.utf_layout);

    btnCancel.setOnClickListener(this);
    // Clicks on the group itself land in the default branch of onClick and are ignored.
    optionGroup.setOnClickListener(this);
    layoutShiftjis.setOnClickListener(this);
    layoutUtf.setOnClickListener(this);

    exportMode = settings.getContactExport();
    isShiftJis = exportMode.getValue()
        .equals(CharsetType.SHIFT_JIS.getValue());

    if (exportSelectOnce) {
      optionGroup.check(exportSelect
          ? R.id.shiftjis_button
          : R.id.utf_button);
    } else {
      optionGroup.check(isShiftJis
          ? R.id.shiftjis_button
          : R.id.utf_button);
    }
  }

  /**
   * SettingsStore must exist before bindViews runs, since bindViews reads the stored export mode
   * from it.
   */
  private void initialize() { // onCreate(Bundle)

    settings = SettingsStore.create(this);
    bindViews();
  }

  @Override
  public void onClick(View view) {

    int viewId = view.getId();
    Intent intent;
    boolean selected;

    switch (viewId) {
      case R.id.btn_cancel:
        intent = new Intent();
        selected = optionGroup.getCheckedRadioButtonId() == R.id.shiftjis_button;
        intent.putExtra("contact_export", selected);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();

        break;

      case R.id.shiftjis_layout:
        // Setting the check first makes the reported value follow the tapped row: true here, false
        // from utf_layout.
        optionGroup.clearCheck();
        optionGroup.check(R.id.shiftjis_button);

        intent = new Intent();
        selected = optionGroup.getCheckedRadioButtonId() == R.id.shiftjis_button;
        intent.putExtra("contact_export", selected);
        setResult(Activity.RESULT_OK, intent);
        finish();

        break;

      case R.id.utf_layout:
        optionGroup.clearCheck();
        optionGroup.check(R.id.utf_button);

        intent = new Intent();
        selected = optionGroup.getCheckedRadioButtonId() == R.id.shiftjis_button;
        intent.putExtra("contact_export", selected);
        setResult(Activity.RESULT_OK, intent);
        finish();

        break;

      default:
        return;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_settings_contact_export);
    initialize();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    // Consumes the back key so the checked state is returned with RESULT_CANCELED; any other key
    // returns false.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent intent = new Intent();
      boolean selected = (optionGroup.getCheckedRadioButtonId() == R.id.shiftjis_button);
      intent.putExtra("contact_export", selected);
      setResult(Activity.RESULT_CANCELED, intent);
      finish();

      return true;
    }
    return false;
  }
}

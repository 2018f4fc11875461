/*
 * Lets the user choose between two carrier-line display modes and returns the choice as a boolean
 * "contactdisplay" extra, true when line1_button is checked; nothing is saved here. onCreate
 * inflates the layout, and initialize creates the SettingsStore before bindViews reads the stored
 * CarrierLine and sets the initial check. Tapping either row finishes with RESULT_OK. The cancel
 * button and the back key finish with RESULT_CANCELED but still report the checked button.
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
import options.CarrierLine;
import app.settings.SettingsStore;

public class SettingsContactDisplayActivity extends BaseActivity implements View.OnClickListener {

  private boolean isLine2;
  private CarrierLine displayMode;
  private SettingsStore settings;
  private RadioGroup optionGroup;

  /**
   * When CONTACT_DISPLAY_SELECT_ONCE is true, the initial check comes from CONTACT_DISPLAY_SELECT
   * instead of from the stored setting, and true checks line1_button. Both extras default to
   * false.
   */
  private void bindViews() {

    Intent intent = getIntent();
    boolean displaySelect = intent.getBooleanExtra("CONTACT_DISPLAY_SELECT", false);
    boolean displaySelectOnce = intent.getBooleanExtra("CONTACT_DISPLAY_SELECT_ONCE", false);

    Button btnCancel = findViewById(R.id.btn_cancel);
    optionGroup = findViewById(R.id.icon_radiogroup);
    LinearLayout layoutLine1 = findViewById(R.id.line1_layout);
    LinearLayout layoutLine2 = findViewById(R.id.line2_layout);

    btnCancel.setOnClickListener(this);
    // The radio group shares this listener, but onClick has no case for its id, so clicks on the
    // group itself do nothing.
    optionGroup.setOnClickListener(this);
    layoutLine1.setOnClickListener(this);
    layoutLine2.setOnClickListener(this);

    displayMode = settings.getDisplayContactCellLine();
    isLine2 = displayMode.getValue()
        .equals(CarrierLine.LINE2.getValue());

    if (displaySelectOnce) {
      optionGroup.check(displaySelect
          ? R.id.line1_button
          : R.id.line2_button);
    } else {
      optionGroup.check(isLine2
          ? R.id.line1_button
          : R.id.line2_button);
    }
  }

  private void initialize() { // onCreate(Bundle)

    // The store must exist before bindViews runs, because bindViews reads the stored display mode
    // from it.
    settings = SettingsStore.create(this);
    bindViews();
  }

  @Override
  public void onClick(View view) {
    Intent intent;

    switch (view.getId()) {
      case R.id.btn_cancel:
        intent = new Intent();
        boolean selected = (optionGroup.getCheckedRadioButtonId() == R.id.line1_button);
        intent.putExtra("contactdisplay", selected);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
        break;

      case R.id.line1_layout:
        // The check is set before it is read, so line1_layout always returns true and line2_layout
        // always returns false.
        optionGroup.clearCheck();
        optionGroup.check(R.id.line1_button);

        intent = new Intent();
        selected = (optionGroup.getCheckedRadioButtonId() == R.id.line1_button);
        intent.putExtra("contactdisplay", selected);
        setResult(Activity.RESULT_OK, intent);
        finish();
        break;

      case R.id.line2_layout:
        optionGroup.clearCheck();
        optionGroup.check(R.id.line2_button);

        intent = new Intent();
        selected = (optionGroup.getCheckedRadioButtonId() == R.id.line1_button);
        intent.putExtra("contactdisplay", selected);
        setResult(Activity.RESULT_OK, intent);
        finish();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_settings_contact_display);
    initialize();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back is consumed here so the caller receives the checked state along with RESULT_CANCELED;
    // other keys return false and stay unhandled.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent intent = new Intent();
      boolean selected = (optionGroup.getCheckedRadioButtonId() == R.id.line1_button);
      intent.putExtra("contactdisplay", selected);
      setResult(Activity.RESULT_CANCELED, intent);
      finish();
      return true;
    }
    return false;
  }
}

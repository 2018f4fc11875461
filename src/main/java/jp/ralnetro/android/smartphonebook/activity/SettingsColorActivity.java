/*
 * Lets the user pick between color and black-and-white display and hands the choice back to the
 * caller as a boolean "color" extra; the setting is not saved here. onCreate inflates the layout,
 * then initialize builds the SettingsStore before bindViews reads the stored DisplayColor and
 * preselects a radio button. Tapping a row returns RESULT_OK with that row's choice. The cancel
 * button and the back key return RESULT_CANCELED but still carry whichever button is checked.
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
import options.DisplayColor;
import app.settings.SettingsStore;

public class SettingsColorActivity extends BaseActivity implements View.OnClickListener {

  private SettingsStore settings;
  private DisplayColor colorMode;
  private boolean isNormal;
  private RadioGroup optionGroup;

  /**
   * Intent extras take priority. When COLOR_SELECT_ONCE is true, the initial check follows
   * COLOR_SELECT, where true gives color_button. Otherwise it follows the stored setting: NORMAL
   * gives color_button and any other value gives bw_button. Both extras default to false.
   */
  private void bindViews() { // initialize()

    Intent intent = getIntent();
    boolean colorSelect = intent.getBooleanExtra("COLOR_SELECT", false);
    boolean colorSelectOnce = intent.getBooleanExtra("COLOR_SELECT_ONCE", false);

    Button btnCancel = findViewById(R.id.btn_cancel);
    optionGroup = findViewById(R.id.icon_radiogroup);
    LinearLayout layoutColor = findViewById(R.id.color_layout);
    LinearLayout layoutBw = findViewById(R.id.bw_layout);

    btnCancel.setOnClickListener(this);
    // The group shares this listener, but its id matches no case in onClick, so a click on it
    // falls to the default branch and changes nothing.
    optionGroup.setOnClickListener(this);
    layoutColor.setOnClickListener(this);
    layoutBw.setOnClickListener(this);

    colorMode = settings.getDisplayColor();
    isNormal = colorMode.getValue()
        .equals(DisplayColor.NORMAL.getValue());

    if (colorSelectOnce) {
      optionGroup.check(colorSelect
          ? R.id.color_button
          : R.id.bw_button);
    } else {
      optionGroup.check(isNormal
          ? R.id.color_button
          : R.id.bw_button);
    }
  }

  private void initialize() { // onCreate(Bundle)

    settings = SettingsStore.create(this);
    bindViews();
  }

  @Override
  public void onClick(View view) {

    int viewId = view.getId();
    Intent intent;

    switch (viewId) {
      case R.id.btn_cancel:
        intent = new Intent();
        // "color" is true only when color_button is checked, so the caller sees the current
        // selection even on a cancel.
        boolean selected = (optionGroup.getCheckedRadioButtonId() == R.id.color_button);
        intent.putExtra("color", selected);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();

        break;

      case R.id.color_layout:
        // The row sets the check before reading it back, so the returned extra always matches the
        // tapped row: true here, false from bw_layout.
        optionGroup.clearCheck();
        optionGroup.check(R.id.color_button);

        intent = new Intent();
        selected = optionGroup.getCheckedRadioButtonId() == R.id.color_button;
        intent.putExtra("color", selected);
        setResult(Activity.RESULT_OK, intent);
        finish();

        break;

      case R.id.bw_layout:
        optionGroup.clearCheck();
        optionGroup.check(R.id.bw_button);

        intent = new Intent();
        selected = optionGroup.getCheckedRadioButtonId() == R.id.color_button;
        intent.putExtra("color", selected);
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
    setContentView(R.layout.act_settings_color);
    initialize();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    // The result is set before finish so the caller gets the checked state with the cancel; other
    // keys return false and are left unhandled.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent intent = new Intent();
      boolean selected = optionGroup.getCheckedRadioButtonId() == R.id.color_button;
      intent.putExtra("color", selected);
      setResult(Activity.RESULT_CANCELED, intent);
      finish();
      return true;
    }

    return false;
  }
}

/*
 * Shows five database tabs and returns the one the user taps as the string extra SELECT_DB_TAB
 * with RESULT_OK. onCreate reads the current tab name from the incoming intent. setupTabButtons
 * then inflates the layout, wires each numbered radio button and row, and checks the button
 * matching that name. Index i in TAB_NAMES, the resource ids p_radiobutton_i and p_layout_i, and
 * each view's tag all refer to the same tab, so the tag alone tells a listener which name to
 * return.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.account.DisplayFlags;
import base.BaseActivity;
import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SettingsDBTabActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Order matters: a view's tag indexes this list, and index 0, DEVICE, is the fallback selection.
   */
  private static final List TAB_NAMES;
  private String selectedTab;
  private RadioGroup tabGroup;
  /**
   * Must not exceed the size of TAB_NAMES, since each tag from 0 to tabCount - 1 is used as an
   * index into it.
   */
  private int tabCount = 5;
  private HashMap helpShownMap = new HashMap();
  static {
    TAB_NAMES = new ArrayList(Arrays.asList("DEVICE", "PRIVATE", "SHARE", "CLOUD", "CUSTOMER"));
  }

  private void initialize() { // onCreate(Bundle)

    setupTabButtons();
  }

  private void setupTabButtons() {

    setContentView(R.layout.act_settings_db_tab);

    Button btnCancel = findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(this);

    tabGroup = findViewById(R.id.tab_radiogroup);

    RadioButton[] tabButtons = new RadioButton[tabCount];
    LinearLayout[] tabLayouts = new LinearLayout[tabCount];
    for (int i = 0; i < tabCount; i++) {
      String radioLabel = "p_radiobutton_" + i;
      // Ids are looked up by name, so the layout must define p_radiobutton_0 through
      // p_radiobutton_4 and p_layout_0 through p_layout_4.
      int id = getResources()
          .getIdentifier(radioLabel, "id", getPackageName());
      tabButtons[i] = findViewById(id);
      tabButtons[i].setOnClickListener(v -> {

        selectedTab = (String) TAB_NAMES.get((Integer) v.getTag());

        Intent intent = new Intent();
        intent.putExtra("SELECT_DB_TAB", selectedTab);
        setResult(Activity.RESULT_OK, intent);
        finish();
      });

      tabButtons[i].setTag(i);

      String layoutLabel = "p_layout_" + i;
      id = getResources()
          .getIdentifier(layoutLabel, "id", getPackageName());
      tabLayouts[i] = findViewById(id);
      tabLayouts[i].setOnClickListener(v -> {

        selectedTab = (String) TAB_NAMES.get((Integer) v.getTag());

        Intent intent = new Intent();
        intent.putExtra("SELECT_DB_TAB", selectedTab);
        setResult(Activity.RESULT_OK, intent);
        finish();
      });

      tabLayouts[i].setTag(i);
    }

    // Checks the button whose tab name equals the incoming SELECT_DB_TAB. A null or unknown name
    // leaves hit false, and the first button, DEVICE, is checked instead.
    boolean hit = false;
    for (int i = 0; i < tabCount; i++) {
      if (TAB_NAMES.get(i)
          .toString()
          .equals(selectedTab)) {

        tabGroup.check(tabButtons[i].getId());
        hit = true;
      }
    }

    if (!hit) {
      tabGroup.check(tabButtons[0].getId());
    }

    DisplayFlags displayFlags = ContactsManager.getInstance()
        .getAccountInfo();
    // The cloud and customer rows stay visible only when both the company and the customer display
    // flags are true; if either is false, both rows are hidden.
    if (!displayFlags.getDispCompany() || !displayFlags.getDispCustomer()) {
      findViewById(R.id.p_clound_layout).setVisibility(View.GONE);
      findViewById(R.id.p_customer_layout).setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {

    switch (view.getId()) {
      case R.id.btn_cancel:
        // Finishes without setResult, so the caller gets the Activity default RESULT_CANCELED and
        // no tab.
        finish();

        break;

      default:
        return;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    selectedTab = intent.getStringExtra("SELECT_DB_TAB");

    initialize();
  }
}

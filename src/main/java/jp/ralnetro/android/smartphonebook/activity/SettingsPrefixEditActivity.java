/*
 * Lists the user's stored number prefixes with checkboxes so checked ones can be deleted, followed
 * by a final "番号を追加" row that opens SettingsPrefixNumberAddActivity. onCreate reads COLOR_SELECT.
 * setupViews then loads the prefixes from SettingsStore, appends the add row, and fills checkedMap
 * with false for every position before attaching PrefixAdapter. Row clicks toggle checkedMap
 * entries and refresh the save button, which stays disabled until at least one entry is checked. A
 * confirmed delete and a successful add both finish with RESULT_OK.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tasks.BackgroundTasks;
import base.BaseActivity;
import app.contact.AccountType;
import jp.ralnetro.android.smartphonebook.R;
import options.AddOnOption;
import app.settings.SettingsStore;
import app.contacts2.RequestCodeContract;
import app.contacts2.ConfirmDialogFragment;

public class SettingsPrefixEditActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Holds the stored prefixes followed by the add-row label as the last element; the adapter and
   * checkedMap use the same positions.
   */
  private List prefixes;
  PrefixAdapter adapter;
  private ListView listView;
  /**
   * Maps each list position to whether its row is checked. Keys run from 0 to prefixes.size() - 1,
   * and the add-row entry stays false because a click on that row returns before toggling.
   */
  private HashMap checkedMap = new HashMap();
  private boolean colorSelect;
  private Button saveButton;
  private SettingsStore settings;

  private void initialize() { // onCreate()

    settings = SettingsStore.create(this);
    setupViews();
  }

  private void setupViews() { // initialize()

    setContentView(R.layout.act_settings_prefix_edit);

    Button btnCancel = findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(this);

    saveButton = findViewById(R.id.prefix_edit_save_button);
    saveButton.setOnClickListener(this);

    BackgroundTasks helper = BackgroundTasks.getInstance();
    AccountType accountType = helper.getAccountType();
    // With color on, the save button takes the drawable for the current account type, falling back
    // to the device drawable. With color off, only CLOUD keeps its own drawable and every other
    // type uses the share drawable.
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

    // Starts disabled because no rows are checked yet; updateSaveButton enables it once one is.
    saveButton.setEnabled(false);

    prefixes = new ArrayList();
    String[] prefixArray = settings.getUserPrefix();
    for (int i = 0; i < prefixArray.length; i++) {
      prefixes.add(prefixArray[i]);
    }
    // The add row is always last, so with N stored prefixes it sits at position N.
    prefixes.add("番号を追加");

    // Runs after the add row is appended so that every adapter position, the last included, has an
    // entry that getView and hasCheckedItem can unbox.
    for (int i = 0; i < prefixes.size(); ++i) {
      checkedMap.put(i, false);
    }

    listView = findViewById(R.id.listview);
    adapter = new PrefixAdapter(this, R.layout.act_settings_prefix_edit_row);
    listView.setAdapter(adapter);
    listView.setScrollingCacheEnabled(false);
    listView.setItemsCanFocus(false);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
  }

  /**
   * Returns true at the first checked position it finds. When no stored prefixes exist, only the
   * add row's false entry is present and the result is false.
   */
  private boolean hasCheckedItem() {
    for (int i = 0; i < checkedMap.size(); i++) {
      if ((boolean) checkedMap.get(i)) {
        return true;
      }
    }
    return false;
  }

  private void updateSaveButton() {
    if (hasCheckedItem()) {
      saveButton.setEnabled(true);
    } else {
      saveButton.setEnabled(false);
    }
  }

  @Override
  protected void handleActivityResult(RequestCodeContract.Result result) {

    int responseCode = result.getResultCode();
    result.getData();

    // Request code 1 is the value the add row passes as EXTRA_KEY_REQUEST_CODE. On RESULT_OK this
    // screen also finishes with RESULT_OK so its caller can reload; a cancelled add leaves this
    // screen open.
    switch (result.getRequestCode()) {
      case 1: // returned from SettingsPrefixNumberAddActivity
        if (Activity.RESULT_OK == responseCode) {
          Intent data = new Intent();
          setResult(Activity.RESULT_OK, data);
          finish();
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.prefix_edit_save_button:
        String message = getResources().getString(R.string.dialog_prefix_remove_confirm);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setOkCancelArgs(null, message, new ConfirmDialogFragment.OkCancelListener() {
          @Override
          public void onPositiveClick() {

            // The selected AddOnOption value tracks a user prefix by position: prefix index i
            // corresponds to value i + 3. Walking from the end keeps lower indices valid while
            // removing. For example, with prefixes A, B, C and selected 5 (C), deleting A gives ct
            // 1 and saves value 4, where C now sits. Deleting C itself instead resets the option
            // to NONE.
            int selected = settings.getAddPrefix().getValue();
            boolean selectedTopical = false;
            int ct = 0;
            for (int i = checkedMap.size() - 1; i >= 0; --i) {
              if ((boolean) checkedMap.get(i)) {
                prefixes.remove(i);

                if ((i + 3) == selected) {
                  selectedTopical = true;
                } else if ((i + 3) < selected) {
                  ++ct;
                }
              }
            }
            // Drops the add-row label so only real prefixes are saved. The loop above never
            // removes it, because its checkedMap entry is false.
            prefixes.remove("番号を追加");
            settings.setUserPrefix((String[]) prefixes.toArray(new String[prefixes.size()]));
            if (selectedTopical) {
              settings.setAddPrefix(AddOnOption.NONE);
            } else if (ct > 0) {
              settings.setAddPrefix(AddOnOption.fromValue(selected - ct));
            }

            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
          }

          @Override
          public void onNegativeClick() {

            // Cancel
          }
        });
        // Deletion happens only in onPositiveClick; the negative button leaves the list and the
        // settings unchanged.
        dialog.show(getSupportFragmentManager(), "");
        break;


      case R.id.btn_cancel:
        finish();
        break;
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // Defaults to true, so without the extra the save button gets the account-specific drawable.
    colorSelect = intent.getBooleanExtra("COLOR_SELECT", true);

    initialize();
  }

  private static class ViewHolder {

    LinearLayout rowLayout;
    TextView labelView;
    CheckBox checkBox;
    ColorStateList defaultColors;
  }

  private class PrefixAdapter extends BaseAdapter {

    private int layoutRes;
    private LayoutInflater inflater;

    public PrefixAdapter(Context context, int resLayout) {

      layoutRes = resLayout;
      // Obtains the system LayoutInflater through its service name.
      inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public int getCount() {
      return (prefixes != null)
          ? prefixes.size()
          : 0;
    }

    @Override
    public Object getItem(int position) {
      return (prefixes != null)
          ? prefixes.get(position)
          : null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      final ViewHolder holder;

      if (convertView == null) {
        // new
        convertView = inflater.inflate(layoutRes, null);

        // create viewholder
        holder = new ViewHolder();

        holder.rowLayout = convertView.findViewById(R.id.row_layout);
        holder.labelView = convertView.findViewById(R.id.p_textview);
        holder.defaultColors = holder.labelView.getTextColors();
        holder.checkBox = convertView.findViewById(R.id.p_checkbox);

        convertView.setTag(holder);
      } else {
        // reuse
        holder = (ViewHolder) convertView.getTag();
      }

      holder.labelView.setText((CharSequence) prefixes.get(position));

      // The add row hides its checkbox. At position 5, meaning five prefixes already exist, it is
      // greyed out and the click handler below ignores it, so this screen offers no add once five
      // prefixes exist.
      if (prefixes.get(position) == "番号を追加") {// 最終行
        holder.checkBox.setVisibility(View.GONE);
        if (position == 5) {
          holder.labelView.setTextColor(Color.GRAY);
        }
      } else {
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.labelView.setTextColor(holder.defaultColors);
        holder.checkBox.setChecked((boolean) checkedMap.get(position));
      }

      // The listener reads the row's position back from this tag each time it fires.
      holder.rowLayout.setTag(position);
      holder.rowLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          int pos = (int) v.getTag();
          if (prefixes.get(pos) == "番号を追加") {
            if (position < 5) {
              Intent intent = new Intent(getApplicationContext(), SettingsPrefixNumberAddActivity.class);
              intent.putExtra("COLOR_SELECT", colorSelect);
              intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
              resultLauncher.launch(intent);
            }
            return;
          }
          // Flips the stored state and makes the visible checkbox match. It then re-checks whether
          // any row is checked to enable or disable saving.
          boolean state = (boolean) checkedMap.get(pos);
          checkedMap.put(pos, !state);
          holder.checkBox.setChecked(!state);

          updateSaveButton();

        }
      });

      return convertView;
    }
  }
}

/*
 * Lets the user pick one of four sync-setting values and returns the choice to the calling screen
 * as a result. onCreate reads the current value from the SELECT_VAL extra. setupViews builds the
 * screen and checks the matching radio button, and registerSyncReceiver keeps that check in step
 * with settings-change broadcasts while the screen is open. Tapping a radio button or the row
 * around it puts the value in SELECT_VAL, sets RESULT_OK and finishes at once. The header exit
 * button finishes without setting a result.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

import app.settings.SettingsStore;

import base.BaseActivity;

import jp.ralnetro.android.smartphonebook.R;

public class SettingsSyncActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Position i holds the setting value that radio button i stands for, so the list size must
     * equal radioCount; index 3 maps to 255 rather than 3.
     */
    private static final List selectableValues = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 255));
    /**
     * The caller's current setting, which defaults to 0 when the extra is missing; the sync-change
     * receiver also overwrites it.
     */
    private int selectedValue; // 選択済み同期設定
    private RadioGroup radioGroup;
    private int radioCount = 4; // ラジオボタン数
    RadioButton[] radioButtons = new RadioButton[radioCount];
    private HashMap valueMap = new HashMap();

    /**
     * Stays null until registerSyncReceiver runs; onDestroy checks this before unregistering.
     */
    private BroadcastReceiver syncReceiver = null;


    /**
     * 初期処理.
     */
    private void initialize() {

        // 画面セットアップ
        setupViews();
    }

    /**
     * 画面セットアップ.
     */
    private void setupViews() {
        setContentView(2131427574);

        // ヘッダー
        Button exitButton = (Button) findViewById(R.id.p_header_exit_btn);
        exitButton.setOnClickListener(this);

        radioGroup = (RadioGroup) findViewById(R.id.p_radio);

        // ID名からラジオボタンとレイアウトを取得し、インデックスをタグに設定する
        String tagString = "";
        LinearLayout[] layoutsSync = new LinearLayout[radioCount];
        int resourceId = 0;
        // Views are looked up by name, so the layout must hold ids p_radiobutton_0 to
        // p_radiobutton_3 and p_layout_0 to p_layout_3. If one is missing, getIdentifier returns
        // 0, the view is null and the setOnClickListener call throws.
        for (int i = 0; i < radioCount; i++) {
            tagString = "p_radiobutton_" + String.valueOf(i);
            resourceId = getResources().getIdentifier(tagString, "id", getPackageName());
            radioButtons[i] = findViewById(resourceId);
            radioButtons[i].setOnClickListener(v -> {
                // The tag is set right after this listener and before any click can arrive, so it
                // always holds the Integer index. Example: tapping index 1 returns 1, and tapping
                // index 3 returns 255.
                int selectedIndex = (int) v.getTag();
                int valueSelected = selectedIndex;
                /*インデックス3の場合、設定値を特殊な値255に変換する*/
                if (selectedIndex == 3) {
                    valueSelected = 255;
                }
                Intent intent = new Intent();
                intent.putExtra("SELECT_VAL", valueSelected);
                setResult(RESULT_OK, intent);
                finish();
            });
            radioButtons[i].setTag(i);

            tagString = "p_layout_" + String.valueOf(i);
            resourceId = getResources().getIdentifier(tagString, "id", getPackageName());
            layoutsSync[i] = (LinearLayout) findViewById(resourceId);
            // Each row repeats the button's handler, so tapping the label area returns the same
            // value as tapping the button.
            layoutsSync[i].setOnClickListener(v -> {
                int selectedIndex = (int) v.getTag();
                int valueSelected = selectedIndex;
                /*インデックス3の場合、設定値を特殊な値255に変換する*/
                if (selectedIndex == 3) {
                    valueSelected = 255;
                }
                Intent intent = new Intent();
                intent.putExtra("SELECT_VAL", valueSelected);
                setResult(RESULT_OK, intent);
                finish();
            });
            layoutsSync[i].setTag(i);
        }

        // 選択済み項目に応じて、選択後チェックを入れる
        boolean isChecked = false;
        // Matches by value, not by index: a selectedValue of 255 checks button 3. The boxed list
        // element is compared with the autoboxed int, so equal numbers match.
        for (int i = 0; i < radioCount; i++) {
            if (selectableValues.get(i).equals(selectedValue)) {
                radioGroup.check(radioButtons[i].getId());
                isChecked = true;
            }
        }

        // 未選択の場合、最初の項目を選択する
        if (!isChecked){
            // A value that is not in the list, such as 7, would leave nothing checked, so the
            // first choice is shown as selected instead.
            radioGroup.check(radioButtons[0].getId());
        }
    }

    private void registerSyncReceiver() {
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "jp.ralnetro.android.smartphonebook/SYNC_SETTINGS_CHANGE":
                        //同期設定更新通知を受けた場合
                        //同期設定を読み出し
                        SettingsStore settings = SettingsStore.create(SettingsSyncActivity.this);
                        // Unlike setupViews, this refresh has no fallback: an unknown value leaves
                        // the previous check in place.
                        selectedValue = settings.getSyncPeriodic();
                        // 選択済み項目に応じて、選択後チェックを入れる
                        for (int i = 0; i < radioCount; i++) {
                            if (selectableValues.get(i).equals(selectedValue)) {
                                radioGroup.check(radioButtons[i].getId());
                            }
                        }
                        break;
                }
            }
        };

        // 同期設定変更通知にフィルタを設定して登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.ralnetro.android.smartphonebook/SYNC_SETTINGS_CHANGE");
        // From API 34 the flag overload is used, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the header exit button is registered with this listener, and finishing here sets no
        // result.
        switch (v.getId()) {
            case R.id.p_header_exit_btn:
                // 戻る
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // 同期設定を取得
        Intent intent = getIntent();
        selectedValue = intent.getIntExtra("SELECT_VAL", 0);
        // 初期化処理
        initialize();

        // Must run after initialize, because the receiver writes to radioGroup and radioButtons,
        // which setupViews fills.
        registerSyncReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregistering here keeps the receiver from outliving the activity it refers to.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }
}

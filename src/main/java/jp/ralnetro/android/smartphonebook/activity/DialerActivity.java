/*
 * Implements a phone dialer screen. Keypad buttons, long presses and clipboard actions edit the
 * number shown in numberText, and every edit goes through setNumberText. That method strips
 * punctuation and starts, restarts or destroys loader 1, so contacts matching the prefix-free
 * number appear in the NumberSearchList. A picker lets the user put "186", "184" or a user prefix
 * from blockedPrefixes in front of the number, or strip it; prefixDisabled carries that choice to
 * callNumber, which builds the final number and fires ACTION_CALL. Permission results are stored
 * in fields and handled in a task posted to the main looper, and permissionRequested survives
 * recreation through the saved state.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.account.UserSession.SessionState;
import base.BaseActivity;
import app.server.CarrierType;
import app.contacts.ButtonLabels.ButtonLabel;
import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;
import app.data.ContactsManager;
import account.AccountType;
import app.dialer.DialNumberHelper;
import app.dialer.DirectDialHelper;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.ConfirmDialogFragment.CancelListener;
import app.contacts2.ConfirmDialogFragment.OkOnlyListener;
import app.contacts2.PermissionsContract.PermissionsResult;
import androidx.loader.content.Loader;
import app.log.LogBuilder;
import app.log.StringUtils;
import account.model.DataReader;
import app.query.ContactSelectionBuilder;
import app.settings.SettingsStore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.ItemPickerDialog;
import jp.ralnetro.android.smartphonebook.activity.parts.ItemPickerDialog.OnItemSelectListener;
import jp.ralnetro.android.smartphonebook.activity.parts.ItemPickerDialog.PickerItem;
import jp.ralnetro.android.smartphonebook.activity.parts.NumberSearchList;

public class DialerActivity extends BaseActivity implements View.OnClickListener,
        View.OnLongClickListener, LoaderManager.LoaderCallbacks, NumberSearchList.OnNumberSelectListener {

    /**
     * Displayed number and the single source of the digits that every edit, search and call reads;
     * setNumberText is the only writer in this class.
     */
    private TextView numberText;
    private NumberSearchList numberSearchList;
    /**
     * Number from the PHONE_NUMBER extra, or "" when absent; it is shown in onCreate, or later in
     * the permission handler once contacts access is granted.
     */
    private String initialNumber;
    /**
     * Taken from the CM_ADD_CALL extra; selects initViewsForAddCall, and makes callNumber delay
     * the call and finish the activity.
     */
    private boolean fromAddCall = false;

    /**
     * Set true only by the picker's disable option, so callNumber skips adding the default prefix;
     * it is passed to the resolver helpers and reset to false once a call is started or resolution
     * yields nothing.
     */
    private boolean prefixDisabled = false;

    /**
     * Copied from the permission callback so the posted Runnable in onPermissionResult can read it
     * after the callback has returned.
     */
    private int permissionRequestCode;

    private int[] permissionGrantResults;

    /**
     * User prefixes from settings when the option is enabled, otherwise an empty array. Both init
     * methods set it in onCreate before the first setNumberText, which needs it through
     * getNumberWithoutPrefix.
     */
    private String[] blockedPrefixes;

    /**
     * Filtered cursor currently shown in the list; it is closed when a newer one replaces it and
     * in onDestroy.
     */
    private Cursor searchCursor = null;

    /**
     * Raw cursor from the last delivered load, kept only to recognise a repeat delivery of the
     * same object.
     */
    private Cursor lastLoadedCursor = null;

    /**
     * True while a permission request is outstanding; saved as "requested_permission" so a
     * recreated activity does not request again.
     */
    private boolean permissionRequested = false;

    /**
     * 入力された番号に発信する
     */
    private void callNumber() {
        // Without CALL_PHONE nothing is dialed; the permission result handler calls this method
        // again once all results are granted.
        if (!PermissionUtils.hasPermissions(this, android.Manifest.permission.CALL_PHONE)) {
            permissionRequested = true;
            requestCallPermission();
            return;
        }
        // sanitizeNumber already drops every character outside 0-9 * # + , ; so "03-1234 5678"
        // becomes "0312345678"; an empty result means nothing is dialed.
        String number = sanitizeNumber(numberText.getText().toString()).replaceAll("-", "");
        if (!"".equals(number)) {
            final ContactsManager contactsManager = ContactsManager.getInstance();
            SessionState loginStatus = contactsManager.getLoginStatus();
            CarrierType userId = contactsManager.getUserId();
            boolean auOfficeNumber = SettingsStore.create(this).isAuOfficeNumber();

            String dialNumber;
            // The resolver path is taken only when all three hold: logged in, the office-number
            // setting is on, and the user id is KDDI.
            if (loginStatus.equals(SessionState.LOGIN) && auOfficeNumber && userId.equals(CarrierType.KDDI)) {

                dialNumber = resolveDialableNumber(number);
                // A null or empty resolved number cancels the call and clears the disable flag.
                if (dialNumber == null || dialNumber.equals("")) {
                    prefixDisabled = false;
                    return;
                }
            } else {
                // This path dials the displayed text as it is, not the sanitized copy used for the
                // empty check above.
                dialNumber = numberText.getText().toString();
                // The configured default prefix is prepended only when the user has not disabled
                // prefixes and the text has no 186, 184 or user prefix yet; with text "0312345678"
                // and a configured prefix "184", "1840312345678" is dialed.
                if ((!prefixDisabled) && (!hasKnownPrefix(dialNumber))) {
                    dialNumber = SettingsStore.create(this).getAddPrefix().getPrefix(this) + dialNumber;
                }
            }
            // Add-call mode posts the call 10 ms later on the main looper and finishes this screen
            // at once.
            if (fromAddCall) {
                //通話中に発信する場合は10ms待ってコール
                final String finalDialNumber = dialNumber;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Uri number = Uri.parse("tel:" + finalDialNumber);
                        Intent intent = new Intent(Intent.ACTION_CALL, number);
                        startActivity(intent);
                        prefixDisabled = false;
                    }
                }, 10);
                finish();
            } else {
                // Normal mode dials at once and clears the disable flag, so the next call applies
                // the default prefix again.
                Uri uri = Uri.parse("tel:" + dialNumber);
                startActivity(new Intent(Intent.ACTION_CALL, uri));
                prefixDisabled = false;
            }
        }
    }

    /**
     * 削除処理
     *
     * @param clearAll すべて削除（true）／一文字削除
     */
    private void deleteDigits(boolean clearAll) {
        // With clearAll the builder stays empty, so setNumberText("") clears the display and the
        // search; otherwise the last character is removed, and empty text stays empty.
        StringBuilder builder = new StringBuilder();
        if (!clearAll) { // 一文字削除
            builder.append(numberText.getText().toString());
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        setNumberText(builder.toString());
    }

    /**
     * 後に番号を追加
     *
     * @param str 追加する文字列
     */
    private void appendText(String str) {
        // Routed through setNumberText so the contact search refreshes after each key press.
        setNumberText(numberText.getText().toString() + str);
    }

    /**
     * Phone番号のPrefix付与処理
     */
    private void showCallPrefixMenu() {
        // The three fixed options come first, followed by one entry per user prefix; the listener
        // tells the choices apart by comparing the item subtitle with these same strings.
        List<PickerItem> items = new ArrayList<>();
        items.add(new PickerItem(null, getString(R.string.prefix_disable)));
        items.add(new PickerItem(null, getString(R.string.prefix_casual)));
        items.add(new PickerItem(null, getString(R.string.prefix_private)));

        if (blockedPrefixes != null) {
            for (String p : blockedPrefixes) {
                items.add(new PickerItem(null, p));
            }
        }

        ItemPickerDialog picker = new ItemPickerDialog();
        picker.setItems(getString(R.string.prefix_dialog_title), items);
        picker.setOnItemSelectListener(new OnItemSelectListener() {
            @Override
            public void onItemSelected(PickerItem item) {
                // Every branch below works on this snapshot of the text taken when the item was
                // chosen.
                String currentNumber = getNumberText();

                // Disable: removes a leading 186 or 184, or the first matching user prefix, and
                // sets prefixDisabled so callNumber adds no default prefix.
                if (getString(R.string.prefix_disable).equals(item.getSubtitle())) {
                    if (currentNumber.startsWith("186")) {
                        setNumberText(currentNumber.replaceFirst("186", ""));
                    } else if (currentNumber.startsWith("184")) {
                        setNumberText(currentNumber.replaceFirst("184", ""));
                    }

                    for (String p : blockedPrefixes) {
                        if (currentNumber.startsWith(p)) {
                            // replaceFirst takes a regular expression, so the prefix is quoted to
                            // make characters such as "+" or "*" match literally.
                            setNumberText(currentNumber.replaceFirst(Pattern.quote(p), ""));
                            break;
                        }
                    }
                    prefixDisabled = true;
                    return;
                } else if (getString(R.string.prefix_casual).equals(item.getSubtitle())) {
                    if (!currentNumber.startsWith("186")) {
                        if (currentNumber.startsWith("184")) {
                            setNumberText(currentNumber.replaceFirst("184", "186"));
                        } else if (hasBlockedPrefix(currentNumber)) {
                            for (String p : blockedPrefixes) {
                                if (currentNumber.startsWith(p)) {
                                    setNumberText(currentNumber.replaceFirst(Pattern.quote(p), "186"));
                                    break;
                                }
                            }
                        } else {
                            setNumberText("186" + currentNumber);
                        }
                    }
                    prefixDisabled = false;
                } else if (getString(R.string.prefix_private).equals(item.getSubtitle())) {
                    if (!currentNumber.startsWith("184")) {
                        if (currentNumber.startsWith("186")) {
                            setNumberText(currentNumber.replaceFirst("186", "184"));
                        } else if (hasBlockedPrefix(currentNumber)) {
                            for (String p : blockedPrefixes) {
                                if (currentNumber.startsWith(p)) {
                                    setNumberText(currentNumber.replaceFirst(Pattern.quote(p), "184"));
                                    break;
                                }
                            }
                        } else {
                            setNumberText("184" + currentNumber);
                        }
                    }
                    prefixDisabled = false;
                } else {
                    for (String p : blockedPrefixes) {
                        if (p.equals(item.getSubtitle())) {
                            if (currentNumber.startsWith("186")) {
                                setNumberText(currentNumber.replaceFirst("186", p));
                            } else if (currentNumber.startsWith("184")) {
                                setNumberText(currentNumber.replaceFirst("184", p));
                            } else {
                                if (hasBlockedPrefix(currentNumber)) {
                                    for (String p2 : blockedPrefixes) {
                                        if (currentNumber.startsWith(p2)) {
                                            setNumberText(currentNumber.replaceFirst(Pattern.quote(p2), p));
                                            break;
                                        }
                                    }
                                } else {
                                    setNumberText(p + currentNumber);
                                }
                            }
                            prefixDisabled = false;
                        }
                    }
                }
            }
        });
        picker.show(getSupportFragmentManager(), "");
    }

    /**
     * 電話番号シェア
     */
    private void shareNumber() {
        // Hands the displayed text, including any prefix, to the SMS composer.
        String number = getNumberText();
        IntentLauncher.composeSms(this, number);
    }

    /**
     * Limits the contact search to the accounts in the display filter's account mask and drops its
     * excluded accounts; onCreateLoader uses it for each load.
     */
    private ContactSelectionBuilder buildSearchParams() {
        ContactSelectionBuilder params = ContactSelectionBuilder.create();
        params.setAccountScope(AccountType.fromCode(getDisplayFilter().getAccountMask()));
        params.setExcludedAccounts(getDisplayFilter().getExcludedAccounts());
        return params;
    }

    /**
     * Shorthand for the current displayed text, used by the prefix picker, sharing, search
     * selection and clipboard code.
     */
    private String getNumberText() {
        return numberText.getText().toString();
    }

    /**
     * 先頭の+81を0に置き換え、発信プレフィックスを除いた番号を返す
     */
    private String getNumberWithoutPrefix() {
        // Produces the search key, so prefix digits do not stop numbers from matching.
        // "+81312345678" becomes "0312345678", and "1840312345678" becomes "0312345678". At most
        // one prefix is removed, with 186 and 184 checked before user prefixes.
        String number = numberText.getText().toString();

        if (number.startsWith("+81")) {
            number = number.replaceFirst("\\+81", "0");
        }

        if (number.startsWith("186")) {
            return number.replaceFirst("186", "");
        } else if (number.startsWith("184")) {
            return number.replaceFirst("184", "");
        }

        for (String p : blockedPrefixes) {
            if (number.startsWith(p)) {
                return number.replaceFirst(Pattern.quote(p), "");
            }
        }

        return number;
    }

    /**
     * 画面の初期化
     */
    private void initViews() {
        // Wires the normal layout: header buttons, the number view with its cut/copy/paste context
        // menu, the search list, and keypad images taken from ButtonLabel.
        setTitleBarVisible(false);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_ccall).setOnClickListener(this);
        numberText = (TextView) findViewById(R.id.tv_number_button);
        numberText.setTextColor(ContextCompat.getColor(this, ButtonLabel.DB_TEXT.getResourceId()));
        registerForContextMenu(numberText);

        numberSearchList = (NumberSearchList) findViewById(R.id.dialer_list);
        // Selecting a row in the list comes back through onNumberSelected.
        numberSearchList.setOnActionListener(this);

        // 1-9 ...tag
        ImageButton number1 = (ImageButton) findViewById(R.id.btn_num1);
        number1.setImageResource(ButtonLabel.DIALER_NUMBER1_BTN.getResourceId());
        number1.setOnClickListener(this);
        ImageButton number2 = (ImageButton) findViewById(R.id.btn_num2);
        number2.setImageResource(ButtonLabel.DIALER_NUMBER2_BTN.getResourceId());
        number2.setOnClickListener(this);
        ImageButton number3 = (ImageButton) findViewById(R.id.btn_num3);
        number3.setImageResource(ButtonLabel.DIALER_NUMBER3_BTN.getResourceId());
        number3.setOnClickListener(this);
        ImageButton number4 = (ImageButton) findViewById(R.id.btn_num4);
        number4.setImageResource(ButtonLabel.DIALER_NUMBER4_BTN.getResourceId());
        number4.setOnClickListener(this);
        ImageButton number5 = (ImageButton) findViewById(R.id.btn_num5);
        number5.setImageResource(ButtonLabel.DIALER_NUMBER5_BTN.getResourceId());
        number5.setOnClickListener(this);
        ImageButton number6 = (ImageButton) findViewById(R.id.btn_num6);
        number6.setImageResource(ButtonLabel.DIALER_NUMBER6_BTN.getResourceId());
        number6.setOnClickListener(this);
        ImageButton number7 = (ImageButton) findViewById(R.id.btn_num7);
        number7.setImageResource(ButtonLabel.DIALER_NUMBER7_BTN.getResourceId());
        number7.setOnClickListener(this);
        ImageButton number8 = (ImageButton) findViewById(R.id.btn_num8);
        number8.setImageResource(ButtonLabel.DIALER_NUMBER8_BTN.getResourceId());
        number8.setOnClickListener(this);
        ImageButton number9 = (ImageButton) findViewById(R.id.btn_num9);
        number9.setImageResource(ButtonLabel.DIALER_NUMBER9_BTN.getResourceId());
        number9.setOnClickListener(this);

        // ...tag
        ImageButton numberStar = (ImageButton) findViewById(R.id.btn_star);
        numberStar.setImageResource(ButtonLabel.DIALER_ASTERISK_BTN.getResourceId());
        numberStar.setOnClickListener(this);
        // Long press on star types "," instead of its tag.
        numberStar.setOnLongClickListener(this);

        // +
        ImageButton number0 = (ImageButton) findViewById(R.id.btn_num0);
        number0.setImageResource(ButtonLabel.DIALER_NUMBER0_BTN.getResourceId());
        number0.setOnClickListener(this);
        // Long press on 0 types "+".
        number0.setOnLongClickListener(this);

        // ;
        ImageButton numberSlash = (ImageButton) findViewById(R.id.btn_slash);
        numberSlash.setImageResource(ButtonLabel.DIALER_SHARP_BTN.getResourceId());
        numberSlash.setOnClickListener(this);
        // This button shows the sharp image; a long press types ";".
        numberSlash.setOnLongClickListener(this);

        // -- others START --
        ImageButton callButton = (ImageButton) findViewById(R.id.btn_call);
        callButton.setImageResource(ButtonLabel.DIALER_CALL_BTN.getResourceId());
        callButton.setOnClickListener(this);

        // Opens the add-contact picker, which uses the current number.
        findViewById(R.id.btn_call_add).setOnClickListener(this);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_backspace);
        backButton.setOnClickListener(this);
        // A long press on backspace clears the whole number.
        backButton.setOnLongClickListener(this);

        // User prefixes are loaded only when the option is enabled; the empty array otherwise
        // keeps every prefix loop valid, with nothing to match.
        if (ContactsManager.getInstance().isOptionEnabled()) {
            blockedPrefixes = SettingsStore.create(this).getUserPrefix();
        } else {
            blockedPrefixes = new String[0];
        }
        // -- others END --

    }

    /**
     * Same wiring as initViews but with fixed drawables, another text colour and call image, and
     * the add-contact button hidden.
     */
    private void initViewsForAddCall() {
        setTitleBarVisible(false);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_ccall).setOnClickListener(this);
        numberText = (TextView) findViewById(R.id.tv_number_button);
        numberText.setTextColor(ContextCompat.getColor(this, 2131034166));
        registerForContextMenu(numberText);

        numberSearchList = (NumberSearchList) findViewById(R.id.dialer_list);
        numberSearchList.setOnActionListener(this);

        // 1-9 ...tag
        ImageButton number1 = (ImageButton) findViewById(R.id.btn_num1);
        // 1
        number1.setImageResource(R.drawable.ic_number_1_up_s);
        number1.setOnClickListener(this);
        ImageButton number2 = (ImageButton) findViewById(R.id.btn_num2);
        // 2
        number2.setImageResource(R.drawable.ic_number_2_up_m);
        number2.setOnClickListener(this);
        ImageButton number3 = (ImageButton) findViewById(R.id.btn_num3);
        // 3
        number3.setImageResource(R.drawable.ic_number_3_up_m);
        number3.setOnClickListener(this);
        ImageButton number4 = (ImageButton) findViewById(R.id.btn_num4);
        // 4
        number4.setImageResource(R.drawable.ic_number_4_up_m);
        number4.setOnClickListener(this);
        ImageButton number5 = (ImageButton) findViewById(R.id.btn_num5);
        // 5
        number5.setImageResource(R.drawable.ic_number_5_up_m);
        number5.setOnClickListener(this);
        ImageButton number6 = (ImageButton) findViewById(R.id.btn_num6);
        // 6
        number6.setImageResource(R.drawable.ic_number_6_up_m);
        number6.setOnClickListener(this);
        ImageButton number7 = (ImageButton) findViewById(R.id.btn_num7);
        // 7
        number7.setImageResource(R.drawable.ic_number_7_up_m);
        number7.setOnClickListener(this);
        ImageButton number8 = (ImageButton) findViewById(R.id.btn_num8);
        // 8
        number8.setImageResource(R.drawable.ic_number_8_up_m);
        number8.setOnClickListener(this);
        ImageButton number9 = (ImageButton) findViewById(R.id.btn_num9);
        // 9
        number9.setImageResource(R.drawable.ic_number_9_up_m);
        number9.setOnClickListener(this);

        // ...tag
        ImageButton numberStar = (ImageButton) findViewById(R.id.btn_star);
        // ＊
        numberStar.setImageResource(R.drawable.ic_dialer_marker_01_up_m);
        numberStar.setOnClickListener(this);
        numberStar.setOnLongClickListener(this);

        // +
        ImageButton number0 = (ImageButton) findViewById(R.id.btn_num0);
        // 0
        number0.setImageResource(R.drawable.ic_number_0_up_m);
        number0.setOnClickListener(this);
        number0.setOnLongClickListener(this);

        // ;
        ImageButton numberSlash = (ImageButton) findViewById(R.id.btn_slash);
        // ＃
        numberSlash.setImageResource(R.drawable.ic_dialer_marker_02_up_m);
        numberSlash.setOnClickListener(this);
        numberSlash.setOnLongClickListener(this);

        // -- others START --
        ImageButton callButton = (ImageButton) findViewById(R.id.btn_call);
        callButton.setImageResource(2131951645);
        callButton.setOnClickListener(this);

        // INVISIBLE hides the button but keeps its space in the layout.
        findViewById(R.id.btn_call_add).setVisibility(View.INVISIBLE);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_backspace);
        // 矢印削除ボタン
        backButton.setOnClickListener(this);
        backButton.setOnLongClickListener(this);

        if (ContactsManager.getInstance().isOptionEnabled()) {
            blockedPrefixes = SettingsStore.create(this).getUserPrefix();
        } else {
            blockedPrefixes = new String[0];
        }
        // -- others END --

    }

    /**
     * True when the text starts with any user prefix; with the empty array used when the option is
     * off it is always false.
     */
    private boolean hasBlockedPrefix(String currentNumber) {
        for (String p : blockedPrefixes) {
            if (currentNumber.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Punctuation is stripped before display. The loader is then driven by the prefix-free number:
     * when it is non-empty, loader 1 is created or restarted, and onCreateLoader reads the new
     * text. When it is empty, as with text "184" alone, the loader is destroyed and the list is
     * emptied.
     */
    private void setNumberText(String numberText) {
        this.numberText.setText(StringUtils.stripPunctuation(numberText));
        LoaderManager manager = LoaderManager.getInstance(this);
        if (StringUtils.isNotEmpty(getNumberWithoutPrefix())) {
            if (manager.getLoader(1) == null) {
                manager.initLoader(1, null, this);
            } else {
                manager.restartLoader(1, null, this);
            }
        } else {
            if (manager.getLoader(1) != null) {
                manager.destroyLoader(1);
            }
            if (numberSearchList != null) {
                numberSearchList.setAdapter((Cursor) null);
            }
        }
    }

    /**
     * The helper is chosen by comparing the stored BCD setting with a fixed value; both helpers
     * receive the current disable flag and may return null or "" to cancel.
     */
    private String resolveDialableNumber(String targetNumber) {
        String au_office = SettingsStore.create(this).getAuOfficeNumberBcd();
        if (au_office.equals("007726")) {
            return DirectDialHelper.resolveDialNumber(this, targetNumber, prefixDisabled);
        } else {
            return DialNumberHelper.resolveCallNumber(this, targetNumber, prefixDisabled);
        }
    }

    /**
     * Hyphens, spaces, brackets and letters fail this test.
     */
    private static boolean isDialChar(char c) {
        // 発信に使える文字: 0-9 * # + , ;
        return c == '0' || c == '1' || c == '2' || c == '3' || c == '4'
                || c == '5' || c == '6' || c == '7' || c == '8'
                || c == '9'
                || c == '#' || c == '+' || c == ';' || c == ',' || c == '*';
    }

    /**
     * Keeps dialable characters in their original order, so "(03) 1234-5678" becomes "0312345678"
     * and "+81 3,1" becomes "+813,1".
     */
    public String sanitizeNumber(String phone) {
        StringBuffer buf = new StringBuffer();
        int len = phone.length();
        for (int i = 0; i < len; i++) {
            char c = phone.charAt(i);
            if (isDialChar(c)) {
                buf.append(String.valueOf(c));
            }
        }
        return new String(buf);
    }

    /**
     * Used by callNumber so the default prefix is not added on top of 186, 184 or a user prefix
     * already typed.
     */
    private boolean hasKnownPrefix(String number) {
        boolean hasKnownPrefix = false;
        if (number.startsWith("186") || number.startsWith("184")) {
            hasKnownPrefix = true;
        }
        if (hasBlockedPrefix(number)) {
            hasKnownPrefix = true;
        }
        return hasKnownPrefix;
    }

    /**
     * Two choices: create a new contact or add the number to an existing one; both pass the
     * displayed text including any prefix.
     */
    private void showAddContactMenu() {
        List<PickerItem> items = new ArrayList<>();
        items.add(new PickerItem(null, getString(R.string.add_contact)));
        items.add(new PickerItem(null, getString(R.string.add_existcontact)));

        ItemPickerDialog picker = new ItemPickerDialog();
        picker.setItems(getString(R.string.add_contact_dialog_title), items);
        picker.setOnItemSelectListener(new OnItemSelectListener() {
            @Override
            public void onItemSelected(PickerItem item) {
                if (getString(R.string.add_contact).equals(item.getSubtitle())) {
                    Intent i = new Intent(DialerActivity.this, EditActivity.class);
                    SessionState loginStatus = ContactsManager.getInstance().getLoginStatus();
                    // IS_SERVER and DB_TYPE both follow the login state: logged in gives true and
                    // Private, otherwise false and Device.
                    i.putExtra("IS_SERVER", loginStatus.equals(SessionState.LOGIN));
                    AccountType accountType = AccountType.Private;
                    if (!ContactsManager.getInstance().getLoginStatus().equals(SessionState.LOGIN)) {
                        accountType = AccountType.Device;
                    }
                    i.putExtra("DB_TYPE", accountType.getValue());
                    i.putExtra("PHONE_NUMBER", numberText.getText().toString());
                    startActivity(i);
                } else {
                    // The existing-contact choice opens contact selection with function type 6 and
                    // the number as TEL1.
                    Intent i = new Intent(DialerActivity.this, SelectContactsActivity.class);
                    i.putExtra("EXTRA_KEY_FUNC_TYPE", 6);
                    i.putExtra("EXTRA_KEY_TEL1", numberText.getText().toString());
                    startActivity(i);
                }
            }
        });
        picker.show(getSupportFragmentManager(), "");
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only loader 1 exists; it searches with the prefix-free number and account scope current
        // at creation, which is why setNumberText restarts it after each edit.
        switch (id) {
            case 1:
                return ContactsManager.getInstance().searchPhoneNumber(getNumberWithoutPrefix(), buildSearchParams());
            default:
                return null;
        }
    }

    /**
     * Nothing to release here; the displayed filtered cursor is closed in applySearchResult and
     * onDestroy.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void applySearchResult(Loader loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                // A null cursor leaves the previous results on screen.
                if (cursor == null) {
                    return;
                }
                // Identity check: a repeat delivery of the same cursor would otherwise be filtered
                // again and close the cursor the list is showing.
                if (lastLoadedCursor == cursor) {
                    // already displayed
                    return;
                }
                lastLoadedCursor = cursor;

                // The filtered cursor is installed before the old one is closed, so the list never
                // holds a closed cursor.
                Cursor filtered = ContactsManager.getInstance().filterContactsCursor(cursor, getNumberWithoutPrefix());
                numberSearchList.setAdapter(filtered);
                if (searchCursor != null) {
                    searchCursor.close();
                }
                searchCursor = filtered;
                break;
        }
    }

    @Override
    public void onPermissionResult(PermissionsResult callback) {
        // The values are stored in fields and permissionRequested is cleared before the work is
        // posted to run after the current dispatch; super receives the original arguments.
        final int requestCode = callback.getRequestCode();
        final String[] permissions = callback.getPermissions();
        final int[] grantResults = callback.getGrantResults();

        LogBuilder.debug().withPriority(3).withTag("UI").withValue("onRequestPermissionsResult() requestCode = ", requestCode).log();

        this.permissionGrantResults = grantResults;
        this.permissionRequestCode = requestCode;
        this.permissionRequested = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (permissionRequestCode) {
                    // Call path: READ_CONTACTS is required first and is requested again if
                    // missing; with it and all results granted, the call is retried.
                    case 4:
                        if (!PermissionUtils.hasPermissions(DialerActivity.this, android.Manifest.permission.READ_CONTACTS)) {
                            LogBuilder.debug().withPriority(2).withTag("UI").withMessage("DialerActivity(onRequestPermissionsResult) has No Permission READ_CONTACTS ").log();
                            permissionRequested = true;
                            requestContactsPermission();
                        } else {
                            if (PermissionUtils.isAllGranted(permissionGrantResults)) {
                                callNumber();
                            } else {
                                // 設定画面へのリンク
                                if (PermissionUtils.shouldShowRationale(DialerActivity.this, android.Manifest.permission.CALL_PHONE)) {
                                    finish();
                                    return;
                                }

                                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                dialog.setOkOnlyArgsWithCancel(getString(R.string.permission_denied), getString(R.string.permission_miss_link, "電話"), new OkOnlyListener() {
                                    @Override
                                    public void onOk() {
                                        PermissionUtils.openAppSettings(DialerActivity.this);
                                        return;
                                    }
                                }, new CancelListener() {
                                    @Override
                                    public void onCancel() {
                                        return;
                                    }
                                });
                                dialog.show(getSupportFragmentManager(), "");
                            }
                        }
                        break;
                    // Contacts path: on a grant, the initial number is shown and the search that
                    // onCreate skipped starts.
                    case 1:
                        if (PermissionUtils.isAllGranted(permissionGrantResults)) {
                            setNumberText(initialNumber);
                        } else {
                            // 設定画面へのリンク
                            if (PermissionUtils.shouldShowRationale(DialerActivity.this, android.Manifest.permission.READ_CONTACTS)) {
                                finish();
                                return;
                            }

                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setOkOnlyArgsWithCancel(getString(R.string.permission_denied), getString(R.string.permission_miss_link, "連絡先"), new OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    PermissionUtils.openAppSettings(DialerActivity.this);
                                    finish();
                                }
                            }, new CancelListener() {

                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "");
                        }
                        break;
                }
            }
        });
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onNumberSelected(final String str) {
        //入力中切り替え
        String currentNumber = getNumberText();
        if (currentNumber.startsWith("186")) {
            if (!str.startsWith("186") && !str.startsWith("184") && !hasBlockedPrefix(str)) {
                setNumberText("186" + str);
            } else {
                setNumberText(str);
            }
        } else if (currentNumber.startsWith("184")) {
            if (!str.startsWith("186") && !str.startsWith("184") && !hasBlockedPrefix(str)) {
                setNumberText("184" + str);
            } else {
                setNumberText(str);
            }
        } else {
            boolean changed = false;
            // Same rule for user prefixes: the first one the current text starts with is put in
            // front of an unprefixed selection.
            for (String p : blockedPrefixes) {
                if (currentNumber.startsWith(p)) {
                    if (!str.startsWith("186") && !str.startsWith("184") && !hasBlockedPrefix(str)) {
                        setNumberText(p + str);
                        changed = true;
                        break;
                    }
                }
            }
            // With no leading prefix in the current text, the selected number is shown unchanged.
            if (!changed) {
                setNumberText(str);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The callbacks use raw types, so the result is cast to Cursor here.
        applySearchResult(loader, (Cursor) result);
    }

    @Override
    public void onClick(View view) {
        // Digit, star and slash buttons append their String view tag; single-press backspace
        // removes one character.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_num0:
            case R.id.btn_num1:
            case R.id.btn_num2:
            case R.id.btn_num3:
            case R.id.btn_num4:
            case R.id.btn_num5:
            case R.id.btn_num6:
            case R.id.btn_num7:
            case R.id.btn_num8:
            case R.id.btn_num9:
            case R.id.btn_star:
            case R.id.btn_slash:
                appendText((String) view.getTag());
                break;
            case R.id.btn_share:
                shareNumber();
                break;
            case R.id.btn_ccall:
                showCallPrefixMenu();
                break;
            case R.id.btn_call:
                callNumber();
                break;
            case R.id.btn_call_add:
                showAddContactMenu();
                break;
            case R.id.btn_backspace:
                deleteDigits(false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are recognised by their title text, matching the strings added in
        // onCreateContextMenu.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String title = item.getTitle().toString();
        // Cut copies the text, then clears it through setNumberText, which also empties the search
        // list.
        if (title.equals(getText(R.string.dialer_context_cut))) {
            ClipData data = ClipData.newPlainText("text_data", getNumberText());
            cm.setPrimaryClip(data);
            this.setNumberText("");
        } else if (title.equals(getText(R.string.dialer_context_copy))) {
            ClipData data = ClipData.newPlainText("text_data", getNumberText());
            cm.setPrimaryClip(data);
        } else if (title.equals(getText(R.string.dialer_context_paste))) {
            if (cm.hasPrimaryClip()) {
                CharSequence clipText = cm.getPrimaryClip().getItemAt(0).getText();
                if (clipText != null) {
                    String basestr = getNumberText() + DataReader.normalize(clipText.toString());
                    this.setNumberText(basestr);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permissionRequested is restored before the permission check below, so recreation during
        // a pending request does not ask again.
        if (savedInstanceState != null) {
            this.permissionRequested = savedInstanceState.getBoolean("requested_permission", false);
        }
        setContentView(R.layout.dialer_activity);
        Intent intent = getIntent();
        // A missing extra gives "", so the startsWith check below is safe; "%2B81312345678"
        // becomes "+81312345678", and only that leading form is rewritten.
        initialNumber = (intent.hasExtra("PHONE_NUMBER") ? intent.getStringExtra("PHONE_NUMBER") : "");
        if (initialNumber.startsWith("%2B81")) {
            initialNumber = initialNumber.replaceFirst("%2B", "+");
        }

        fromAddCall = intent.getBooleanExtra("CM_ADD_CALL", false);
        // The chosen init method must run before setNumberText, which uses numberText and
        // blockedPrefixes.
        if (fromAddCall) {
            initViewsForAddCall();
        } else {
            initViews();
        }

        // Without READ_CONTACTS the number is not shown yet; it is shown later by the permission
        // handler once access is granted.
        if (PermissionUtils.hasPermissions(this, android.Manifest.permission.READ_CONTACTS)) {
            setNumberText(this.initialNumber);
        } else {
            LogBuilder.debug().withPriority(2).withTag("UI").withMessage("DialerActivity has No Permission READ_CONTACTS").log();
            if (!permissionRequested) {
                LogBuilder.debug().withPriority(2).withTag("UI").withMessage("requestContactsPermission()").log();

                this.permissionRequested = true;
                requestContactsPermission();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu only for the number view: cut and copy need text, and paste needs a clip on the
        // clipboard; when neither holds, no items are added.
        switch (view.getId()) {
            case R.id.tv_number_button:
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (StringUtils.isNotEmpty(getNumberText())) {
                    // 切り取り、コピー、貼り付け
                    super.onCreateContextMenu(menu, view, menuInfo);
                    menu.add(getString(R.string.dialer_context_cut));
                    menu.add(getString(R.string.dialer_context_copy));
                    if (cm.hasPrimaryClip()) {
                        menu.add(getString(R.string.dialer_context_paste));
                    }
                } else if (cm.hasPrimaryClip()) {
                    // 貼り付け
                    super.onCreateContextMenu(menu, view, menuInfo);
                    menu.add(getString(R.string.dialer_context_paste));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the filtered cursor still shown in the list before the activity goes away.
        if (searchCursor != null) {
            searchCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the key's normal click does not also type its
        // tag.
        switch (view.getId()) {
            case R.id.btn_star:
                appendText(",");
                return true;
            case R.id.btn_num0:
                appendText("+");
                return true;
            case R.id.btn_slash:
                appendText(";");
                return true;
            case R.id.btn_backspace:
                deleteDigits(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the key that onCreate reads back after recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("requested_permission", this.permissionRequested);
    }

}

/*
 * Shows a phone keypad with a digits field and turns taps into key events on that field, with a
 * vibration and a key tone. onClick maps each key view to a key code for handleDialKey, which
 * types it into the DigitsEditText and forwards it to an optional DialpadKeyListener. Text is
 * shared with the host activity through two activity-scoped view models: text set on the
 * TextViewModel appears in the field, and each edit publishes the digits to the InputViewModel.
 * Tones are enabled only between onResume and onPause. The fragment must be built with
 * newInstance2, because readArguments rejects missing arguments.
 */
package jp.ralnetro.android.smartphonebook.callmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import base.BaseFragment;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.callmanager.widgets.DialpadView;
import jp.ralnetro.android.smartphonebook.callmanager.widgets.DigitsEditText;

import phone.util.CallManager;
import phone.util.DeviceUtils;
import phone.util.ToneController;
import ui.state.InputViewModel;
import ui.state.TextViewModel;

public class DialpadFragment extends BaseFragment implements View.OnClickListener {

    DigitsEditText digitsEditText;

    TableLayout dialpadTable;
    DialpadView dialpadView;

    /**
     Callback interface for hosting activities.
     */
    public interface DialpadKeyListener {
        /**
         * Receives each key code that handleDialKey applied, with the ACTION_DOWN event sent to
         * the digits field.
         */
        void onKeyPressed(int keyCode, KeyEvent keyEvent);
    }
    /**
     * Null by default, in which case handleDialKey skips the callback.
     */
    private DialpadKeyListener keyListener = null;
    private ToneController tonePlayer = new ToneController();

    private boolean isDialer = true;

    private InputViewModel dialerViewModel;
    private TextViewModel numberViewModel;

    /**
     * The change reaches dialpadView only after a 2000 ms delay posted to the calling thread's
     * looper. Several calls in a row are all applied, in order.
     */
    public void setDigitsEditable(boolean editable) {
        Handler delayHandler = new Handler(Looper.myLooper());
        delayHandler.postDelayed(() ->
                        dialpadView.setDigitsCanBeEdited(editable), 2000
        );

    }

    /**
     * Stores the flag under "dialer", the key readArguments reads back.
     */
    public static DialpadFragment newInstance2(boolean isDialer) {
        Bundle args = new Bundle();
        args.putBoolean("dialer", isDialer);
        DialpadFragment fragment = new DialpadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     *  Hide the cursor when the selection is at the end of the digits
     */
    private void hideCursorIfAtEnd() {
        // Only a collapsed selection at the very end hides the cursor, so editing in the middle
        // keeps it visible. Tapping an empty field shows it again in onClick.
        int digitsLength = digitsEditText.length();
        if (digitsLength == digitsEditText.getSelectionStart() && digitsLength == digitsEditText.getSelectionEnd()) {
            digitsEditText.setCursorVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceSTate) {
        super.onCreate(savedInstanceSTate);
        DeviceUtils.loadLocale(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_dialpad, container, false);
        v.buildLayer();

        digitsEditText = v.findViewById(R.id.digitsEditText);
        dialpadTable = v.findViewById(R.id.dialerKeys);
        dialpadView = v.findViewById(R.id.grid);
        v.findViewById(R.id.key_zero_action).setOnClickListener(this);
        v.findViewById(R.id.key_one_action).setOnClickListener(this);
        v.findViewById(R.id.key_two_action).setOnClickListener(this);
        v.findViewById(R.id.key_three_action).setOnClickListener(this);
        v.findViewById(R.id.key_four_action).setOnClickListener(this);
        v.findViewById(R.id.key_five_action).setOnClickListener(this);
        v.findViewById(R.id.key_six_action).setOnClickListener(this);
        v.findViewById(R.id.key_seven_action).setOnClickListener(this);
        v.findViewById(R.id.key_eight_action).setOnClickListener(this);
        v.findViewById(R.id.key_nine_action).setOnClickListener(this);
        v.findViewById(R.id.key_star_action).setOnClickListener(this);
        v.findViewById(R.id.key_pound_action).setOnClickListener(this);
        v.findViewById(R.id.digitsEditText).setOnClickListener(this);
        // Returning true consumes the long press, so holding zero enters a plus without also
        // firing the click that would type 0.
        v.findViewById(R.id.key_zero_action).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleDialKey(KeyEvent.KEYCODE_PLUS);
                return true;
            }
        });

        // The back button sends KEYCODE_ESCAPE through the same path as the digits.
        v.findViewById(R.id.back_button).setOnClickListener(this);
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Refocuses the digits field whenever the fragment is shown again.
            digitsEditText.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a tone still sounding and blocks new ones until onResume enables them again.
        tonePlayer.stopTone();
        tonePlayer.setToneEnabled(false);
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("You must create this fragment with newInstance()");
        }
        // A bundle without the key yields false.
        isDialer = args.getBoolean("dialer");
    }

    @Override
    public void onResume() {
        super.onResume();
        tonePlayer.setToneEnabled(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both view models come from the activity's provider, so other fragments in the same
        // activity share these instances.
        dialerViewModel = new ViewModelProvider(requireActivity()).get(
                InputViewModel.class);
        numberViewModel = new ViewModelProvider(requireActivity()).get(
                TextViewModel.class);
        // A new value from the TextViewModel replaces the field's text through setDigits.
        numberViewModel.getText().observe(getViewLifecycleOwner(),
                text -> setDigits((String) text));
        digitsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field publishes null instead of an empty string; otherwise only the
                // form returned by DeviceUtils.digitsOnly is published.
                dialerViewModel.setText(s.length() == 0 ? null:DeviceUtils.digitsOnly(digitsEditText.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setDigits(String text) {
        // setText fires the watcher synchronously, which publishes the digits-only form. The next
        // line then overwrites it with the text exactly as passed.
        digitsEditText.setText(text);
        dialerViewModel.setText(text);
    }

    public void setKeyListener(DialpadKeyListener listener) {
        keyListener = listener;
    }

    public void onClick(View view) {
        // All clicks are ignored while CallManager reports active state 3.
        if(CallManager.getActiveState() != 3) {
            switch (view.getId()) {
                case R.id.key_zero_action:
                    handleDialKey(KeyEvent.KEYCODE_0);
                    break;
                case R.id.key_one_action:
                    handleDialKey(KeyEvent.KEYCODE_1);
                    break;
                case R.id.key_two_action:
                    handleDialKey(KeyEvent.KEYCODE_2);
                    break;
                case R.id.key_three_action:
                    handleDialKey(KeyEvent.KEYCODE_3);
                    break;
                case R.id.key_four_action:
                    handleDialKey(KeyEvent.KEYCODE_4);
                    break;
                case R.id.key_five_action:
                    handleDialKey(KeyEvent.KEYCODE_5);
                    break;
                case R.id.key_six_action:
                    handleDialKey(KeyEvent.KEYCODE_6);
                    break;
                case R.id.key_seven_action:
                    handleDialKey(KeyEvent.KEYCODE_7);
                    break;
                case R.id.key_eight_action:
                    handleDialKey(KeyEvent.KEYCODE_8);
                    break;
                case R.id.key_nine_action:
                    handleDialKey(KeyEvent.KEYCODE_9);
                    break;
                case R.id.key_star_action:
                    handleDialKey(KeyEvent.KEYCODE_STAR);
                    break;
                case R.id.key_pound_action:
                    handleDialKey(KeyEvent.KEYCODE_POUND);
                    break;
                case R.id.digitsEditText:
                    // A tap makes the cursor visible only when the field is empty.
                    if (digitsEditText.isTextEmpty()) {
                        digitsEditText.setCursorVisible(true);
                    }
                    break;
                case R.id.back_button:
                    handleDialKey(KeyEvent.KEYCODE_ESCAPE);
                    break;
            }
        }
    }

    private void handleDialKey(int keyCode) {

     // Keys are handled only while the fragment's view has zero vertical translation; while it is
     // shifted, taps and the long press do nothing.
     if (DialpadFragment.this.getView().getTranslationY() == 0) {
         DeviceUtils.vibrate(getContext(), 20);
         tonePlayer.playKeyTone(keyCode, requireActivity());
         hideCursorIfAtEnd();
         final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
         // The field applies the key through its own key handling, as it would a hardware key,
         // before the listener is told.
         digitsEditText.onKeyDown(keyCode, event);
         if(keyListener != null) {
             keyListener.onKeyPressed(keyCode, event);
         }
     }
    }
}

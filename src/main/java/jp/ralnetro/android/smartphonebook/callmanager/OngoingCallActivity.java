/*
 * Runs the in-call screen for the calls held by CallManager, drawing CallManager.activeCall as the
 * foreground call. InCallCallback is registered in onPostCreate and onNewIntent and reports state
 * changes. Each change is posted to the main looper and goes through updateUI2, which picks the
 * ringing, dialing or active layout. On a disconnect, switchToNextCall promotes another call or
 * finishAfterDelay closes the task. While the screen is paused, changes only set pendingUpdate,
 * and onResume replays them. uiHandler drives the call timer, and conferencePending,
 * conferenceActive and childCalls carry merge and conference-hangup state from one callback to the
 * next.
 */
package jp.ralnetro.android.smartphonebook.callmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OutcomeReceiver;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.PhoneAccountSuggestion;
import android.telecom.TelecomManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;
import contacts.Contact;
import jp.ralnetro.android.smartphonebook.R;
import app.log.LogBuilder;
import callnotify.CallNotificationManager;
import callnotify.MissedCallNotifier;
import app.contacts2.PermissionsContract;
import base.BaseActivity;
import ui.PhoneAccountMapper;
import ui.SimAdapter;
import phone.util.CallManager;
import phone.util.DeviceUtils;
import phone.util.PhoneNumberFormatter;
import phone.util.Stopwatch;
import ui.state.InputViewModel;

@SuppressLint("ClickableViewAccessibility")
public class OngoingCallActivity extends BaseActivity implements View.OnClickListener, DialpadFragment.DialpadKeyListener {

    /**
     * Panel currently faded in over the controls, or null. showPanel and hidePanel keep it to one
     * panel at a time, and controls stay unclickable while it is set.
     */
    ViewGroup activePanel = null;
    /** True if a conference call is creating */
    boolean conferenceActive = false;

    TextView callStatusText;

    ImageView holdButton;

    ImageView callListButton;

    /**
     * Chosen in onCreate from the usable screen height. When it is false, the control methods
     * never make a label visible, so labels stay as the compact layout leaves them.
     */
    boolean showLabels = true;

    /**
     * When false, updateCallerInfo keeps the photo frame gone and uses its own guideline
     * positions.
     */
    boolean showPhoto = true;

    ImageView addCallButton;
    ImageView conferenceButton;
    ImageView swapButton;

    TextView displayNameText;
    TextView numberText;
    TextView timerText;

    FloatingActionButton answerButton;
    FloatingActionButton declineButton;
    FloatingActionButton sheetToggleButton;

    ImageView muteButton;
    ImageView keypadButton;
    ImageView speakerButton;

    TextView muteLabel;
    TextView keypadLabel;
    TextView speakerLabel;

    TextView addCallLabel;
    TextView conferenceLabel;
    TextView swapLabel;
    TextView holdLabel;

    ViewGroup smsPanel;
    TextInputEditText smsInput;

    FloatingActionButton cancelSmsButton;
    Button sendSmsButton;
    Button smsTemplateButton1;
    Button smsTemplateButton2;

    /**
     * Created once, on the first entry to onCallActive. uiHandler ignores every message while it
     * is null, so the timer loop cannot start before a call has been active.
     */
    Stopwatch callTimer;

    InputViewModel callViewModel;

    View bottomSheetView;
    ConstraintLayout callLayout;

    BottomSheetBehavior bottomSheet;

    DialpadFragment dialpadFragment;

    ImageView photoView;
    FrameLayout photoFrame;

    AudioManager audioManager;
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;

    ViewGroup rootGroup;

    private CallNotificationManager alertPlayer;

    /**
     * Runs on the main looper. Message 0 stops the timer, message 1 starts it, and message 2 is a
     * self-reposting tick that refreshes the display.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if( callTimer == null) return;
            switch (message.what) {
                case 0: {
                    // Removing the queued tick first breaks the 100 ms loop. The final updateTimer
                    // then leaves the last elapsed value on screen.
                    uiHandler.removeMessages(2);
                    callTimer.stop();
                    updateTimer();
                }
                break;
                case 1:
                    callTimer.start();
                    // The first tick is sent immediately. Each tick reposts itself, so a single
                    // message 1 is enough to keep the display running.
                    uiHandler.sendEmptyMessage(2);
                    break;
                case 2:
                    updateTimer();
                    // The loop runs until message 0 removes it. Each tick reads the connect time
                    // of whatever CallManager.activeCall is at that moment.
                    uiHandler.sendEmptyMessageDelayed(2, 100L);
                    break;
            }
        }
    };

    /**
     * Set only by registerReceivers. Below Android Q it stays null, and onDestroy unregisters only
     * when it is non-null.
     */
    BroadcastReceiver smsReceiver = null;
    /**
     * Created only on Android 14 and later. On older versions toggleSpeaker takes another path and
     * never reads it.
     */
    OutcomeReceiver endpointReceiver = null;

    /**
     * Cleared by onPause and set by onResume. InCallCallback checks it to choose between redrawing
     * now and deferring through pendingUpdate.
     */
    boolean isResumed = true;

    /**
     * Set by onStateChanged while the screen is paused. onResume clears it and re-picks the
     * foreground call.
     */
    boolean pendingUpdate = false;

    /**
     * onStart resets this to false, so the first applyActiveConstraints after the screen becomes
     * visible animates the toggle button once and later calls do not.
     */
    boolean transitionPlayed = true;
    /**
     * Set by conferenceCall and cleared by the next onCallActive. While it is set, a call that
     * turns active does not replace CallManager.activeCall in onStateChanged.
     */
    boolean conferencePending = false;

    /**
     * Children of a conference that endCall2 is hanging up. switchToNextCall skips them, and
     * updateUI2 removes each one as its DISCONNECTED state arrives.
     */
    List childCalls = new ArrayList();

    private void resetIconTint(View icon) {
        // The cast means this may only be given an ImageView. It clears the activated flag as well
        // as the tint, so a later changeColors also gives gray.
        ImageView  iv = (ImageView) icon;
        icon.setActivated(false);
        iv.setColorFilter(ContextCompat.getColor(this,R.color.gray));
    }

    /**
     * With more than one ongoing call, conference and swap replace add-call and hold. With one
     * call, add-call and hold are hidden while conferenceActive is set. onCallActive calls this
     * for a conference foreground call, and onChildrenChanged calls it when the foreground call's
     * children change.
     */
    private void showMultiCallControls() {

        if(CallManager.countOngoingCalls() > 1) {
            addCallButton.setVisibility(View.GONE);
            addCallLabel.setVisibility(View.GONE);
            conferenceButton.setVisibility(View.VISIBLE);

            if(showLabels) {
                conferenceLabel.setVisibility(View.VISIBLE);
            }

            swapButton.setVisibility(View.VISIBLE);
            if(showLabels) {
                swapLabel.setVisibility(View.VISIBLE);
            }
            holdButton.setVisibility(View.GONE);
            holdLabel.setVisibility(View.GONE);
        } else {

            // conferenceActive stays true from conferenceCall until a conference disconnects, so a
            // lone merged call shows neither add-call nor hold.
            if(!conferenceActive) {
                addCallButton.setVisibility(View.VISIBLE);
                if(showLabels) {
                    addCallLabel.setVisibility(View.VISIBLE);
                }
            } else {
                addCallButton.setVisibility(View.GONE);
                addCallLabel.setVisibility(View.GONE);
            }

            conferenceButton.setVisibility(View.GONE);
            conferenceLabel.setVisibility(View.GONE);
            swapButton.setVisibility(View.GONE);
            swapLabel.setVisibility(View.GONE);
            if(!conferenceActive) {
                holdButton.setVisibility(View.VISIBLE);

                if(showLabels) {
                    holdLabel.setVisibility(View.VISIBLE);
                }
            } else {
                holdButton.setVisibility(View.GONE);
                holdLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as showMultiCallControls for more than one ongoing call, but in the single-call case
     * add-call and hold are shown whatever conferenceActive says.
     */
    private void showSingleCallControls() {

        if(CallManager.countOngoingCalls() > 1) {
            addCallButton.setVisibility(View.GONE);
            addCallLabel.setVisibility(View.GONE);

            conferenceButton.setVisibility(View.VISIBLE);
            if(showLabels) {
                conferenceLabel.setVisibility(View.VISIBLE);
            }

            swapButton.setVisibility(View.VISIBLE);
            if(showLabels) {
                swapLabel.setVisibility(View.VISIBLE);
            }
            holdButton.setVisibility(View.GONE);
            holdLabel.setVisibility(View.GONE);

        } else {
            addCallButton.setVisibility(View.VISIBLE);
            if(showLabels) {
                addCallLabel.setVisibility(View.VISIBLE);
            }

            conferenceButton.setVisibility(View.GONE);
            conferenceLabel.setVisibility(View.GONE);
            swapButton.setVisibility(View.GONE);
            swapLabel.setVisibility(View.GONE);

            holdButton.setVisibility(View.VISIBLE);

            if(showLabels) {
                holdLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateCallerInfo() {
        // Fills the name, the number line, the photo and three guideline positions from the
        // foreground call's contact. The name falls back to the decoded number when the contact
        // has no name.
        Contact callerInfo = CallManager.getActiveCallerInfo(this);
        String displayName = callerInfo.getName();

        // 名前が無い時は番号を表示
        if (displayName == null) {
            displayName = callerInfo.getDecodedNumber();
        }

        displayNameText.setText(displayName);

        String number = "";

        // Any failure here, such as a call without a handle, leaves the number line empty instead
        // of aborting the layout update.
        try {
            Call call = CallManager.activeCall;

            Call.Details details = call.getDetails();
            String handleNumber = details.getHandle().toString();

            // Example: the handle "tel:%2B819012345678" decodes to "tel:+819012345678", loses its
            // scheme to give "+819012345678", and then becomes "09012345678". The plus sign is
            // escaped because replaceFirst takes a regular expression.
            handleNumber = URLDecoder.decode(handleNumber, "utf-8");
            handleNumber = handleNumber.replace("tel:","");
            if(handleNumber.startsWith("+81")) handleNumber = handleNumber.replaceFirst("\\+81","0");

            // 非通知等や、名前と番号が同じ時は番号を表示しない
            if (displayName != null
                    && !displayName.equals("\u975e\u901a\u77e5")
                    && !displayName.equals("\u516c\u8846\u96fb\u8a71")
                    && !displayName.equals("\u901a\u77e5\u4e0d\u53ef\u80fd")
                    && !displayName.equals("\u30b0\u30eb\u30fc\u30d7\u901a\u8a71")
                    && !displayName.equals(handleNumber)) {
                // The number line is filled only when the name is none of the listed literal names
                // and differs from the normalised handle. A name that already equals the number is
                // therefore shown once.
                number = handleNumber;
            }
        } catch (Exception e) {
            number = "";
        }

        numberText.setText(number);

        Guideline startGuide;
        Guideline endGuide;
        Guideline bottomGuide;

        startGuide = findViewById(R.id.left_guide_start);
        endGuide = findViewById(R.id.right_guide_end);
        bottomGuide = findViewById(R.id.bottom_guide_start);

        // The three guidelines are moved together. A photo gives 0.58, 0.75 and 0.88. Showing
        // photos without one gives 0.5, 0.67 and 0.84. The compact layout gives 0.7, 0.8 and 0.84.
        if (showPhoto) {
            String photoUri = callerInfo.getPhotoUri();
            if (photoUri != null) {
                photoFrame.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageURI(Uri.parse(photoUri));
                startGuide.setGuidelinePercent(0.58f);
                endGuide.setGuidelinePercent(0.75f);
                bottomGuide.setGuidelinePercent(0.88f);
            } else {
                // Only the frame is hidden here. photoView keeps whatever visibility an earlier
                // call left it with, inside the hidden frame.
                photoFrame.setVisibility(View.GONE);
                startGuide.setGuidelinePercent(0.5f);
                endGuide.setGuidelinePercent(0.67f);
                bottomGuide.setGuidelinePercent(0.84f);
            }
        } else {
            photoFrame.setVisibility(View.GONE);
            startGuide.setGuidelinePercent(0.7f);
            endGuide.setGuidelinePercent(0.8f);
            bottomGuide.setGuidelinePercent(0.84f);
        }
    }

    private void updateStatusText(int state) {
        // States not listed, such as DISCONNECTING or SELECT_PHONE_ACCOUNT, leave the previous
        // status text in place. DIALING and CONNECTING share one text.
        switch (state) {
            case Call.STATE_ACTIVE: callStatusText.setText(R.string.in_call_status_text_active); break;

            case Call.STATE_RINGING: callStatusText.setText(R.string.in_call_status_text_incoming); break;
            case Call.STATE_HOLDING: callStatusText.setText(R.string.in_call_status_text_hold); break;

            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING: callStatusText.setText(R.string.in_call_status_text_dialing); break;
            case Call.STATE_DISCONNECTED:
                callStatusText.setText(R.string.in_call_status_text_disconnected);
                break;
        }
    }

    private void endCall2() {

        Call call = CallManager.activeCall;

        // Removing the call from pendingCalls before hanging up means onStateChanged will not post
        // a missed-call notification for a ringing call the user rejected.
        if(CallManager.pendingCalls.contains(call)) {
            CallManager.pendingCalls.remove(call);
        }

        // From Android S the state is read through Call.Details; earlier versions use
        // Call.getState. The same split recurs throughout this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(call.getDetails().getState() == Call.STATE_DISCONNECTED) {
                if(!switchToNextCall(false)) {
                    // Message 0 stops the timer loop before the delayed finish, so no ticks run
                    // while the screen waits to close.
                    uiHandler.sendEmptyMessage(0);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::finishAndRemoveTask, 1500L);
                }

                return;
            }
        } else {
            if(call.getState() == Call.STATE_DISCONNECTED) {
                if(!switchToNextCall(false)) {
                    uiHandler.sendEmptyMessage(0);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::finishAndRemoveTask, 1500L);
                }

                return;
            }
        }

        // Recording a conference's children lets switchToNextCall ignore them while they drop, so
        // none of them is promoted to the foreground during the hangup.
        if(call.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE)) {
            List<Call> children = call.getChildren();

            for (int i = 0; i < children.size(); i++) {
                childCalls.add(children.get(i));
            }
        }

        logCallState("endCall()",call);
        CallManager.endCall(call);
    }

    /**
     * Maps each PhoneAccountSuggestion to its handle through PhoneAccountMapper. Below Android Q
     * it returns null, and updateUI2 then shows no dialog. A null input list throws, and updateUI2
     * catches that.
     */
    private static List copyList(List<PhoneAccountSuggestion> list) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return list.stream()
                    .map(PhoneAccountMapper::toHandle)
                    .collect(Collectors.toList());
        }
        return null;
    }

    private void hideAllControls() {
        // INVISIBLE rather than GONE keeps each control's space in the layout while it is hidden.
        // The onCall methods later reveal only the controls each state needs.
        muteButton.setVisibility(View.INVISIBLE);
        keypadButton.setVisibility(View.INVISIBLE);
        speakerButton.setVisibility(View.INVISIBLE);
        addCallButton.setVisibility(View.INVISIBLE);
        conferenceButton.setVisibility(View.INVISIBLE);
        swapButton.setVisibility(View.INVISIBLE);
        holdButton.setVisibility(View.INVISIBLE);
        callListButton.setVisibility(View.INVISIBLE);

        muteLabel.setVisibility(View.INVISIBLE);
        keypadLabel.setVisibility(View.INVISIBLE);
        speakerLabel.setVisibility(View.INVISIBLE);

        addCallLabel.setVisibility(View.INVISIBLE);
        conferenceLabel.setVisibility(View.INVISIBLE);
        swapLabel.setVisibility(View.INVISIBLE);
        holdLabel.setVisibility(View.INVISIBLE);
    }

    private void resetSmsPanel() {
        // The panel is hidden through alpha and not visibility, so showPanel can fade it back in.
        // Its buttons are set to GONE, and the cancel FAB uses hide so it animates out.
        smsPanel.setAlpha(0);
        cancelSmsButton.hide();
        sendSmsButton.setVisibility(View.GONE);
        smsTemplateButton1.setVisibility(View.GONE);
        smsTemplateButton2.setVisibility(View.GONE);
    }

    private void applyRingingConstraints() {
        // Clones the current layout and re-anchors only the sheet toggle button. A later connect
        // on the same side replaces an earlier one, so the final START anchor to the parent's
        // start is the one applied.
        ConstraintSet set = new ConstraintSet();
        set.clone(callLayout);
        set.connect(R.id.sheet_toggle_button, ConstraintSet.START, R.id.sheet_toggle_button, ConstraintSet.END);
        set.connect(R.id.sheet_toggle_button, ConstraintSet.END, R.id.sheet_toggle_button, ConstraintSet.START);
        set.connect(R.id.sheet_toggle_button, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.applyTo(callLayout);
    }

    /**
     * Re-anchors the toggle button against the parent's opposite edges. The move is animated only
     * when transitionPlayed is false.
     */
    private void applyActiveConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(callLayout);
        set.connect(R.id.sheet_toggle_button, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.connect(R.id.sheet_toggle_button, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.START);

        if (!transitionPlayed) {
            Transition transition = new AutoTransition();
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            transition.addTarget(sheetToggleButton);
            // beginDelayedTransition has to run before applyTo so that the constraint change is
            // captured as the animation.
            TransitionManager.beginDelayedTransition(callLayout, transition);
            transitionPlayed = true;
        }
        set.applyTo(callLayout);
    }

    private boolean switchToNextCall(boolean onlyActive) {

        Call nextHold = null;
        Call nextRing = null;
        Call nextActive = null;
        Call nextDialing = null;

        int s;
        String message = "message";
        Call tempCall;

        // The scan runs from last to first, and a later match overwrites an earlier one, so the
        // lowest index wins in each state. For example, with calls [A active, B active], B is seen
        // first, then A, so nextActive is A.
        for(int i = CallManager.calls.size() - 1; -1 < i; i --) {

            tempCall = CallManager.calls.get(i);

            if(CallManager.isChildOfConference(tempCall)) {
                continue;
            }

            if(childCalls.contains(tempCall)) {
                continue;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                s = tempCall.getDetails().getState();
            } else {
                s = tempCall.getState();
            }

            if (s == Call.STATE_ACTIVE) nextActive = tempCall;
            if (s == Call.STATE_HOLDING) nextHold = tempCall;
            if (s == Call.STATE_RINGING) nextRing = tempCall;
            if (s == Call.STATE_DIALING || s == Call.STATE_CONNECTING) nextDialing = tempCall;
        }

        // onlyActive のときは通話中の通話だけを次の通話にする
        if(onlyActive) {
            if(nextActive != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    CallManager.activeCall = nextActive;
                    updateStatusText(nextActive.getDetails().getState());
                    updateCallerInfo();
                    onCallActive(nextActive.getDetails().getState());
                } else {
                    CallManager.activeCall = nextActive;
                    updateStatusText(nextActive.getState());
                    updateCallerInfo();
                    onCallActive(nextActive.getState());
                }
                message = "Next Active Call Set";
                logCallState("updateUI() " + message, nextActive);

                return true;
            }
        } else {

            // 着信中、発信中、通話中、保留中の順に次の通話を選ぶ
            if (nextRing != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    CallManager.activeCall = nextRing;
                    updateStatusText(nextRing.getDetails().getState());
                    updateCallerInfo();
                    onCallRinging();
                } else {
                    CallManager.activeCall = nextRing;
                    updateStatusText(nextRing.getState());
                    updateCallerInfo();
                    onCallRinging();
                }

                message = "Next Ringing Call Set";
                logCallState("updateUI() " + message, nextRing);

                return true;
            }

            if (nextDialing != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    CallManager.activeCall = nextDialing;
                    updateStatusText(nextDialing.getDetails().getState());
                    updateCallerInfo();
                    onCallDialing();
                } else {
                    CallManager.activeCall = nextDialing;
                    updateStatusText(nextDialing.getState());
                    updateCallerInfo();
                    onCallDialing();
                }

                message = "Next Dialing Call Set";
                logCallState("updateUI() " + message, nextDialing);

                return true;
            }

            if (nextActive != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    CallManager.activeCall = nextActive;
                    updateStatusText(nextActive.getDetails().getState());
                    updateCallerInfo();
                    onCallActive(nextActive.getDetails().getState());
                } else {
                    CallManager.activeCall = nextActive;
                    updateStatusText(nextActive.getState());
                    updateCallerInfo();
                    onCallActive(nextActive.getState());
                }
                message = "Next Active Call Set";
                logCallState("updateUI() " + message, nextActive);

                return true;
            }

            // A held call is drawn with onCallActive so its controls appear. It is passed the
            // HOLDING state, so updateHoldIcon marks the hold button activated.
            if (nextHold != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    CallManager.activeCall = nextHold;
                    updateStatusText(nextHold.getDetails().getState());
                    updateCallerInfo();
                    onCallActive(nextHold.getDetails().getState());
                } else {
                    CallManager.activeCall = nextHold;
                    updateStatusText(nextHold.getState());
                    updateCallerInfo();
                    onCallActive(nextHold.getState());
                }

                message = "Next Hold Call Set";
                logCallState("updateUI() " + message, nextHold);

                return true;
            }
        }
        // Also reached when onlyActive is true and no active call exists. activeCall is then left
        // unchanged.
        return false;
    }

    private void registerReceivers() {
        // From Android 14 only the SMS-sent action is received, and speaker changes come back
        // through CallEndpointReceiver. From Q to 13 the speakerphone broadcast is also received.
        // Below Q nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(action.equals("RINGING_SMS_SENT")) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.toast_sms_sent),
                                Toast.LENGTH_LONG).show();
                    }
                }
            };

            IntentFilter smsFilter = new IntentFilter();
            smsFilter.addAction("RINGING_SMS_SENT");

            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withMessage("Resister OutcomeReceiver")
                    .log();

            endpointReceiver = new CallEndpointReceiver(this);

            // Android 14 requires an explicit exported flag for context-registered receivers of
            // non-system broadcasts. EXPORTED lets the SMS-sent broadcast arrive from outside this
            // app.
            this.registerReceiver(smsReceiver, smsFilter, Context.RECEIVER_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    switch (action) {
                        case "RINGING_SMS_SENT":
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.toast_sms_sent),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED: {

                            LogBuilder.debug()
                                    .withPriority(Log.DEBUG)
                                    .withTag("Ongoing")
                                    .withMessage("Receiver ACTION_SPEAKERPHONE_STATE_CHANGED")
                                    .log();

                            // On these versions toggleSpeaker only asks for a new route and leaves
                            // the button alone. This broadcast is what flips the button and its
                            // tint once the route has changed.
                            final View speakerButton = findViewById(R.id.speaker_button);
                            DeviceUtils.toggleActivated(speakerButton);
                            changeColors(speakerButton);
                        }
                        break;
                    }
                }
            };

            IntentFilter smsFilter = new IntentFilter();
            smsFilter.addAction(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED);
            smsFilter.addAction("RINGING_SMS_SENT");

            this.registerReceiver(smsReceiver, smsFilter);
        }
    }

    private void releaseWakeLock() {
        // Releasing a wake lock that is not held throws, so the isHeld check also covers the case
        // where acquireWakeLock never ran.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void showSmsPanel() {
        // Without SEND_SMS the panel is not shown; permission is requested instead.
        // onPermissionResult reopens the panel when request code 11 comes back fully granted.
        if (PermissionUtils.hasPermissions(this, Manifest.permission.SEND_SMS)) {
            smsInput.setVisibility(View.VISIBLE);
            showPanel(smsPanel);
            sendSmsButton.setVisibility(View.VISIBLE);
        } else {
            requestSmsPermission();
        }
    }

    private void hideActivePanel() {
        if (activePanel != null) {
            hidePanel(activePanel);
        }
    }

    private void hidePanel(ViewGroup panel) {
        // Only the panel that is currently active is hidden; any other panel passed in is ignored.
        // The controls are re-enabled and the touch listener cleared before activePanel is reset.
        if (panel == activePanel) {
            setControlsClickable(true);
            // Only the alpha is animated; the panel's own visibility is not changed. Its children
            // are hidden separately, so they stop receiving input.
            panel.animate().alpha(0);
            activePanel.setOnTouchListener(null);
            activePanel = null;
            setPanelChildrenVisible(panel, false);
        }
    }

    private void setControlsClickable(boolean clickable) {
        // Only direct children of callLayout are affected. FloatingActionButton is itself an
        // ImageView subclass. Focusable is set to false whether clickability is being turned on or
        // off.
        for (int i = 0; i < callLayout.getChildCount(); i++) {
            View  child = callLayout.getChildAt(i);
            if(child instanceof FloatingActionButton | child instanceof ImageView) {

                    child.setClickable(clickable);
                    child.setFocusable(false);
            }
        }
    }

    private void setupDialpad() {
        // The dialpad fragment is placed inside the bottom-sheet frame, which onCreate hides. Its
        // key presses reach onKeyPressed through the listener set below.
        dialpadFragment = DialpadFragment.newInstance2(false);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.phone_book_main_frame, dialpadFragment)
                .commit();

        dialpadFragment.setDigitsEditable(false);

        // Set this class as a listener to the key presses in the dialpad.
        dialpadFragment.setKeyListener(this);
    }

    private void setPanelChildrenVisible(ViewGroup panel, boolean isShow) {
        // FABs use show and hide so they animate. When hiding, Buttons become GONE and other views
        // INVISIBLE, and hover is cleared so no highlight remains for the next show.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (isShow) {
                if (child instanceof FloatingActionButton) {
                    FloatingActionButton fab = (FloatingActionButton) child;
                    fab.show();
                } else {
                    child.setVisibility(View.VISIBLE);
                }
            } else {
                if (child instanceof FloatingActionButton) {
                    FloatingActionButton fab = (FloatingActionButton) child;
                    fab.hide();
                }
                else if(child instanceof Button) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(View.INVISIBLE);
                }
                child.setHovered(false);
            }
        }
    }

    private void showPanel(ViewGroup panel) {
        // Any other open panel is closed first. Controls are disabled, and the panel starts at
        // alpha 0 and fades to 1, so each call produces a fresh fade-in.
        if (activePanel != null) {
            hidePanel(activePanel);
        }
        setControlsClickable(false);

        activePanel = panel;
        activePanel.setAlpha(0);

        activePanel.animate().alpha(1);

        setPanelChildrenVisible(panel, true);
    }

    @Override
    public void onPermissionResult(PermissionsContract.PermissionsResult permissionsResult) {

        final int requestCode = permissionsResult.getRequestCode();
        final String[] permissions = permissionsResult.getPermissions();
        final int[] grantResults = permissionsResult.getGrantResults();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 11 is the SMS permission request. Any other code, or a partial grant,
        // leaves the panel closed.
        if (requestCode == 11) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                showSmsPanel();
            }
        }
    }

    private void logCallState(String methodName, Call call) {
        // Logs a call's decoded number and state. A failed lookup logs UNKNOWN or state 0 instead
        // of throwing, so it can be used on calls that are already disconnected.
        String number = "UNKNOWN";

        try {
            number = call.getDetails().getHandle().toString();
            number = URLDecoder.decode(number, "utf-8");
            number = number.replace("tel:","");
        } catch (Exception e) {
            number = "UNKNOWN";
        }

        int state = 0;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                state = call.getDetails().getState();
            } else {
                state = call.getState();
            }
        } catch (Exception e) {
            state = 0;
        }

        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("Ongoing")
                .withKeyValue(" " + methodName + " ", number)
                .withValue("state ", state)
                .log();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // One listener serves every button. The view id selects the action, and ids that are not
        // listed do nothing.
        final int id = view.getId();
        switch (id) {
            case R.id.sheet_toggle_button:
                // キーパッドが開いていない時は通話を終了する
                if (bottomSheet != null) {
                    // While the keypad sheet is expanded or half-expanded, a tap on the toggle
                    // button does nothing. Otherwise it hangs up the foreground call.
                    if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED
                            && bottomSheet.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        endCall2();
                    }
                }
                break;
            case R.id.cancel_sms_button:
                cancelSMS(view);
                break;
            case R.id.send_sms_button:
                sendSMS(view);
                break;
            case R.id.sms_template_button1:
                smsInput.setText(getString(R.string.sms_template1));
                break;
            case R.id.sms_template_button2:
                smsInput.setText(getString(R.string.sms_template2));
                break;
            // The button held in declineButton has this id, so on an incoming call it opens the
            // SMS reply panel, and sending an SMS ends the call.
            case R.id.show_sms_button:
                showSmsPanel();
                break;
            case R.id.mute_button:
                toggleMute(view);
                changeColors(view);
                break;
            case R.id.keypad_button:
                toggleKeypad(view);
                break;
            case R.id.speaker_button:
                toggleSpeaker(view);
                break;
            case R.id.add_call_button:
                addCall(view);
                break;
            case R.id.hold_button:
                // toggleHold does not change the activated flag, so this repaint uses the current
                // flag. The tint follows the new state when updateHoldIcon runs.
                toggleHold(view);
                changeColors(view);
                break;
            case R.id.call_list_button:
                showCallDebugInfo();
                break;
            case R.id.swap_button:
                swapCall(view);
                break;
            case R.id.conference_button:
                conferenceCall(view);
                break;
            case R.id.answer_button:
                acceptCall();
                break;
        }
    }

    private void acceptCall() {
        CallManager.answerCall();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        final int height;

        // From API 30 the height is the window bounds minus the system-bar insets. Earlier
        // versions use the display's full pixel height.
        if(Build.VERSION.SDK_INT >= 30) {
            final WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            height = dm.heightPixels;
        }

        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("Ongoing")
                .withValue(" height = ", height)
                .log();

        final float scale = getResources().getDisplayMetrics().density;

        // The cast truncates the density before logging; for example, 2.75 is logged as 2.
        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("Ongoing")
                .withValue(" scale = ", (int) scale)
                .log();

        // The threshold is 539 dp converted to pixels. At density 2.75 that is 1482.25 px, so a
        // usable height of 1400 px selects the compact layout with no labels and no photo.
        if (height < (scale * 539.0f)) {
            showLabels = false;
            showPhoto = false;
            setContentView(R.layout.active_call_pad_mini);
        } else {
            showLabels = true;
            showPhoto = true;
            setContentView(R.layout.active_call_pad);
        }

        smsInput = findViewById(R.id.sms_input);
        smsInput.setHorizontallyScrolling(false);
        smsInput.setLines(2);
        smsInput.setVisibility(View.GONE);

        callStatusText = findViewById(R.id.call_status_text);

        displayNameText = findViewById(R.id.display_name_text);
        numberText = findViewById(R.id.number_text);
        timerText = findViewById(R.id.timer_text);

        answerButton = findViewById(R.id.answer_button);
        answerButton.setOnClickListener(this);

        sheetToggleButton = findViewById(R.id.sheet_toggle_button);
        sheetToggleButton.setOnClickListener(this);

        // This field holds the show_sms_button view, so the button shown beside answer opens the
        // SMS panel.
        declineButton = findViewById(R.id.show_sms_button);
        declineButton.setOnClickListener(this);

        photoFrame = findViewById(R.id.photo_frame);
        photoView = findViewById(R.id.photo_view);

        muteButton = findViewById(R.id.mute_button);
        muteButton.setOnClickListener(this);

        keypadButton = findViewById(R.id.keypad_button);
        keypadButton.setOnClickListener(this);

        speakerButton = findViewById(R.id.speaker_button);
        speakerButton.setOnClickListener(this);

        addCallButton = findViewById(R.id.add_call_button);
        addCallButton.setOnClickListener(this);

        conferenceButton = findViewById(R.id.conference_button);
        conferenceButton.setOnClickListener(this);

        swapButton = findViewById(R.id.swap_button);
        swapButton.setOnClickListener(this);

        holdButton = findViewById(R.id.hold_button);
        holdButton.setOnClickListener(this);

        callListButton = findViewById(R.id.call_list_button);
        callListButton.setOnClickListener(this);

        muteLabel = findViewById(R.id.mute_label);
        keypadLabel = findViewById(R.id.keypad_label);
        speakerLabel = findViewById(R.id.speaker_label);
        addCallLabel = findViewById(R.id.add_call_label);
        conferenceLabel = findViewById(R.id.conference_label);
        swapLabel = findViewById(R.id.swap_label);
        holdLabel = findViewById(R.id.hold_label);

        cancelSmsButton = findViewById(R.id.cancel_sms_button);
        cancelSmsButton.setOnClickListener(this);

        smsTemplateButton1 = findViewById(R.id.sms_template_button1);
        smsTemplateButton1.setOnClickListener(this);

        smsTemplateButton2 = findViewById(R.id.sms_template_button2);
        smsTemplateButton2.setOnClickListener(this);

        sendSmsButton = findViewById(R.id.send_sms_button);
        sendSmsButton.setOnClickListener(this);

        rootGroup = findViewById(R.id.ongoing_call_root);

        bottomSheetView = findViewById(R.id.phone_book_main_frame);

        callLayout = findViewById(R.id.layout_initial);
        smsPanel = findViewById(R.id.sms_panel);

        DeviceUtils.loadLocale(this);

        final Window window = getWindow();

        // The screen has to appear over the lock screen and wake the display for incoming calls.
        // API 27 added methods for this; the window flags cover older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(this, null);
        }

        applyWindowInsets();
        setupDialpad();


        // Fallback used when reflection cannot read PowerManager's field. Reading it at runtime
        // uses the platform's own value when it is available.
        int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

        try {
            final Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            PROXIMITY_SCREEN_OFF_WAKE_LOCK = field.getInt(null);

        } catch (NoSuchFieldException | NullPointerException | IllegalAccessException e) {

            e.printStackTrace();

        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is created here but only taken in acquireWakeLock, when a call dials or becomes
        // active.
        wakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.getLocalClassName());

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        audioManager.setMode(AudioManager.MODE_IN_CALL);

        callViewModel = new ViewModelProvider(this).get(InputViewModel.class);
        // Each change plays the last character of the dialpad text as a DTMF tone. For example,
        // deleting from "12" to "1" plays '1'. Null or empty text plays nothing.
        callViewModel.getText().observe(this, new Observer() {

            @Override
            public void onChanged(Object o) {
                String newInput = (String) o;
                if (newInput != null && !newInput.isEmpty()) {

                    char lastDigitTyped = newInput.charAt(newInput.length() - 1);
                    CallManager.playDtmfTone(lastDigitTyped);
                }
            }
        });

        // Set the bottom sheet to hide
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        // The keypad sheet starts hidden. toggleKeypad expands it, and the escape key from the
        // dialpad hides it again.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        resetSmsPanel();
        // Nothing is shown until updateUI2 in onPostCreate picks a layout for the call's state.
        hideAllControls();

        // 通話中は戻るキーを無効にする
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CallManager.unregisterCallback(callCallback);
        for (int i = 0; i < CallManager.calls.size(); i ++) {
            CallManager.endCall(CallManager.calls.get(i));
        }

        releaseWakeLock();

        // The guard matches registerReceivers, which leaves smsReceiver null below Android Q.
        if(smsReceiver != null) unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int calls = intent.getIntExtra("CALL_OBJ_COUNT", 0);
        Call call = null;

        try {
            call = CallManager.calls.get(calls);
        } catch(Exception e) {
            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withKeyValue("onNewIntent exception occurred ", e.toString())
                    .log();
        }

        if(call == null) {
            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withMessage("onNewIntent return")
                    .log();
            return;
        }

        CallManager.registerCallback(callCallback);

        int s;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            s = call.getDetails().getState();
        } else {
            s = call.getState();
        }

        // A ringing call is queued in pendingCalls so that a disconnect before it is answered
        // produces a missed-call notification in onStateChanged.
        if(s == Call.STATE_RINGING) {
            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withMessage("sNotActiveCallList.add()")
                    .log();
            CallManager.pendingCalls.add(call);
            if(alertPlayer != null) {
                // The earlier player is cancelled before the field is overwritten, so its
                // notification is not left behind without a reference.
                alertPlayer.cancelNotification();
            }
            alertPlayer = new CallNotificationManager();
            alertPlayer.show(getApplicationContext(),true);
        }

        updateUI2(call);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From now until onResume, InCallCallback only records pendingUpdate and does not redraw.
        isResumed = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        CallManager.registerCallback(callCallback);

        int s;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            s = CallManager.activeCall.getDetails().getState();
        } else {
            s = CallManager.activeCall.getState();
        }

        if(s == Call.STATE_RINGING) {
            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withMessage("sNotActiveCallList.add()")
                    .log();
            CallManager.pendingCalls.add(CallManager.activeCall);
            if(alertPlayer != null) {
                alertPlayer.cancelNotification();
            }
            alertPlayer = new CallNotificationManager();
            alertPlayer.show(getApplicationContext(), true);
        }

        updateUI2(CallManager.activeCall);
    }

    /**
     * リスナークラス
     */
    public class InCallCallback extends Call.Callback {

        @Override
        public void onChildrenChanged(Call call, List childs) {
            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withMessage(" onChildrenChanged !! ")
                    .log();

            super.onChildrenChanged(call, childs);

            if(isResumed == false) return;

            if(CallManager.activeCall.equals(call)) {

                int state;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                    state = call.getDetails().getState();
                    if (state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) return;

                } else {

                    if (call.getState() == Call.STATE_DISCONNECTED || call.getState() == Call.STATE_DISCONNECTING) return;
                }

                // View changes are posted to the main looper so they run on the UI thread
                // whichever thread delivers the callback.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> showMultiCallControls());
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> showSingleCallControls());
            }
        }

        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);

            String number = "UNKNOWN";

            try {
                number = call.getDetails().getHandle().toString();
                number = URLDecoder.decode(number, "utf-8");
                number = number.replace("tel:","");
            } catch (Exception e) {
                number = "UNKNOWN";
            }

            if(state == Call.STATE_ACTIVE) {
                // アクティブになった通話を記録する（会議通話の子を除く）
                if(CallManager.pendingCalls.contains(call)) {
                    CallManager.pendingCalls.remove(call);
                }
                // During a merge, or for a conference child, the call's activation does not move
                // the foreground. onCallActive later clears conferencePending.
                if(!conferencePending && !CallManager.isChildOfConference(call)) {
                    CallManager.activeCall = call;
                }
            }

            //キャッシュから削除
            if(state == Call.STATE_DISCONNECTED) {
                // The call is still pending only if it was never answered and not rejected through
                // endCall2, so this is the missed-call case.
                if(CallManager.pendingCalls.contains(call)) {
                    CallManager.pendingCalls.remove(call);

                    //着信中に切断されたら不在通知
                    final Contact contactInfo = CallManager.getCallerInfo(OngoingCallActivity.this, call);
                    final String displayName = contactInfo.getName();
                    String displayNumber = contactInfo.getDecodedNumber();

                    String nameMissedCall = "";

                    if (displayName == null) {
                        // Without a contact name the formatted number becomes the title.
                        // displayNumber keeps the decoded number and is still passed as the second
                        // line.
                        nameMissedCall = PhoneNumberFormatter.formatPhoneNumber(OngoingCallActivity.this, contactInfo.getDecodedNumber());
                    } else {
                        // 非通知等は番号表示しない
                        if (displayName.equals("\u975e\u901a\u77e5")
                                || displayName.equals("\u516c\u8846\u96fb\u8a71")
                                || displayName.equals("\u901a\u77e5\u4e0d\u53ef\u80fd")
                                || displayName.equals("\u30b0\u30eb\u30fc\u30d7\u901a\u8a71")) {
                            // For the listed names the number line of the notification is blank
                            // and only the name is shown.
                            displayNumber = "";
                        }

                        nameMissedCall = displayName;
                    }

                    MissedCallNotifier.show(getApplicationContext(), nameMissedCall, displayNumber);
                }
            }

            if (isResumed) {
                if (CallManager.activeCall.equals(call)) {
                    LogBuilder.debug()
                            .withPriority(Log.DEBUG)
                            .withTag("Ongoing")
                            .withKeyValue(" number FRONT ", number)
                            .log();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> updateUI2(call));
                } else {
                    LogBuilder.debug()
                            .withPriority(Log.DEBUG)
                            .withTag("Ongoing")
                            .withKeyValue(" number BACK ", number)
                            .withValue("state ", state)
                            .log();

                    // A background call only forces a redraw when it disconnects. updateUI2 then
                    // clears its conference bookkeeping and re-picks or finishes.
                    if(state == Call.STATE_DISCONNECTED) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> updateUI2(call));
                    }
                }
            } else {
                // onResume reads this flag and re-picks the foreground call or closes the screen.
                pendingUpdate = true;

                if(state == Call.STATE_DISCONNECTED) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // finishAfterDelay first tries switchToNextCall, so a paused screen closes
                    // only when no call is left to show.
                    handler.post(() -> finishAfterDelay());
                }
            }
        }
    }

    /**
     * A single instance is registered and unregistered, so onDestroy removes the same object that
     * onPostCreate and onNewIntent registered.
     */
    InCallCallback callCallback = new InCallCallback();

    /**
     * 通話状態変化時のUIを更新
     */
    private void updateUI2(Call call) {

        int s;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            s = call.getDetails().getState();
        } else {
            s = call.getState();
        }

        // SIM選択のダイアログが表示される
        if(s == Call.STATE_SELECT_PHONE_ACCOUNT) {
            // In the SIM-choice state, the suggested accounts in the call's intent extras drive a
            // selection dialog. The call's photo and answer controls are hidden, and the method
            // returns before the status text or state switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ArrayList<PhoneAccountSuggestion> suggestions = null;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 the typed overload of getParcelableArrayList is used;
                    // earlier versions use the untyped one.
                    suggestions = call.getDetails().getIntentExtras().getParcelableArrayList("android.telecom.extra.SUGGESTED_PHONE_ACCOUNTS", PhoneAccountSuggestion.class);
                } else {
                    suggestions = call.getDetails().getIntentExtras().getParcelableArrayList("android.telecom.extra.SUGGESTED_PHONE_ACCOUNTS");
                }

                List<PhoneAccountHandle> suggestionList = null;

                // Missing extras or suggestions throw here, and the call is left waiting in this
                // state with no dialog.
                try {
                    suggestionList = copyList(suggestions);
                    if (suggestionList != null) showSimSelection(suggestionList);
                } catch (Exception e) {
                    // 候補が取れない時はダイアログを出さない
                }
            }

            photoFrame.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);

            answerButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);

            applyActiveConstraints();

            return;
        }

        updateStatusText(s);

        logCallState("updateUI()", call);

        switch (s) {

            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING:
                updateCallerInfo();
                onCallDialing();
                break;
            case Call.STATE_RINGING:
                updateCallerInfo();
                onCallRinging();
                break;
            case Call.STATE_ACTIVE:
                updateCallerInfo();
                // The hold tint is cleared before onCallActive, whose updateHoldIcon call with the
                // ACTIVE state leaves it gray as well.
                resetIconTint(holdButton);
                onCallActive(s);

                // A player is created here only when none exists yet. The ringing paths replace it
                // with one shown with true, and finishAfterDelay clears it.
                if (alertPlayer == null) {
                    alertPlayer = new CallNotificationManager();
                    alertPlayer.show(getApplicationContext(),false);
                }
                break;
            case Call.STATE_HOLDING:
                updateHoldIcon(s);
                // After the hold icon is marked, another active call is brought forward if one
                // exists. Otherwise the held call stays on screen.
                switchToNextCall(true);
                break;
            case Call.STATE_DISCONNECTED:

                if(call.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE)) {
                    // A disconnecting conference clears conferenceActive, so add-call and hold can
                    // reappear for the remaining call.
                    conferenceActive = false;
                }

                if(childCalls.contains(call)) {
                    childCalls.remove(call);
                }

                // When nothing else can be shown, finishAfterDelay runs 1.5 s later and checks
                // again, so a call that arrives in that gap still takes the screen.
                if(!switchToNextCall(false)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> finishAfterDelay(), 1500L);
                }

                break;

            case Call.STATE_DISCONNECTING:
                // DISCONNECTING changes nothing; the follow-up DISCONNECTED state does the
                // cleanup.
                break;
            default: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    LogBuilder.debug()
                            .withPriority(Log.DEBUG)
                            .withTag("Ongoing")
                            .withValue(" OTHER STATE ", call.getDetails().getState())
                            .log();
                } else {
                    LogBuilder.debug()
                            .withPriority(Log.DEBUG)
                            .withTag("Ongoing")
                            .withValue(" OTHER STATE ", call.getState())
                            .log();
                }
            }
        }
    }

    /**
     * Closes the task unless switchToNextCall finds a call to show. Before finishing, it clears
     * the notification player and queues the timer stop.
     */
    private void finishAfterDelay() {
        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("Ongoing")
                .withMessage(" delay() start")
                .log();

        if(switchToNextCall(false)) return;

        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("Ongoing")
                .withMessage(" delay finish() call")
                .log();

        if (alertPlayer != null) {
            alertPlayer.clear();
            alertPlayer = null;
        }

        uiHandler.sendEmptyMessage(0);

        finishAndRemoveTask();
    }

    private void updateTimer() {
        // Elapsed time since the call connected, shown as hours, minutes and seconds. For example,
        // 3,725,000 ms gives 3725 % 60 = 5 s, 62 % 60 = 2 min and 1 h, shown as "01 : 02 : 05".
        // Hours wrap after 24.
        long connectTimeMillis = CallManager.activeCall.getDetails().getConnectTimeMillis();
        long elapsed = System.currentTimeMillis() - connectTimeMillis;

        String seconds = String.format("%02d", (int) (elapsed / 1000L) % 60);
        String minutes = String.format("%02d", (int) (elapsed / 60000L % 60L));
        String hours = String.format("%02d", (int) (elapsed / 3600000L % 24L));

        timerText.setText(hours + " : " + minutes + " : " + seconds);
    }

    private void onCallActive(int  state) {

        if(conferencePending) conferencePending = false;

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        acquireWakeLock();

        // The timer is created only once per activity, so switching calls does not restart it. The
        // display follows the new foreground call's connect time on the next tick.
        if (callTimer == null) {
            callTimer = new Stopwatch();
            uiHandler.sendEmptyMessage(1);
        }
        timerText.setVisibility(View.VISIBLE);

        answerButton.setVisibility(View.GONE);
        declineButton.setVisibility(View.GONE);

        muteButton.setVisibility(View.VISIBLE);
        keypadButton.setVisibility(View.VISIBLE);
        speakerButton.setVisibility(View.VISIBLE);

        if(showLabels) {
            muteLabel.setVisibility(View.VISIBLE);
            keypadLabel.setVisibility(View.VISIBLE);
            speakerLabel.setVisibility(View.VISIBLE);
        }


        if (CallManager.activeCall.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE)) {
            showMultiCallControls();
        } else {
            showSingleCallControls();
        }

        updateHoldIcon(state);

        applyActiveConstraints();
    }

    private void onCallDialing() {
        // Dialing starts from a cleared screen and adds back only mute, keypad and speaker. The
        // timer stays hidden until the call becomes active.
        resetSmsPanel();
        hideAllControls();
        timerText.setVisibility(View.INVISIBLE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        acquireWakeLock();

        answerButton.setVisibility(View.GONE);
        declineButton.setVisibility(View.GONE);

        muteButton.setVisibility(View.VISIBLE);
        keypadButton.setVisibility(View.VISIBLE);
        speakerButton.setVisibility(View.VISIBLE);

        if(showLabels) {
            muteLabel.setVisibility(View.VISIBLE);
            keypadLabel.setVisibility(View.VISIBLE);
            speakerLabel.setVisibility(View.VISIBLE);
        }

        applyActiveConstraints();
    }

    private void onCallRinging() {
        // Only answer and the SMS-reply button are shown, and the toggle button moves to its
        // ringing position.
        resetSmsPanel();
        hideAllControls();
        timerText.setVisibility(View.INVISIBLE);
        answerButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);

        applyRingingConstraints();
    }

    private void showCallDebugInfo() {

        String message = "";

        for (int i = 0; i < CallManager.calls.size(); i++) {
            Call c = CallManager.calls.get(i);

            String number = "UNKNOWN";
            int state = 0;

            try {

                number = c.getDetails().getHandle().toString();

            } catch (Exception e) {
                // 番号が取れない時は UNKNOWN のまま
            }

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                state = c.getDetails().getState();
            } else {
                state = c.getState();
            }

            message += "(" + String.valueOf(i) + ") " + number + " state:" + state + "      ";
        }

        if (message.length() == 0) message = "NONE";

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void cancelSMS(View view) {
        // The clicked view's window token is used to close the keyboard. The panel and its input
        // field are hidden first.
        hideActivePanel();
        smsInput.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void sendSMS(View view) {

        if (smsInput.getText() != null) {
            DeviceUtils.sendSms(this, CallManager.getActiveNumber(this), smsInput.getText().toString());

            hideActivePanel();
            endCall2();
        } else {
            Toast.makeText(this, getString(R.string.toast_sms_text_empty), Toast.LENGTH_LONG).show();
            hideActivePanel();
            endCall2();
        }
    }

    public void changeColors(View view) {

        ImageView iv = (ImageView)view;

        if(view.isActivated()) {
            iv.setColorFilter(ContextCompat.getColor(this, R.color.purple_200));
        } else {
            iv.setColorFilter(ContextCompat.getColor(this,R.color.gray));
        }
    }


    public void addCall(View view) {
        IntentLauncher.openDialerForAddCall(this, "");
    }

    public void swapCall(View view) {

        int s;
        Call nextCall;

        for(int i = 0; i < CallManager.calls.size(); i ++) {

            nextCall = CallManager.calls.get(i);

            if(CallManager.isChildOfConference(nextCall)) {
                continue;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                s = nextCall.getDetails().getState();

                if(s == Call.STATE_DISCONNECTED || s == Call.STATE_DISCONNECTING) {
                    continue;
                }

            } else {

                s = nextCall.getState();

                if(s == Call.STATE_DISCONNECTED || s == Call.STATE_DISCONNECTING) {
                    continue;
                }
            }

            if(!CallManager.activeCall.equals(nextCall)) {

                logCallState("swapCall() nextCall", nextCall);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    if (nextCall.getDetails().getState() != Call.STATE_RINGING) {
                        // i is the index in CallManager.calls, which is the same list this loop
                        // reads from.
                        CallManager.unholdCall(i);
                        return;
                    } else {
                        CallManager.activeCall = nextCall;
                        updateUI2(nextCall);
                        return;
                    }
                } else {

                    if (nextCall.getState() != Call.STATE_RINGING) {
                        CallManager.unholdCall(i);
                        return;
                    } else {
                        CallManager.activeCall = nextCall;
                        updateUI2(nextCall);
                        return;
                    }
                }
            }
        }
    }

    public void updateHoldIcon(int s) {
        // Only HOLDING and ACTIVE change the icon; other states leave the previous tint and flag
        // in place.
        if(holdButton != null) {
            if (s == Call.STATE_HOLDING) {
                holdButton.setActivated(true);
                holdButton.setColorFilter(ContextCompat.getColor(this, R.color.purple_200));
            }

            if (s == Call.STATE_ACTIVE) {
                holdButton.setActivated(false);
                holdButton.setColorFilter(ContextCompat.getColor(this, R.color.gray));
            }
        }
    }

    /**
     * Hold on the call if the call is not in hold
     * else The call will be active.
     * @param view the view which is clicked.
     */
    public void toggleHold(View view) {

        // In any state other than holding or active, such as dialing or ringing, a click does
        // nothing. The early return means one click issues at most one setHold request.
        if(CallManager.getActiveState() == Call.STATE_HOLDING) {
            CallManager.setHold(false);
            return;
        }

        if(CallManager.getActiveState() == Call.STATE_ACTIVE) {
            CallManager.setHold(true);
        }
    }

    public void toggleKeypad(View view) {
        // This only opens the sheet. It is closed by the escape key through onKeyPressed, and the
        // toggle button cannot hang up while it is open.
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Toggles the device's mute option.
     * @param view the view which is clicked.
     */
    public void toggleMute(View view) {
        // The view's activated flag is the source of truth here: it is flipped first, and the
        // microphone mute then follows it.
        DeviceUtils.toggleActivated(view);
        if (view.isActivated()) {
            muteButton.setImageResource(R.drawable.mic_off);
        } else {
            muteButton.setImageResource(R.drawable.mic_off);
        }

        audioManager.setMicrophoneMute(view.isActivated());
    }


    /**
     * Toggles the phone input to the speaker.
     * @param view the speaker layout view.
     */
    public void toggleSpeaker(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

            CallService.getInstance().requestAudioEndpointChange(endpointReceiver);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            int audio;

            if(view.isActivated()) {
                // An activated button means the speaker is on now, so the tap routes audio back to
                // the wired headset or earpiece.
                audio = CallAudioState.ROUTE_WIRED_OR_EARPIECE;
            } else {
                audio = CallAudioState.ROUTE_SPEAKER;
            }

            CallService.getInstance().setAudioRoute(audio);

            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withValue(" Set Speaker Result = ", CallService.getInstance().getCallAudioState().getRoute())
                    .log();
        } else {
            DeviceUtils.toggleActivated(view);
            audioManager.setSpeakerphoneOn(view.isActivated());
            changeColors(view);

            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withKeyValue(" Set Speaker Result = ", String.valueOf(audioManager.isSpeakerphoneOn()))
                    .log();
        }

        audioManager.setMode(AudioManager.MODE_CURRENT);
    }

    private void acquireWakeLock() {
        // The isHeld check stops repeated dialing and active transitions from stacking
        // acquisitions. Each acquisition ends by itself after its timeout if the lock is not
        // released.
        if (!wakeLock.isHeld()) {
            // Turn off the screen when the proximity sensor detects that the phone is near the face
            // during a call.
            wakeLock.acquire(600000L); // Time out after 10 minutes of holding the wakelock.
        }
    }

    public void conferenceCall(View view) {
        // Both flags are set before the merge request, so the resulting state changes already see
        // conferencePending and do not move the foreground call.
        conferencePending = true;
        conferenceActive = true;
        CallManager.mergeCalls();
    }

    @Override
    public void onKeyPressed(int kc, KeyEvent event) {
        // Only the key-down of escape is handled; every other dialpad key is ignored here.
        if (kc == KeyEvent.KEYCODE_ESCAPE && event.getAction() == KeyEvent.ACTION_DOWN) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void applyWindowInsets() {

        boolean hasNavigationBar = DeviceUtils.hasNavigationBar(this);

        int navigationBarHeight = DeviceUtils.getNavigationBarHeight(this);

        if (hasNavigationBar) {
            callLayout.setPadding(0, 0, 0, navigationBarHeight);
            bottomSheetView.setPadding(0,0,0, navigationBarHeight);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        if (pendingUpdate) {
            // The flag is cleared first, so a later resume does not replay the same update. The
            // 1.5 s delayed finish checks again before closing.
            pendingUpdate = false;

            if(switchToNextCall(false)) return;

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> finishAfterDelay(), 1500L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Setting this to false lets the next applyActiveConstraints animate the toggle button
        // once after the screen becomes visible.
        transitionPlayed = false;
    }

    private void showSimSelection(List<PhoneAccountHandle> list) {

        String simSelectTitle = "\u3053\u306e\u901a\u8a71\u3067\u4f7f\u7528\u3059\u308bSIM\u306e\u9078\u629e";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(simSelectTitle);

        final List<String> labels = new ArrayList<>();
        final List<Drawable> icons = new ArrayList<>();

        PhoneAccount phoneAccount;
        TelecomManager telecomManager;
        Icon icon;

        telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccountHandle phoneAccountHandle;

        for (int i = 0; i < list.size(); i++) {
            phoneAccountHandle = list.get(i);
            phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
            icon = phoneAccount.getIcon();

            // A null entry is still added when there is no icon, so icons, labels and list stay
            // index-aligned, and which in the click listener maps back to the right handle.
            if(icon != null) {
                if(icon.loadDrawable(this) !=  null) {
                    icons.add(icon.loadDrawable(this));
                } else {
                    icons.add(null);
                }
            } else {
                icons.add(null);
            }

            String label = phoneAccount.getLabel().toString();

            if(label != null) {
                labels.add(label);
            } else {
                labels.add("");
            }
        }

        // Set icon and text
        final SimAdapter adapter = new SimAdapter(this, labels, icons);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sheetToggleButton.setVisibility(View.VISIBLE);
                PhoneAccountHandle handle = list.get(which);
                // The chosen handle is bound to CallManager.activeCall, the call that entered the
                // SIM-choice state. The toggle button is shown again so the user can hang up.
                CallManager.selectPhoneAccount(CallManager.activeCall, handle, false);
            }
        };

        builder.setAdapter(adapter, listener);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                LogBuilder.debug()
                        .withPriority(Log.DEBUG)
                        .withTag("Ongoing")
                        .withMessage(" setOnCancelListener ")
                        .log();

                endCall2();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                LogBuilder.debug()
                        .withPriority(Log.DEBUG)
                        .withTag("Ongoing")
                        .withMessage(" setOnKeyListener ")
                        .log();

                // Only the release of the back key hangs up and consumes the event. Other keys and
                // the key-down are passed on with false.
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {

                    endCall2();

                    return true;
                } else {
                    return false;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}

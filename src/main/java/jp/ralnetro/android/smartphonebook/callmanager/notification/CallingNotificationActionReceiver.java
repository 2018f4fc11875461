/*
 * Receives broadcasts from the calling notification's action buttons and turns the ACTION_TYPE
 * string extra into an operation on the shared CallManager state. onReceive drops intents with no
 * extras or an empty action. handleAction matches the action without regard to case, and any
 * action it does not know does nothing.
 */
package jp.ralnetro.android.smartphonebook.callmanager.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;

import phone.util.CallManager;

public class CallingNotificationActionReceiver extends BroadcastReceiver {
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent != null && intent.getExtras() != null){
            String action = intent.getStringExtra("ACTION_TYPE");
            if(action != null && !action.equalsIgnoreCase("")) {
                handleAction(context, action);
            }
        }
    }

    private void handleAction(Context context, String action) {
        if(action.equalsIgnoreCase("CANCEL_CALL")) {
            cancelCall();
        } else if(action.equalsIgnoreCase("ANSWER_CALL")) {
            answerCall();
        }
    }

    private void cancelCall() {
        Call call = CallManager.activeCall;
        // The active call is taken out of pendingCalls before it is ended; endCall runs either
        // way, even when the call was never pending.
        if(CallManager.pendingCalls.contains(call)) {
            CallManager.pendingCalls.remove(call);
        }
        CallManager.endCall(call);
    }

    private void answerCall() {
        CallManager.answerCall();
    }

}

/*
 * Acts as the in-call service. It keeps calls in CallManager's shared static list and opens
 * OngoingCallActivity for them. It also remembers the speaker and non-speaker audio endpoints so
 * requestAudioEndpointChange can toggle between them. The static instance, set in onCreate, lets
 * other code reach the running service. Endpoint requests report on one private executor, which
 * onDestroy shuts down.
 */
package jp.ralnetro.android.smartphonebook.callmanager;

import app.log.LogBuilder;

import android.content.Intent;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.telecom.Call;
import android.telecom.CallEndpoint;
import android.telecom.InCallService;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import phone.util.CallManager;

public class CallService extends InCallService {

    /**
     * Assigned only in onCreate, so getInstance returns null before the service is first created.
     */
    private static CallService instance;

    /** One single-thread executor is shared by all requests and receives the outcome callback. */
    private final ExecutorService endpointExecutor = Executors.newSingleThreadExecutor();

    /**
     * Updated only by onCallEndpointChanged. Until then it is null, and requestAudioEndpointChange
     * does nothing.
     */
    private CallEndpoint currentEndpoint;
    @Nullable
    private CallEndpoint speakerEndpoint;
    @Nullable
    private CallEndpoint nonSpeakerEndpoint;

    private void launchOngoingCallActivity(boolean showDialpad) {
        Intent intent = new Intent(this, OngoingCallActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static CallService getInstance() {
        return instance;
    }

    /**
     * Toggles the route: when the current endpoint is the speaker it requests the stored
     * non-speaker endpoint, otherwise the speaker. The outcome reaches the receiver on
     * endpointExecutor. A missing current or target endpoint only logs.
     */
    public void requestAudioEndpointChange(OutcomeReceiver outcomeReceiver) {
        if (currentEndpoint == null) {
            LogBuilder.debug().withPriority(Log.DEBUG)
                    .withTag("CallService")
                    .withMessage("No current call endpoint available.")
                    .log();
            return;
        }

        CallEndpoint targetEndpoint = currentEndpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER ?
                nonSpeakerEndpoint : speakerEndpoint;
        if (targetEndpoint != null) {
            requestCallEndpointChange(targetEndpoint, endpointExecutor, outcomeReceiver);
        } else {
            LogBuilder.error().withPriority(Log.DEBUG)
                    .withTag("CallService")
                    .withMessage("Target endpoint is null.")
                    .log();
        }
    }

    @Override
    public void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints) {
        super.onAvailableCallEndpointsChanged(availableEndpoints);

        // Each listed endpoint overwrites the stored one for its group. With several non-speaker
        // endpoints, such as earpiece plus Bluetooth, the last one in the list becomes the toggle
        // target. Types not named in the switch are ignored.
        for (CallEndpoint endPoint : availableEndpoints) {
            switch (endPoint.getEndpointType()) {
                case CallEndpoint.TYPE_EARPIECE: {
                    this.nonSpeakerEndpoint = endPoint;
                    break;
                }
                case CallEndpoint.TYPE_SPEAKER: {
                    this.speakerEndpoint = endPoint;
                    break;
                }
                case CallEndpoint.TYPE_BLUETOOTH:
                case CallEndpoint.TYPE_WIRED_HEADSET:
                case CallEndpoint.TYPE_STREAMING:
                case CallEndpoint.TYPE_UNKNOWN: {
                    this.nonSpeakerEndpoint = endPoint;
                    break;
                }
            }
        }
    }

    @Override
    public void onBringToForeground(boolean showDialpad) {
        super.onBringToForeground(showDialpad);
        launchOngoingCallActivity(showDialpad);
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        CallManager.activeCall=call;

        // Add the new call to the list.
        if (CallManager.calls == null) {
            CallManager.calls = new ArrayList<>();
        }
        // Remove calls that are disconnected
        for(int i = CallManager.calls.size() - 1; i >= 0; i--){
            // Walking from the end means a removal never shifts an entry that is still to be
            // visited.
            Call existingCall = CallManager.calls.get(i);
            // From API 31 Call.getState is deprecated, so the state is read from Call.Details
            // there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (existingCall.getDetails().getState() == Call.STATE_DISCONNECTED) {
                    CallManager.calls.remove(existingCall);
                }
            }
            else {
                if (existingCall.getState() == Call.STATE_DISCONNECTED) {
                    CallManager.calls.remove(existingCall);
                }
            }
        }
        CallManager.calls.add(call);

        // Launch ongoing call screen
        Intent intent = new Intent(this, OngoingCallActivity.class);
        // The extra is the new call's index in the list: 0 for a lone call, 1 when one live call
        // was already listed.
        intent.putExtra("CALL_OBJ_COUNT", CallManager.calls.size() - 1);
        // The first call starts a new task. Later calls use CLEAR_TOP with SINGLE_TOP so an
        // existing activity on top receives the intent instead of a new instance being created.
        if(CallManager.calls.size() - 1 == 0)
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
        else
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCallEndpointChanged(CallEndpoint endpoint) {
        super.onCallEndpointChanged(endpoint);
        this.currentEndpoint = endpoint;
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        // Removes by object; nothing changes if the call is not in the list.
        CallManager.calls.remove(call);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // shutdown stops new submissions but lets already queued outcome callbacks finish.
        endpointExecutor.shutdown();
        super.onDestroy();
    }
}

/*
 * Reports the outcome of an audio endpoint change request sent by the ongoing-call screen's
 * speaker button on Android 14 and later. Both callbacks switch to the activity's UI thread. On
 * success the speaker button's activated state is flipped and recoloured; on failure the event is
 * only logged.
 */
package jp.ralnetro.android.smartphonebook.callmanager;

import android.os.OutcomeReceiver;
import android.telecom.CallEndpointException;
import android.util.Log;
import android.view.View;

import jp.ralnetro.android.smartphonebook.R;
import app.log.LogBuilder;
import phone.util.DeviceUtils;

class CallEndpointReceiver implements OutcomeReceiver {

    final OngoingCallActivity activity;

    CallEndpointReceiver(OngoingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object o) {
        // The success result carries no value, so the cast to Void only narrows the raw
        // OutcomeReceiver type.
        onEndpointChanged((Void) o);
    }

    @Override
    public void onError(Throwable e) {
        onEndpointFailed((CallEndpointException) e);
    }

    public void onEndpointFailed(CallEndpointException exception) {
        activity.runOnUiThread(() -> {
            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withMessage("CallEndpoint change has failed.")
                    .log();
        });
    }

    public void onEndpointChanged(Void nullValue) {
        activity.runOnUiThread(() -> {
            LogBuilder.debug()
                    .withPriority(Log.DEBUG)
                    .withTag("Ongoing")
                    .withMessage("CallEndpoint change successful.")
                    .log();

            final View speakerButton = activity.findViewById(R.id.speaker_button);
            // The flag is flipped rather than read from the new route, and changeColors then
            // chooses the tint from that flag.
            DeviceUtils.toggleActivated(speakerButton);
            activity.changeColors(speakerButton);
        });
    }
}

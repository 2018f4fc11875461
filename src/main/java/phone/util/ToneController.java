/*
 * Plays short DTMF key-press tones through a single ToneGenerator that is created and released by
 * setToneEnabled. The lock guards that generator, so creating, releasing, starting and stopping
 * tones do not overlap across threads. Tones play only after setToneEnabled(true) has created the
 * generator; before that, after disabling or if creation failed, play and stop calls return
 * silently. Tones are also skipped when the ringer is in silent or vibrate mode.
 */
package phone.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.KeyEvent;

import java.util.HashMap;

public class ToneController {

    private final Object lock = new Object();
    private ToneGenerator toneGenerator;

    public ToneController(){
    }

    public static boolean isSilentMode(Activity activity) {
        AudioManager am = (AudioManager) activity.getSystemService(
                Context.AUDIO_SERVICE);

        return ((am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) ||
                (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
        );
    }

    private void playTone(int resId, int duration, Activity activity) {
        // -1 marks a key with no tone; both it and a muted ringer skip the lock entirely.
        if (resId == -1 || isSilentMode(activity)) {
            return;
        }

        synchronized (lock) {
            if (toneGenerator == null) {
                return;
            }
            toneGenerator.startTone(resId, duration);
        }
    }

    private void playShortTone(int resId, Activity activity) {
        playTone(resId, 150, activity);
    }

    /**
     * Key codes 0 to 9, star and pound map to the matching DTMF tones; any other key gets -1 and
     * plays nothing.
     */
    public void playKeyTone(int key, Activity activity) {
        HashMap<Integer, Integer> toneMap = new HashMap<>();

        toneMap.put(KeyEvent.KEYCODE_0, ToneGenerator.TONE_DTMF_0);
        toneMap.put(KeyEvent.KEYCODE_1, ToneGenerator.TONE_DTMF_1);
        toneMap.put(KeyEvent.KEYCODE_2, ToneGenerator.TONE_DTMF_2);
        toneMap.put(KeyEvent.KEYCODE_3, ToneGenerator.TONE_DTMF_3);
        toneMap.put(KeyEvent.KEYCODE_4, ToneGenerator.TONE_DTMF_4);
        toneMap.put(KeyEvent.KEYCODE_5, ToneGenerator.TONE_DTMF_5);
        toneMap.put(KeyEvent.KEYCODE_6, ToneGenerator.TONE_DTMF_6);
        toneMap.put(KeyEvent.KEYCODE_7, ToneGenerator.TONE_DTMF_7);
        toneMap.put(KeyEvent.KEYCODE_8, ToneGenerator.TONE_DTMF_8);
        toneMap.put(KeyEvent.KEYCODE_9, ToneGenerator.TONE_DTMF_9);
        toneMap.put(KeyEvent.KEYCODE_STAR, ToneGenerator.TONE_DTMF_S);
        toneMap.put(KeyEvent.KEYCODE_POUND, ToneGenerator.TONE_DTMF_P);

        int toneResId = toneMap.getOrDefault(key, -1);
        playShortTone(toneResId, activity);
    }

    public void stopTone() {
        synchronized (lock) {
            if (toneGenerator == null) {
                return;
            }
            toneGenerator.stopTone();
        }
    }

    public void setToneEnabled(boolean enabled) {
        synchronized (lock) {
            if (enabled) {
                if (toneGenerator == null) {
                    try {
                        // Uses the DTMF stream at volume 80 on ToneGenerator's 0 to 100 scale; if
                        // the platform cannot create it, the field stays null and tones stay off.
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                    } catch (RuntimeException e) {
                        toneGenerator = null;
                    }
                }
            } else {
                if (toneGenerator != null) {
                    // Releases the native generator before dropping the reference, so a later
                    // enable builds a fresh one.
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }
        }
    }
}

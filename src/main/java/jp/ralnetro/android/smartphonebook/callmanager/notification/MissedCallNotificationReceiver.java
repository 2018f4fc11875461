/*
 * Declares a broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package jp.ralnetro.android.smartphonebook.callmanager.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MissedCallNotificationReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

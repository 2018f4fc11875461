package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings file (the default shared preferences).
 */
public final class PrefsProvider {

    private PrefsProvider() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}

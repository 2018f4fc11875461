package base;

import android.app.Application;

import app.settings.SettingsStore;

/**
 * Application base: settings written from the settings screen through the application.
 */
public class BaseApplication extends Application {

    public void setNotifyEnabled(boolean enabled) {
        SettingsStore.create(this).setBirthdayNotification(enabled);
    }
}

package base;

import android.app.Application;

/**
 * Application base that SPBApplication extends.
 */
public class BaseApplication extends Application {
}

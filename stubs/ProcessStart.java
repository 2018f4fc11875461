/*
 * Part of the device stand-in: a phone starts each launch of the app in a new process, while
 * Robolectric runs every test in one JVM and keeps static fields between them. Before each test's
 * application is set up, this drops what the last "process" left in static fields: the app's
 * ContactsManager and BackgroundTasks singletons, the sync service's adapter, the ongoing-call
 * notifier, WorkManager and the start-up initializer that starts it with the process, and the file
 * provider's paths (each test has its own data folder). Registered in
 * src/test/resources/META-INF/services.
 */
package stubs;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

public class ProcessStart implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        clear(app.data.ContactsManager.class, "instance");
        clear(tasks.BackgroundTasks.class, "instance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(AppInitializer.class, "sInstance");
        clear(jp.ralnetro.android.smartphonebook.syncAdapter.SmartSyncService.class, "syncAdapter");
        clear(callnotify.CallNotificationManager.class, "notifier");
        try {
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

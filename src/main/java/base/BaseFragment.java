package base;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's tab fragments. The hosting activity hands key events and reload
 * requests to the current fragment; each subclass overrides the hooks that it handles.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    protected void readArguments() {
    }

    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public void reload() {
        refreshContacts();
        startLoad();
    }

    public void refreshContacts() {
    }

    public void startLoad() {
    }

    public void setSyncing(boolean syncing) {
    }

    public BaseActivity.DisplayFilter getAccountSettings() {
        return BaseActivity.DisplayFilter.current();
    }
}

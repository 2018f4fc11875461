/*
 * Turns a caller's permission list into a launch Intent for the androidx permission-request
 * activity, and skips the launch when everything is already granted. Callers pass an Intent
 * holding the permission names and a request code as extras. getSynchronousResult checks each
 * permission first; only when it returns null does createIntent build the launch Intent. The
 * request code read during that check is kept in a field and attached to the result parsed when
 * the activity returns.
 */
package app.contacts2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * A contract to request a list of permissions.
 */
public final class PermissionsContract extends androidx.activity.result.contract.ActivityResultContract {

    /**
     * Read in getSynchronousResult and reused by parseResult, which reports the code from the last
     * launch. It stays 0 before the first launch and is -1 if the extra was absent.
     */
    int requestCode;

    /**
     * The raw supertype passes input as Object; anything but an Intent makes the cast throw
     * ClassCastException.
     */
    @Override
    public Intent createIntent(Context context, Object input) {
        return createIntent(context, (Intent) input);
    }

    @Override
    public androidx.activity.result.contract.ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        return parseResult(context, (Intent) input);
    }

    /**
     * Copies the caller's permission array under the extra name the androidx request action reads;
     * the request code is not forwarded.
     */
    public Intent createIntent(Context context, Intent input) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input.getStringArrayExtra("EXTRA_KEY_PERMISSION"));
    }

    // Gives a result right away only when every requested permission is already granted.
    public androidx.activity.result.contract.ActivityResultContract.SynchronousResult parseResult(Context context, Intent input) {
        String[] permissions = input.getStringArrayExtra("EXTRA_KEY_PERMISSION");
        // Read before the early return below, so the later parseResult(int, Intent) sees the code
        // from this launch.
        requestCode = input.getIntExtra("EXTRA_KEY_REQUEST_CODE", -1);

        // With nothing to request, returns at once with an empty result whose request code is 0
        // and whose arrays are null.
        if (permissions == null || permissions.length == 0) {
            return new androidx.activity.result.contract.ActivityResultContract.SynchronousResult(new PermissionsResult());
        }

        // Example: two permissions with the first granted and the second denied give
        // [PERMISSION_GRANTED, PERMISSION_DENIED], so the flag ends false.
        int[] grantStatusEachPermissions = new int[permissions.length];
        boolean isAllPermissionsGranted = true;

        for (int index = 0; index < permissions.length; index++) {
            grantStatusEachPermissions[index] = androidx.core.content.ContextCompat.checkSelfPermission(context, permissions[index]);

            if (grantStatusEachPermissions[index] != PackageManager.PERMISSION_GRANTED) {
                isAllPermissionsGranted = false;
            }
        }

        if (isAllPermissionsGranted) {
            return new androidx.activity.result.contract.ActivityResultContract.SynchronousResult(new PermissionsResult(requestCode, permissions, grantStatusEachPermissions));
        }

        // Null tells the caller to launch the request through createIntent.
        return null;
    }

    @Override
    public PermissionsResult parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return new PermissionsResult();
        }
        if (intent == null) {
            return new PermissionsResult();
        }

        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if (grantResults == null || permissions == null) {
            return new PermissionsResult();
        }

        return new PermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The no-arg form leaves requestCode 0 and both arrays null; otherwise grantResults[i] is the
     * status of permissions[i].
     */
    public static class PermissionsResult {

        private String[] permissions;
        private int requestCode;
        private int[] grantResults;

        PermissionsResult() {
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int[] getGrantResults() {
            return grantResults;
        }

        PermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.grantResults = grantResults;
        }
    }
}

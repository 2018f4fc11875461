/*
 * Static permission and default-dialer helpers for activities, none of which keep state. They
 * check grant results and held permissions, detect and request the dialer role, open the app's
 * system settings page and report whether a rationale should be shown. Several of them log their
 * verdict at verbose priority through LogBuilder.
 */
package app.contacts;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Log;

import app.log.LogBuilder;
import base.BaseActivity;

public abstract class PermissionUtils {
	/**
	 * permission grant result の要求を満たすかを返す
	 * @param grantResults
	 * @return 全て0（GRANTED（accept））で要求を満たすならtrue
	 */
	public static boolean isAllGranted(int... grantResults) {
		// An empty result array counts as not granted, unlike hasPermissions, where passing no
		// permissions yields true.
		if (grantResults.length == 0) {
			LogBuilder.debug()
				.withPriority(Log.VERBOSE)
				.withMessage("grant result is empty")
				.log();
			return false;
		}

		// Stops at the first entry that is not PERMISSION_GRANTED, so one denial among many
		// results returns false.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				LogBuilder.debug()
					.withPriority(Log.VERBOSE)
					.withMessage("permission request is DENIED")
					.log();
				return false;
			}
		}

		LogBuilder.debug()
			.withPriority(Log.VERBOSE)
			.withMessage("permission request is GRANTED")
			.log();
		return true;
	}

	/**
	 * 指定したパーミッションが付与されて(GRANTED)いるか
	 * @param context アプリのコンテキスト
	 * @param permissions チェックするパーミッション 可変長引数
	 * @return 全てが付与（GRANTED）されていてtrue、1つでも付与されていなければfalse
	 */
	public static boolean hasPermissions(Context context,  String... permissions) {
		// With no permissions passed, the loop never runs and the method returns true.
		for (String permission : permissions) {
			// 1つでも付与されていないパーミッションがあれば false
			int grantResult = context.checkSelfPermission(permission);
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * デフォルトの電話アプリか確認して返す
	 * @param activity デフォルトの電話アプリか判定するアクティビティ
	 * @return デフォルトの電話アプリならばtrue, それ以外ならfalse
	 */
	public static boolean isDefaultDialer(Activity activity) {
		// パッケージ名を取得
		TelecomManager telecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
		String defaultDialerPackageName = telecomManager.getDefaultDialerPackage();
		// パッケージ名が null の場合は false を返す
		if (defaultDialerPackageName == null) {
			return false;
		}
		// パッケージ名が一致する場合は、アプリがデフォルトの電話
		return defaultDialerPackageName.equals(activity.getPackageName());
	}

	/**
	 * アプリの設定画面を開く
	 * @param activity
	 */
	public static void openAppSettings(Activity activity) {
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A package URI naming this app makes the details-settings action open this app's own
		// page, and NEW_TASK lets it start as a separate task.
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		i.setData(uri);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}

	/**
	 * デフォルトの電話アプリに設定するダイアログを表示
	 * @param baseActivity
	 */
	public static void requestDefaultDialer(BaseActivity baseActivity, int permissionRequestCode) {
		// Android10以降
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10 and later request the dialer role through RoleManager, while older
			// versions use the telecom change-default-dialer action naming this package. Both
			// paths attach the request code under the same extra key and launch through the
			// activity's resultLauncher, so one result callback serves both.
			RoleManager roleManager = (RoleManager) baseActivity.getSystemService(Context.ROLE_SERVICE);
			Intent i = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
			i.putExtra("EXTRA_KEY_REQUEST_CODE", permissionRequestCode);
			baseActivity.resultLauncher.launch(i);
		} else {
			// Android Qより前のバージョン
			Intent i = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
			i.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, baseActivity.getPackageName());
			i.putExtra("EXTRA_KEY_REQUEST_CODE", permissionRequestCode);
			baseActivity.resultLauncher.launch(i);
		}
	}

	/**
	 * 「許可しない（権利の永久剥奪）」が選択されているかチェックして返す
	 * 「許可しない」が選択されかつ「再度許可を確認しない」が選択されていない場合は、権限要求の説明を表示すべきか、という値が返される
	 * @param activity
	 * @param permission
	 * @return 権限要求の説明を表示すべきならtrue、永久に権利を剥奪されているならfalse
	 */
	public static boolean shouldShowRationale(Activity activity, String permission) {
		// 権限要求の説明を表示すべきか？
		boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(permission);
		// Only logs the platform's answer and returns it unchanged. The platform also returns
		// false before the permission has ever been requested, so false alone does not prove a
		// permanent denial.
		if (shouldShowRationale) {
			// NG時に権限要求の説明を表示
			LogBuilder.debug()
				.withPriority(Log.VERBOSE)
				.withMessage(permission + " should show UI with rationale")
				.log();
		} else {
			// 「許可しない」が選択されかつ「再度許可を確認しない」が選択された場合
			LogBuilder.debug()
				.withPriority(Log.VERBOSE)
				.withMessage(permission + " should NOT show UI with rationale")
				.log();
		}

		return shouldShowRationale;
	}
}

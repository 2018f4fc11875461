/*
 * Requests a manual, expedited sync on the first account of the app's account type, passing the
 * operation to run, diff or full, as an enum ordinal. Both methods follow the same steps and skip
 * the request while a sync is already active for that account and authority. Any exception,
 * including having no account at all, is printed and swallowed, so callers get no signal of
 * failure.
 */
package app.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.log.LogBuilder;
import jp.ralnetro.android.smartphonebook.syncAdapter.SmartSyncAdapter;

/**
 * sync 処理に関するユーティリティ
 */
public abstract class SyncUtil {
	/**
	 * 差分更新を要求する
	 * @param context
	 */
	public static void requestDiffSync(Context context) {
		LogBuilder.debug()
			.withPriority(Log.VERBOSE)
			.withTag("SyncUtil")
			.withMessage("syncDiff")
			.withKeyValue("context class = ", context.getClass().getSimpleName())
			.log();

		try {
			// AccountManagerからアカウントリストを取得
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
			// With no matching account the index throws, the catch below prints the exception, and
			// no sync is requested.
			Account account = accounts[0];

			// Only the first account is checked; an active sync there makes the call a no-op
			// instead of queueing a second sync.
			boolean isActive = ContentResolver.isSyncActive(account, "smartaddressbook.syncadapter");

			if (isActive) {
				LogBuilder.debug()
					.withPriority(Log.VERBOSE)
					.withTag("SyncUtil")
					.withMessage("Sync Active, No Request.")
					.log();
				return;
			}

			Bundle bundle = new Bundle();

			// 実行できない場合も強制的に動かす
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			// 優先して同期を開始する
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			// The adapter receives the ordinal, so reordering the SyncOperation constants changes
			// which operation these values select.
			bundle.putInt("operation", SmartSyncAdapter.SyncOperation.Diff.ordinal());

			// 同期開始
			ContentResolver.requestSync(account, "smartaddressbook.syncadapter", bundle);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * 全件更新を要求する
	 * @param context
	 */
	public static void requestFullSync(Context context) {
		LogBuilder.debug()
			.withPriority(Log.VERBOSE)
			.withTag("SyncUtil")
			.withMessage("syncFull")
			.withKeyValue("context class = ", context.getClass().getSimpleName())
			.log();

		try {
			// AccountManagerからアカウントリストを取得
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
			Account account = accounts[0];

			boolean isActive = ContentResolver.isSyncActive(account, "smartaddressbook.syncadapter");

			if (isActive) {
				LogBuilder.debug()
					.withPriority(Log.VERBOSE)
					.withTag("SyncUtil")
					.withMessage("Sync Active, No Request.")
					.log();
				return;
			}

			Bundle bundle = new Bundle();

			// 実行できない場合も強制的に動かす
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			// 優先して同期を開始する
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			// Builds the same bundle as the diff request except for the operation, Full, which the
			// adapter also reads by ordinal.
			bundle.putInt("operation", SmartSyncAdapter.SyncOperation.Full.ordinal());

			// 同期開始
			ContentResolver.requestSync(account, "smartaddressbook.syncadapter", bundle);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
}

/*
 * Launches an Intent as given and, when the result arrives, pairs the result code and data with a
 * request code read from that Intent's EXTRA_KEY_REQUEST_CODE extra. The code is held on the
 * contract between createIntent and parseResult, so a result carries the code of the most recent
 * launch, or -1 when the extra was absent.
 */
package app.contacts2;

import android.content.Context;
import android.content.Intent;

/**
 * 画面遷移コントラクト（リクエストコードを戻すためのクラス）.
 */
public final class RequestCodeContract extends androidx.activity.result.contract.ActivityResultContract {

    /**
     * 結果クラス.
     */
    public static class Result {
        private final int resultCode;
		private final Intent data;
        private final int requestCode;

        Result(final int resultCode, final Intent data, final int requestCode) {
            this.resultCode = resultCode;
            this.data = data;
            this.requestCode = requestCode;
        }

        public Intent getData() {
            return this.data;
        }

        public int getRequestCode() {
            return this.requestCode;
        }

		public int getResultCode() {
            return this.resultCode;
        }
    }

	/**
	 * Written by parseRequestCode and read back by parseResult. It is 0 before any launch.
	 */
	int requestCode;

    @Override
    public Intent createIntent(Context context, Object o) {
        // リクエストコードをIntentから取得し、インスタンス変数に保持する.
        return parseRequestCode(context, (Intent) o);
    }

	/**
     * リクエストコードの管理.
     * @param context コンテキスト
     * @param o インテント
     * @return Intent
     */
    public Intent parseRequestCode(Context context, Intent o) {
       this.requestCode = o.getIntExtra("EXTRA_KEY_REQUEST_CODE", -1);
       return o;
    }

	@Override
	public Result parseResult(int i, Intent intent) {
		// インテントの戻り値が空であれば、空のIntentを渡す.
		if (null == intent) {
			intent = new Intent();
		}
        // Contractの戻り値を返す
        return new Result(i, intent, this.requestCode);
	}

}

package app.log;

public abstract class FeatureFlags {

	/**
	 * 機能が有効かどうかを判定する
	 *
	 * @return 常に true
	 */
	public static boolean isSupported() {
		// No condition is checked, so every caller always gets true.
		return true;
	}
}

/*
 * Fluent builder for log entries: debug, error or warning picks the level, the with methods set
 * priority and tag or append to the message, and log ends the chain. Appended parts are joined
 * with ", ", so withException("IOException", e) followed by withMessage("retry") yields
 * "IOException : <localized message>, retry".
 */
package app.log;

import android.util.Log;

// ログ処理をBuilderパターンに従って実装する。
public class LogBuilder {

	private enum LogLevel {
		DEBUG,
		ERROR,
		INFO,
		VERBOSE,
		WARNING
	}

	// ログレベル
	private LogLevel level;

	// ログプライオリティ
	private Integer priority;

	// ログタグ
	private String tag;

	// メッセージ
	private String message;

	// デフォルトプライオリティ
	private static final Integer DEFAULT_PRIORITY = Log.DEBUG;

	// コンストラクタ
	private LogBuilder(final LogLevel lvl) {
		this.level = lvl;
		// Priority starts at 0 until withPriority is called; tag and message start empty so the
		// append methods can test message.isEmpty() without a null check.
		this.priority = 0;
		this.tag = "";
		this.message = "";
	}

	public static LogBuilder debug() {
		return new LogBuilder(LogLevel.DEBUG);
	}

	public static LogBuilder error() {
		return new LogBuilder(LogLevel.ERROR);
	}

	public static LogBuilder warning() {
		return new LogBuilder(LogLevel.WARNING);
	}

	public LogBuilder withPriority(final Integer p) {
		this.priority = p;
		return this;
	}

	public LogBuilder withTag(final String t) {
		// A later call replaces the tag rather than adding to it; withTag("DB") stores "[DB]".
		this.tag = "[" + t + "]";
		return this;
	}

	public LogBuilder withException(final String exceptionName, final Exception ex) {
		if (StringUtils.isNotEmpty(exceptionName) && ex != null) {
			if (!message.isEmpty()) {
				message += ", ";
			}
			message += exceptionName + " : " + ex.getLocalizedMessage();
		}
		return this;
	}

	public LogBuilder withMessage(final String m) {
		if (!StringUtils.isNotEmpty(m)) {
			return this;
		}

		if (!message.isEmpty()) {
			message += ", ";
		}

		message += m;
		return this;
	}

	public LogBuilder withValue(final String valueName, final Integer value) {
		if (!StringUtils.isNotEmpty(valueName)) {
			return this;
		}

		if (!message.isEmpty()) {
			message += ", ";
		}
		// For example withValue("count", 3) appends "count[3]".
		message += valueName + "[" + value.toString() + "]";
		return this;
	}

	public LogBuilder withKeyValue(final String key, final String value) {
		if (!StringUtils.isNotEmpty(key)) {
			return this;
		}

		if (!message.isEmpty()) {
			message += ", ";
		}

		message += key + "[" + value + "]";
		return this;
	}

	public void log() {
		// 出力処理は行わない
	}
}

/*
 * Extends JSONObject so that getInt and getString do not throw for a bad or missing key: getInt
 * returns -1 and getString returns the empty string, each reporting the cause through LogBuilder.
 * getInt reads through the overridden getString and parses the text, so both share the same key
 * checks.
 */
package app.log;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link JSONObject}に安全に値を返す処理を追加したもの。<br/>
 * 安全な値を返すポリシー：<br/>
 * 本クラスの利用者が領域チェック等の防衛的プログラミングを行わなくてもすむようにする。<br/>
 * 具体的には、nullを返さずに、仮の固有の値を返す。
 */
public class SafeJsonObject extends JSONObject {

    public SafeJsonObject(String json) throws JSONException {
        super(json);
    }

    /**
     * int値として列を取り出します。
     * 不正なキーを指定した場合、もしくはキーが存在しない場合、-1を返します。
     *
     * @param key 取り出すキー
     * @return キーに対応するint
     */
    @Override
    public int getInt(String key) {
        try {
            if (!StringUtils.isNotEmpty(key)) {
                LogBuilder.error().withPriority(Log.VERBOSE)
                    .withKeyValue("invalid key", key)
                    .log();
                return -1;
            }

            if (!has(key)) {
                LogBuilder.warning().withPriority(Log.VERBOSE)
                    .withKeyValue("has not key", key)
                    .log();
                return -1;
            }

            // This calls the overridden getString, which has already ruled out an empty or absent
            // key, so only parsing can fail below.
            String value = getString(key);
            if (StringUtils.isNotEmpty(value)) {
                // For example "42" parses to 42, while "1.5" or "abc" throws NumberFormatException
                // and ends in -1; an empty string skips parsing and also ends in -1.
                return Integer.parseInt(value);
            }
        }
        catch (NumberFormatException e) {
            LogBuilder.error().withPriority(Log.VERBOSE)
                .withException("NumberFormatException", e)
                .log();
        }
        return -1;
    }

    /**
     * 文字列として列を取り出します。
     * 不正なキーを指定した場合や、キーが存在しない場合、空文字を返します。
     *
     * @param key 取り出すキー
     * @return キーに対応する文字列
     */
    @Override
    public String getString(String key) {

        if (!StringUtils.isNotEmpty(key)) {
            LogBuilder.error().withPriority(Log.VERBOSE)
                .withKeyValue("invalid key", key)
                .log();
            return "";
        }

        if (!has(key)) {
            LogBuilder.warning().withPriority(Log.DEBUG)
                .withKeyValue("has not key", key)
                .log();
            return "";
        }

        try {
            // Any JSONException from the parent lookup is reported and mapped to the empty string,
            // as is an empty stored value.
            String s = super.getString(key);
            if (StringUtils.isNotEmpty(s)) {
                return s;
            }
        }
        catch (JSONException e) {
            LogBuilder.error().withPriority(Log.VERBOSE)
                .withException("JSONException", e)
                .log();
            return "";
        }

        return "";
    }
}

/*
 * Ends the session on the server. The request carries no parameters, and the reply is judged by
 * its headers alone, with the body ignored. The response is kept privately, so callers learn the
 * outcome only from the value parseResponse returns.
 */
package app.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;

import app.log.LogBuilder;

public class LogoutTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class LogoutData {

        //----------------------
        // メンバ関数
        //----------------------
        public LogoutData() {
        }

        /**
         * リクエスト項目をリストに格納
         * @return
         */
        public List getItems() {
            // Empty list, because logout sends no parameters.
            List list = new ArrayList();

            return list;
        }
    }

    /**
     * レスポンス
     */
    public static class LogoutResponse extends ApiResponse {

        //----------------------
        // メンバ関数
        //----------------------
        public LogoutResponse(ResultCode status) {
            super(status);
        }

        /**
         * The body is not read, and nothing is kept beyond the status.
         */
        public LogoutResponse(Map headers, String body) {
            super(parseStatus(headers));

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
        }
    }


    //----------------------
    // メンバ変数
    //----------------------
    private LogoutData data;
    private LogoutResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public LogoutTask() {
        this.data = new LogoutData();
        // Placeholder with ERROR_OTHER, replaced by each parseResponse call.
        this.response = new LogoutResponse(ResultCode.ERROR_OTHER);
    }

    /**
     * リクエストのバリデーションチェック
     * @return
     */
    @Override
    public boolean isValid() {
        // data is set once in the constructor and never changed, so this check always passes.
        if (data == null) {
            return false;
        }

        return true;
    }
    @Override
    public String buildUrl(CarrierType server) {
        if (server != null) {
            // Without a server there is no URL, so null is returned.
            return server.getUrl("/v2/logout");
        }

        return null;
    }

    /**
     * URLパラメータ生成
     * @return
     */
    @Override
    public List getItems() {
        return data.getItems();
    }

    /**
     * 取得結果をセット
     * @param headers
     * @param body
     * @return
     */
    @Override
    public ResultCode parseResponse(Map headers, String body) {
        // Returns the header-derived status, the only result this task exposes.
        this.response = new LogoutResponse(headers, body);
        return this.response.getStatus();
    }
}

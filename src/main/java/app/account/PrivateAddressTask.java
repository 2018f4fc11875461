/*
 * Loads the private address page. The request has no parameters, and the reply's HTML body is
 * stored only when its headers report SUCCESS. Until parseResponse is called, getResponse gives a
 * placeholder whose status is ERROR_OTHER and whose HTML is null.
 */
package app.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;

import app.log.LogBuilder;

public class PrivateAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class PrivateData {

        //----------------------
        // メンバ関数
        //----------------------
        public PrivateData() {
        }

        /**
         * リクエスト項目をリストに格納
         * @return
         */
        public List getItems() {
            // Returns a new empty list, because the request carries no parameters.
            List list = new ArrayList();

            return list;
        }
    }

    /**
     * レスポンス
     */
    public static class PrivateResponse extends ApiResponse {

        //----------------------
        // メンバ変数
        //----------------------
        private String html;


        //----------------------
        // getter / setter
        //----------------------
        public String getHtml() {
            return html;
        }


        //----------------------
        // メンバ関数
        //----------------------
        public PrivateResponse(ResultCode status) {
            super(status);
        }

        /**
         * There is no JSON or other parsing: with SUCCESS headers the body is taken as it is, and
         * otherwise html stays null.
         */
        public PrivateResponse(Map headers, String html) {
            super(parseStatus(headers));

            if (getStatus().equals(ResultCode.SUCCESS)) {
                this.html = html;
            }

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
            if (getStatus().equals(ResultCode.SUCCESS)) {
                LogBuilder.debug().withPriority(Log.DEBUG).withTag("API").withKeyValue("html", this.html).log();
            }
        }
    }

    //----------------------
    // メンバ変数
    //----------------------
    private PrivateData data;
    private PrivateResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public PrivateAddressTask() {
        this.data = new PrivateData();
        // Placeholder response with ERROR_OTHER, so getResponse is usable before any reply.
        this.response = new PrivateResponse(ResultCode.ERROR_OTHER);
    }

    /**
     * リクエストのバリデーションチェック
     * @return
     */
    @Override
    public boolean isValid() {
        // The constructor always sets data and nothing resets it, so validation always succeeds.
        if (data == null) {
            return false;
        }

        return true;
    }

    /**
     * URL生成
     * @param server
     * @return
     */
    @Override
    public String buildUrl(CarrierType server) {
        if (server != null) {
            // The path is handed to server.getUrl; with no server the result is null.
            return server.getUrl("/address_private");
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

    @Override
    public boolean isRefreshable() {
        // Unlike the base class default of false, this task reports true.
        return true;
    }

    /**
     * 取得結果をセット
     * @param headers
     * @param body
     * @return
     */
    @Override
    public ResultCode parseResponse(Map headers, String body) {
        // Replaces the stored response and returns the status read from the headers.
        this.response = new PrivateResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public PrivateResponse getResponse() {
        // Read this after parseResponse to get the HTML, which is null on failure.
        return response;
    }
}

/*
 * Retrieves the shared address page. Nothing is sent as parameters, and the reply is judged by its
 * headers. The body is kept as HTML only on SUCCESS and is null otherwise. A placeholder
 * ERROR_OTHER response stands until parseResponse replaces it.
 */
package app.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;

import app.log.LogBuilder;

public class ShareAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class ShareData {

        //----------------------
        // メンバ関数
        //----------------------
        public ShareData() {
        }

        /**
         * リクエスト項目をリストに格納
         * @return
         */
        public List getItems() {
            // Empty, because the share request needs no parameters.
            List list = new ArrayList();

            return list;
        }
    }

    /**
     * レスポンス
     */
    public static class ShareResponse extends ApiResponse {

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
        public ShareResponse(ResultCode status) {
            super(status);
        }

        /**
         * The body is accepted without parsing, so only the headers can make this response fail.
         */
        public ShareResponse(Map headers, String html) {
            super(parseStatus(headers));

            if (getStatus().equals(ResultCode.SUCCESS)) {
                this.html = html;
            }

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
            if (getStatus().equals(ResultCode.SUCCESS)) {
                // The page is logged at DEBUG priority, and only on SUCCESS.
                LogBuilder.debug().withPriority(Log.DEBUG).withTag("API").withKeyValue("html", this.html).log();
            }
        }
    }

    //----------------------
    // メンバ変数
    //----------------------
    private ShareData data;
    private ShareResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public ShareAddressTask() {
        this.data = new ShareData();
        // Keeps getResponse non-null before any reply, reporting ERROR_OTHER.
        this.response = new ShareResponse(ResultCode.ERROR_OTHER);
    }

    /**
     * リクエストのバリデーションチェック
     * @return
     */
    @Override
    public boolean isValid() {
        // data cannot be null after construction, so true is always returned.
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
            // Without a server the URL is null.
            return server.getUrl("/address_share");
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
        // Returns true, overriding the base class value of false.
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
        // Every call swaps in a new ShareResponse and returns its header-derived status.
        this.response = new ShareResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public ShareResponse getResponse() {
        // Holds the HTML after a successful parseResponse; otherwise html is null.
        return response;
    }
}

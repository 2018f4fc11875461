/*
 * Fetches the customer address page as HTML. The request has no parameters, and parseResponse
 * turns the reply headers into a status, keeping the body as HTML only when that status is
 * SUCCESS. getResponse returns the ERROR_OTHER placeholder until the first reply.
 */
package app.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;

import app.log.LogBuilder;

public class CustomerAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class CustomerData {

        //----------------------
        // メンバ関数
        //----------------------
        public CustomerData() {
        }

        /**
         * リクエスト項目をリストに格納
         * @return
         */
        public List getItems() {
            // No parameters are sent, so the list is always empty.
            List list = new ArrayList();

            return list;
        }
    }

    /**
     * レスポンス
     */
    public static class CustomerResponse extends ApiResponse {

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
        public CustomerResponse(ResultCode status) {
            super(status);
        }

        /**
         * The body is never parsed, so the status can only come from the headers; on any other
         * status html is left null.
         */
        public CustomerResponse(Map headers, String html) {
            super(parseStatus(headers));

            if (getStatus().equals(ResultCode.SUCCESS)) {
                this.html = html;
            }

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
            if (getStatus().equals(ResultCode.SUCCESS)) {
                // The full HTML goes to the debug log only after a successful reply.
                LogBuilder.debug().withPriority(Log.DEBUG).withTag("API").withKeyValue("html", this.html).log();
            }
        }
    }

    //----------------------
    // メンバ変数
    //----------------------
    private CustomerData data;
    private CustomerResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public CustomerAddressTask() {
        this.data = new CustomerData();
        // Starts with an ERROR_OTHER response so that getResponse never returns null.
        this.response = new CustomerResponse(ResultCode.ERROR_OTHER);
    }

    /**
     * リクエストのバリデーションチェック
     * @return
     */
    @Override
    public boolean isValid() {
        // data is only assigned in the constructor, so this returns true every time.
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
            // A null server gives a null URL instead of an exception.
            return server.getUrl("/address_customer");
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
        // Overridden to true; the base class default is false.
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
        // Each reply replaces the stored response, and the returned status is the header status.
        this.response = new CustomerResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public CustomerResponse getResponse() {
        return response;
    }
}

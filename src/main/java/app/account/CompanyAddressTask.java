/*
 * Requests the company address page. The request carries no parameters, and parseResponse wraps
 * the headers and body in a CompanyResponse whose HTML is kept only when the header status is
 * SUCCESS. Until parseResponse runs, getResponse returns a placeholder with ERROR_OTHER and no
 * HTML.
 */
package app.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;

import app.log.LogBuilder;

public class CompanyAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class CompanyData {

        //----------------------
        // メンバ関数
        //----------------------
        public CompanyData() {}

        /**
         * リクエスト項目をリストに格納
         * @return
         */
        public List getItems() {
            // Always empty, because this request sends no parameters.
            List list = new ArrayList();


            return list;
        }
    }

    /**
     * レスポンス
     */
    public static class CompanyResponse extends ApiResponse {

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
        public CompanyResponse(ResultCode status) {
            super(status);
        }

        /**
         * The status comes from the headers alone and the body is not inspected. On SUCCESS any
         * body is accepted as HTML; on any other status html stays null.
         */
        public CompanyResponse(Map headers, String html) {
            super(parseStatus(headers));

            if (getStatus().equals(ResultCode.SUCCESS)) {
                this.html = html;
            }

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
            if (getStatus().equals(ResultCode.SUCCESS)) {
                // The whole page is logged at DEBUG priority, and only on SUCCESS.
                LogBuilder.debug().withPriority(Log.DEBUG).withTag("API").withKeyValue("html", this.html).log();
            }
        }
    }

    //----------------------
    // メンバ変数
    //----------------------
    private CompanyData data;
    private CompanyResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public CompanyAddressTask() {
        this.data = new CompanyData();
        // Placeholder so getResponse is non-null before a reply arrives; its ERROR_OTHER status
        // stands until parseResponse replaces it.
        this.response = new CompanyResponse(ResultCode.ERROR_OTHER);
    }

    /**
     * リクエストのバリデーションチェック
     * @return
     */
    @Override
    public boolean isValid() {
        // data is assigned in the constructor and never reassigned, so this always returns true.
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
            // With no server the result is null; otherwise this path is passed to server.getUrl.
            return server.getUrl("/address_company/user");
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
        // Overrides the base class, which answers false.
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
        // Replaces the previous response object on every call and returns its status.
        this.response = new CompanyResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public CompanyResponse getResponse() {
        return response;
    }
}

/*
 * Sends a prepared list of request parameters to the address update endpoint and reads back the id
 * of the saved address. The caller fills the list through getData().setValues, and isValid
 * requires it to be non-empty. A SUCCESS reply whose body lacks a readable address_id becomes
 * ERROR_OTHER.
 */
package app.account;

import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.server.CarrierType;

import app.log.LogBuilder;
import app.log.SafeJsonObject;

public class UpdateAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class UpdateData {

        //----------------------
        // メンバ変数
        //----------------------
        private List list;


        //----------------------
        // メンバ関数
        //----------------------
        /**
         * 転送データリスト取得
         * @return
         */
        public List getList() {
            return list;
        }

        /**
         * 転送データリストセット
         * @param list[in] 転送データリスト
         */
        public void setValues(List list) {
            // Stores the reference as given; a null or empty list makes isValid fail.
            this.list = list;
        }
    }

    /**
     * レスポンス
     */
    public static class UpdateResponse extends ApiResponse {

        //----------------------
        // メンバ変数
        //----------------------
        private Integer id;


        //----------------------
        // メンバ関数
        //----------------------
        /**
         * アドレスID取得
         * @return
         */
        public Integer getResult() {
            // Null until a SUCCESS reply is parsed, and also null on the placeholder.
            return id;
        }

        public UpdateResponse(ResultCode status) {
            super(status);
        }

        public UpdateResponse(Map headers, String body) {
            super(parseStatus(headers));

            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    // A JSONException while reading address_id demotes the status to ERROR_OTHER
                    // and leaves id null.
                    this.id = new SafeJsonObject(body).getInt("address_id");
                }
                catch (JSONException e) {
                    setStatus(ResultCode.ERROR_OTHER);
                    LogBuilder.error().withPriority(Log.VERBOSE).withException("JSONException", e).log();
                }
            }

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
            if (getStatus().equals(ResultCode.SUCCESS)) {
                // Only reached on SUCCESS, where id was set above.
                LogBuilder.debug().withPriority(Log.DEBUG).withTag("API").withKeyValue("id", id.toString()).log();
            }
        }
    }


    //----------------------
    // メンバ変数
    //----------------------
    private UpdateData data;
    private UpdateResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public UpdateAddressTask() {
        this.data = new UpdateData();
        // Placeholder with status ERROR_OTHER and a null id until parseResponse runs.
        this.response = new UpdateResponse(ResultCode.ERROR_OTHER);
    }

    /**
     * リクエストのバリデーションチェック
     * @return
     */
    @Override
    public boolean isValid() {
        if (data == null) {
            return false;
        }

        // Both a null list and an empty one are rejected; a single item is enough.
        if (data.getList() == null || data.getList().size() == 0) {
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
            // A null server yields null instead of a URL.
            return server.getUrl("/v2/address/update");
        }

        return null;
    }

    /**
     * URLパラメータ生成
     * @return
     */
    @Override
    public List getItems() {
        // Returns the list passed to setValues itself, not a copy.
        return data.getList();
    }

    /**
     * 取得結果をセット
     * @param headers
     * @param body
     * @return
     */
    @Override
    public ResultCode parseResponse(Map headers, String body) {
        // Builds a new UpdateResponse on each call; read the saved id through
        // getResponse().getResult() afterwards.
        this.response = new UpdateResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public UpdateData getData() {
        // Lets the caller set the parameter list before the request.
        return data;
    }

    public UpdateResponse getResponse() {
        return response;
    }
}

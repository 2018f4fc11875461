/*
 * Deletes one address by id. The caller sets the id through getData().setAddressId, isValid
 * requires it, and getItems turns it into a single address_id parameter. The reply's status is
 * read from the headers only, and the body is ignored.
 */
package app.account;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;

import app.log.LogBuilder;

public class DeleteAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class DeleteData {

        //----------------------
        // メンバ変数
        //----------------------
        private Integer id;


        //----------------------
        // メンバ関数
        //----------------------
        /**
         * IDの取得
         * @return
         */
        public Integer getId() {
            return id;
        }

        /**
         * リクエスト項目をリストに格納
         * @return
         */
        public List toPairs() {
            // id.toString() throws NullPointerException when no id was set, so isValid must pass
            // first. For example, id 42 gives the single pair address_id="42".
            List list = new ArrayList();

            list.add(new Pair("address_id", id.toString()));

            return list;
        }

        /**
         * IDのセット
         * @param id[in] アドレスID
         */
        public void setAddressId(Integer id) {
            this.id = id;
        }
    }

    /**
     * レスポンス
     */
    public static class DeleteResponse extends ApiResponse {

        //----------------------
        // メンバ関数
        //----------------------
        public DeleteResponse(ResultCode status) {
            super(status);
        }

        /**
         * The body is not read, so success or failure is decided by the headers alone and no data
         * is kept.
         */
        public DeleteResponse(Map headers, String body) {
            super(parseStatus(headers));

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
        }
    }


    //----------------------
    // メンバ変数
    //----------------------
    private DeleteData data;
    private DeleteResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public DeleteAddressTask() {
        this.data = new DeleteData();
        // Placeholder reporting ERROR_OTHER until parseResponse stores the real reply.
        this.response = new DeleteResponse(ResultCode.ERROR_OTHER);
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

        // Only null is rejected; any Integer value, including 0, passes.
        if (data.getId() == null) {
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
            // A null server gives a null URL.
            return server.getUrl("/v2/address/delete");
        }

        return null;
    }

    /**
     * URLパラメータ生成
     * @return
     */
    @Override
    public List getItems() {
        return data.toPairs();
    }

    /**
     * 取得結果をセット
     * @param headers
     * @param body
     * @return
     */
    @Override
    public ResultCode parseResponse(Map headers, String body) {
        // Each call builds a fresh DeleteResponse and returns the status parsed from the headers.
        this.response = new DeleteResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public DeleteData getData() {
        // Exposed so the caller can set the address id before the request runs.
        return data;
    }

    public DeleteResponse getResponse() {
        return response;
    }
}

/*
 * Asks the server about one address's sync conflict. The caller sets an address id and a last-sync
 * time through getData(), isValid requires both, and they go out as the address_id and time
 * parameters. A SUCCESS reply must be a JSON object with address_id, time and change_state, which
 * become one ConflictItem. A reply missing any of these keys, or one with invalid JSON, is
 * reported as ERROR_OTHER.
 */
package app.account;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogBuilder;
import app.log.StringUtils;

import app.server.CarrierType;

public class ConflictAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class ConflictData {

        //----------------------
        // メンバ変数
        //----------------------
        private Integer id;
        /**
         * Null until setLastSyncTime runs, and a non-empty string after that.
         */
        private String time;


        //----------------------
        // メンバ関数
        //----------------------
        /**
         * アドレスID取得
         * @return
         */
        public Integer getId() {
            return id;
        }

        /**
         * 同期日時取得
         * @return
         */
        public String getTime() {
            return time;
        }

        /**
         * リクエスト項目をリストに格納
         * @return
         */
        public List toPairs() {
            // id.toString() needs setAddressId to have been called with a non-null id, which
            // isValid checks. For example, id 12 gives address_id="12", followed by the stored
            // time.
            List list = new ArrayList();

            list.add(new Pair("address_id", id.toString()));
            // After setLastSyncTime has run, the time is never null or empty, because setLastSyncTime substitutes
            // a default.
            list.add(new Pair("time", getTime()));

            return list;
        }

        /**
         * アドレスIDセット
         * @param id[in] アドレスID
         */
        public void setAddressId(Integer id) {
            this.id = id;
        }

        /**
         * 同期日時セット
         * @param time[in] 同期日時
         */
        public void setLastSyncTime(String time) {
            // null or "" stores the default; any other string is kept as given, with no format
            // check.
            this.time = StringUtils.isNotEmpty(time) ? time : "1971-01-01 00:00:00";
        }
    }

    /**
     * レスポンス
     */
    public static class ConflictResponse extends ApiResponse {

        //----------------------
        // インナークラス
        //----------------------
        public static class ConflictItem {

            //----------------------
            // メンバ変数
            //----------------------
            private Integer id;
            /**
             * The sync time text exactly as the server sent it.
             */
            private String lastSyncTime;
            /**
             * Null when change_state holds a code that AddressChangeState does not define.
             */
            private AddressChangeState changeState;


            //----------------------
            // メンバ関数
            //----------------------
            public ConflictItem(Integer id, String lastSyncTime, AddressChangeState changeState) {
                this.id = id;
                this.lastSyncTime = lastSyncTime;
                this.changeState = changeState;
            }


            //----------------------
            // getter / setter
            //----------------------
            /**
             * 状態変化取得
             * @return
             */
            public AddressChangeState getState() {
                return changeState;
            }

            /**
             * アドレスID取得
             * @return
             */
            public Integer getId() {
                return id;
            }

            /**
             * 最終同期日時
             * @return
             */
            public String getLastSyncTime() {
                return lastSyncTime;
            }
        }


        //----------------------
        // メンバ変数
        //----------------------
        private ConflictItem item;


        //----------------------
        // getter / setter
        //----------------------
        public ConflictItem getResult() {
            return item;
        }

        //----------------------
        // メンバ関数
        //----------------------
        public ConflictResponse(ResultCode status) {
            super(status);
        }

        public ConflictResponse(Map headers, String body) {
            // The status starts from the headers. Body parsing below runs only when that status is
            // SUCCESS, so a failed header status leaves item null without touching the body.
            super(parseStatus(headers));

            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    JSONObject json = new JSONObject(body);

                    // All three keys must be present. Otherwise the status drops to ERROR_OTHER
                    // and the constructor returns before the result log lines.
                    if (json.has("address_id") && json.has("time") && json.has("change_state")) {
                        // Each value is read as a string; address_id and change_state are then
                        // converted with Integer.valueOf, so for example "3" becomes DELETE.
                        Integer id = Integer.valueOf(json.getString("address_id"));
                        String lastSyncTime = json.getString("time");
                        AddressChangeState changeState = AddressChangeState.fromCode(Integer.valueOf(json.getString("change_state")));

                        item = new ConflictItem(id, lastSyncTime, changeState);
                    }
                    else {
                        setStatus(ResultCode.ERROR_OTHER);
                        return;
                    }
                }
                catch (JSONException e) {
                    // Invalid JSON sets the status to ERROR_OTHER and leaves item null.
                    setStatus(ResultCode.ERROR_OTHER);
                    LogBuilder.error().withPriority(Log.VERBOSE).withException("JSONException", e).log();
                }
            }

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
            // item is non-null here, because SUCCESS after parsing means all three keys were read.
            if (getStatus().equals(ResultCode.SUCCESS)) {
                LogBuilder.debug().withPriority(Log.DEBUG).withTag("API").
                        withKeyValue("id", item.getId().toString()).
                        withKeyValue("lastSyncTime", item.getLastSyncTime()).
                        withKeyValue("changeState", item.getState().toString()).
                        log();
            }
        }
    }


    //----------------------
    // メンバ変数
    //----------------------
    private ConflictData data;
    private ConflictResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public ConflictAddressTask() {
        this.data = new ConflictData();
        // Placeholder with ERROR_OTHER and no item until parseResponse runs.
        this.response = new ConflictResponse(ResultCode.ERROR_OTHER);
    }

    /**
     * リクエストのバリデーションチェック
     * @return
     */
    @Override
    public boolean isValid() {
        // data is assigned in the constructor and never replaced, so this branch is not taken.
        if (data == null) {
            return false;
        }

        // The address id must be set; any non-null value passes.
        if (data.getId() == null) {
            return false;
        }

        // Rejects a null or empty time. This can only happen if setLastSyncTime was never called, since
        // setLastSyncTime fills in the default.
        if (!StringUtils.isNotEmpty(data.getTime())) {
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
            // A null server gives no URL.
            return server.getUrl("/v2/address/conflict");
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
        // Each call replaces the response, and the returned status reflects both the headers and
        // the body parsing.
        this.response = new ConflictResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public ConflictData getData() {
        // Callers set the id and the sync time through this before the request.
        return data;
    }

    public ConflictResponse getResponse() {
        return response;
    }
}

/*
 * Fetches the groups changed since a last-sync time. The caller sets the time through
 * getParams().setLastSyncTime, and it is sent as the single time parameter. On success the reply's
 * group_list array becomes a list of GroupRecord objects, each built from one element's JSON text.
 * A reply with SUCCESS headers but a body that is not valid JSON is downgraded to ERROR_OTHER.
 */
package app.account;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogBuilder;
import app.log.StringUtils;

import app.server.CarrierType;

public class GroupAddressTask extends ApiTask {

    //----------------------
    // インナークラス
    //----------------------
    /**
     * リクエスト
     */
    public static class GroupData {

        //----------------------
        // メンバ変数
        //----------------------
        private String time;


        //----------------------
        // メンバ関数
        //----------------------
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
            List list = new ArrayList();

            // After setLastSyncTime has run, the time is never null or empty, because the default is
            // substituted there.
            list.add(new Pair("time", getTime()));

            return list;
        }

        /**
         * 同期日時セット
         * @param time[in] 同期日時
         */
        public void setLastSyncTime(String time) {
            // For example, setLastSyncTime("") stores "1971-01-01 00:00:00", while any non-empty
            // string is stored unchanged, without a format check.
            this.time = StringUtils.isNotEmpty(time) ? time : "1971-01-01 00:00:00";
        }
    }

    /**
     * レスポンス
     */
    public static class GroupResponse extends ApiResponse {

        //----------------------
        // メンバ変数
        //----------------------
        private Context context;
        /**
         * Null until a SUCCESS reply with a group_list key is parsed; an empty array gives an
         * empty list.
         */
        private List groups;


        //----------------------
        // メンバ関数
        //----------------------
        /**
         * グループアドレスレコードリスト取得
         * @return
         */
        public List getData() {
            return groups;
        }

        /**
         * Builds the placeholder response; only the status is kept.
         */
        public GroupResponse(Context context, ResultCode status) {
            super(status);
        }

        public GroupResponse(Map headers, String body) {
            super(parseStatus(headers));

            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    JSONObject json = new JSONObject(body);

                    // A missing group_list key leaves groups null but keeps SUCCESS, so callers of
                    // getData must handle a null list.
                    if (json.has("group_list")) {
                        this.groups = new ArrayList();

                        JSONArray array = json.getJSONArray("group_list");
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            // Each element is turned back into JSON text and handed to
                            // GroupRecord, in array order.
                            this.groups.add(new GroupRecord(context, item.toString()));
                        }
                    }
                }
                catch (JSONException e) {
                    // A parse error partway through the array leaves the records added so far in
                    // groups, but the status becomes ERROR_OTHER.
                    setStatus(ResultCode.ERROR_OTHER);
                    LogBuilder.error().withPriority(Log.VERBOSE).withException("JSONException", e).log();
                }
            }

            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("API").withKeyValue("response", getStatus().toString()).log();
            // The null check on groups covers a SUCCESS reply without group_list.
            if (getStatus().equals(ResultCode.SUCCESS) && this.groups != null) {
                for (GroupRecord record : (List<GroupRecord>) this.groups) {
                    LogBuilder.debug().withPriority(Log.DEBUG).withTag("API").
                            withValue("id", record.getGroupId()).
                            withKeyValue("name", record.getGroupLabel()).
                            withKeyValue("edit flg", record.getEditFlag()).
                            withKeyValue("change state", record.getChangeState().toString()).
                            withKeyValue("sync time", record.getTime()).
                            log();
                }
            }
        }
    }


    //----------------------
    // メンバ変数
    //----------------------
    private GroupData data;
    private GroupResponse response;


    //----------------------
    // メンバ関数
    //----------------------
    public GroupAddressTask(Context context) {
        this.data = new GroupData();
        // Placeholder, so getResponse reports ERROR_OTHER and null data until parseResponse runs.
        this.response = new GroupResponse(context, ResultCode.ERROR_OTHER);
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

        // Rejects a null or empty time. This can only happen if setLastSyncTime was never called.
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
            // A null server yields a null URL; the time parameter is added separately through
            // getItems.
            return server.getUrl("/v2/group/check");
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
        // Replaces any earlier response and returns the status after body parsing, which may be
        // lower than the header status.
        this.response = new GroupResponse(headers, body);
        return this.response.getStatus();
    }


    //----------------------
    // getter / setter / is関数
    //----------------------
    public GroupData getParams() {
        // Gives the caller the request data so the sync time can be set before sending.
        return data;
    }

    public GroupResponse getResponse() {
        return response;
    }
}

/*
 * Fetches the details of chosen addresses by id and wraps each returned detail object in a
 * ContactOperations. The caller fills the ids through getData().setIds, then runs isValid,
 * buildUrl, getItems and parseResponse. getResponse then returns the parsed AddressListResult.
 */
package app.account;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;
import app.log.LogBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListResponse extends ApiTask {
    private AddressListParams params = new AddressListParams();
    private AddressListResult result;

    /**
     * The initial result carries status ERROR_OTHER and no details until a response is parsed.
     */
    public AddressListResponse(Context context) {
        this.result = new AddressListResult(context, ResultCode.ERROR_OTHER);
    }

    @Override
    public boolean isValid() {
        if (this.params == null) {
            return false;
        }
        // A null or empty id list is rejected, and toPairs iterates addressIds directly, so it
        // relies on this check having passed.
        if (this.params.getAddressIds() == null || this.params.getAddressIds().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public String buildUrl(CarrierType server) {
        if (server != null) {
            return server.getUrl("/v2/address");
        }
        return null;
    }

    @Override
    public List<Pair<String, String>> getItems() {
        return this.params.toPairs();
    }

    @Override
    public ResultCode parseResponse(Map fields, String response) {
        this.result = new AddressListResult(fields, response);
        return this.result.getStatus();
    }

    public AddressListParams getData() {
        return this.params;
    }

    public AddressListResult getResponse() {
        return this.result;
    }

    public static class AddressListResult extends ApiResponse {
        private Context context;
        private List<ContactOperations> details;

        public AddressListResult(Context context, ResultCode code) {
            super(code);
        }

        public List<ContactOperations> getResult() {
            return this.details;
        }

        /**
         * Parses detail_list only when the header status is SUCCESS; without that key, details
         * stays null.
         */
        public AddressListResult(Map<String, List<String>> fields, String response) {
            super(ApiResponse.parseStatus(fields));
            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("detail_list")) {
                        JSONArray detailList = responseJson.getJSONArray("detail_list");
                        int len = detailList.length();
                        this.details = new ArrayList(len);
                        for (int i = 0; i < len; i++) {
                            // Each array element is passed as its JSON text, so ContactOperations
                            // receives a string rather than the JSONObject.
                            this.details.add(new ContactOperations(this.context, detailList.getJSONObject(i).toString()));
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error sets ERROR_OTHER, and details may already hold the entries
                    // built before it.
                    setStatus(ResultCode.ERROR_OTHER);
                    LogBuilder.error().withPriority(Integer.valueOf(2)).withException("JSONException", e).log();
                }
            }
        }
    }

    public static class AddressListParams {
        private List<Integer> addressIds;

        public List<Integer> getAddressIds() {
            return this.addressIds;
        }

        public List<Pair<String, String>> toPairs() {
            List<Pair<String, String>> result = new ArrayList();
            for (Integer addressId : this.addressIds) {
                // The same key repeats once per id, in list order: ids [3, 7] give address_id[]=3
                // and then address_id[]=7.
                result.add(new Pair("address_id[]", addressId.toString()));
            }
            return result;
        }

        public void setIds(List<Integer> addressIds) {
            // Stores the caller's list itself, so later changes to that list show up in the
            // request.
            this.addressIds = addressIds;
        }
    }
}

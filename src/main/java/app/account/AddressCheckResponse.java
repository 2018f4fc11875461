/*
 * Asks the server which addresses changed since a given sync time and parses the reply into
 * entries of address id, time and change state. The caller sets the time through
 * getParams().setLastSyncTime, then runs isValid, buildUrl, getItems and parseResponse in that
 * order. Afterwards getResult holds the parsed AddressCheckResult. The request sends a single time
 * pair built from the stored time.
 */
package app.account;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;
import app.log.LogBuilder;
import app.log.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressCheckResponse extends ApiTask {
    private AddressCheckParams params = new AddressCheckParams();
    /**
     * Placeholder with status ERROR_OTHER and null addresses until parseResponse replaces it.
     */
    private AddressCheckResult result = new AddressCheckResult(ResultCode.ERROR_OTHER);

    @Override
    public boolean isValid() {
        if (this.params == null) {
            return false;
        }
        // setLastSyncTime never stores an empty value, so this check fails only when setLastSyncTime was never
        // called.
        if (!StringUtils.isNotEmpty(this.params.getTime())) {
            return false;
        }
        return true;
    }

    @Override
    public String buildUrl(CarrierType server) {
        if (server != null) {
            return server.getUrl("/v2/address/check");
        }
        return null;
    }

    @Override
    public List<Pair<String, String>> getItems() {
        return this.params.toPairs();
    }

    @Override
    public ResultCode parseResponse(Map fields, String response) {
        this.result = new AddressCheckResult(fields, response);
        return this.result.getStatus();
    }

    public AddressCheckParams getParams() {
        return this.params;
    }

    public AddressCheckResult getResult() {
        return this.result;
    }

    public static class AddressCheckParams {
        private String time;

        public String getTime() {
            return this.time;
        }

        public List<Pair<String, String>> toPairs() {
            List<Pair<String, String>> result = new ArrayList();
            // Sends exactly one pair, and its value is null if setLastSyncTime was never called.
            result.add(new Pair("time", getTime()));
            return result;
        }

        public void setLastSyncTime(String time) {
            // A null or empty time is replaced by a fixed default timestamp, and that default is
            // what gets sent.
            if (!StringUtils.isNotEmpty(time)) {
                time = "1971-01-01 00:00:00";
            }
            this.time = time;
        }
    }

    public static class AddressCheckResult extends ApiResponse {
        private List<AddressEntry> addresses;

        public static class AddressEntry {
            private AddressChangeState changeState;
            private Integer addressId;
            private String lastSyncTime;

            public AddressEntry(Integer addressId, String lastSyncTime, AddressChangeState changeState) {
                this.addressId = addressId;
                this.lastSyncTime = lastSyncTime;
                this.changeState = changeState;
            }

            public AddressChangeState getChangeState() {
                return this.changeState;
            }

            public Integer getAddressId() {
                return this.addressId;
            }

            public String getLastSyncTime() {
                return this.lastSyncTime;
            }
        }

        public AddressCheckResult(ResultCode code) {
            super(code);
        }

        public List<AddressEntry> getAddresses() {
            return this.addresses;
        }

        /**
         * The status comes from the header fields, and the body is parsed only on SUCCESS.
         */
        public AddressCheckResult(Map<String, List<String>> fields, String response) {
            super(ApiResponse.parseStatus(fields));
            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // When address_list is absent, addresses stays null rather than becoming an
                    // empty list.
                    if (responseJson.has("address_list")) {
                        this.addresses = new ArrayList();
                        JSONArray addresses = responseJson.getJSONArray("address_list");
                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject addressJson = addresses.getJSONObject(i);
                            // An entry is kept only if it has all three keys; entries missing any
                            // key are skipped without notice. address_id and change_state are read
                            // as strings and converted with Integer.valueOf, and the state code
                            // maps through AddressChangeState.fromCode. For example
                            // {"address_id":"12","time":"t","change_state":"2"} becomes an entry
                            // with id 12 and state fromCode(2).
                            if (addressJson.has("address_id") && addressJson.has("time") && addressJson.has("change_state")) {
                                this.addresses.add(new AddressEntry(Integer.valueOf(addressJson.getString("address_id")), addressJson.getString("time"), AddressChangeState.fromCode(Integer.valueOf(addressJson.getString("change_state")))));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON downgrades the status to ERROR_OTHER, and addresses may still
                    // hold the entries parsed before the error.
                    setStatus(ResultCode.ERROR_OTHER);
                    LogBuilder.error().withPriority(Integer.valueOf(2)).withException("JSONException", e).log();
                }
            }
            // Logged after parsing, so the logged status reflects any downgrade from a JSON error.
            LogBuilder.debug().withPriority(Integer.valueOf(2)).withTag("API").withKeyValue("result", getStatus().toString()).log();
            // The null check covers a SUCCESS reply without address_list.
            if (getStatus().equals(ResultCode.SUCCESS) && this.addresses != null) {
                for (AddressEntry addr : this.addresses) {
                    LogBuilder.debug().withPriority(Integer.valueOf(3)).withTag("API")
                            .withKeyValue("id", addr.getAddressId().toString())
                            .withKeyValue("lastSyncTime", addr.getLastSyncTime())
                            .withKeyValue("changeState", addr.getChangeState().toString()).log();
                }
            }
        }
    }
}

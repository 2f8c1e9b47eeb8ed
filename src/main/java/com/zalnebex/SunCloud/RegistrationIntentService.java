/*
 * Fetches a GCM device token and registers it with the server together with the stored customer
 * ID. onHandleIntent gets the token from InstanceID using the sender ID resource, stores it in
 * ShareManager and posts it. The reply comes back through onHttpAsyncPostExecute, which treats
 * anything but a true "RegisterDeviceResult" as a failure and resends once using the deviceToken
 * field. Any exception while fetching the token or sending ends the handling with no retry.
 */
package com.zalnebex.SunCloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;
import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class RegistrationIntentService extends IntentService implements HttpAsyncPostExecuteDelegate {

    private static final String TAG = "RegIntentService";
    private static final String REQUEST_KEY = "RegisterDevice";
    private static final String POST_KEY_CUSTOMER_ID     = "customerID";
    private static final String POST_KEY_DEVICE_TYPE      = "deviceType";
    private static final String POST_KEY_DEVICE_TOKEN     = "deviceToken";

    private HttpAsyncRequest    runningAsyncTask = null;
    private String              deviceToken;
    private int                 retryCount = 0;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            deviceToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            // The token is published for the rest of the app before the send, even when no
            // customer ID allows the send to happen.
            ShareManager.getInstance().deviceToken = deviceToken;
            sendRegistrationToServer(deviceToken);
        } catch (Exception e) {

        }

    }

    /**
     * Sends only when both the customer ID in the "SP_SUN_CLOUD" preferences and the token are
     * non-empty; otherwise nothing is posted, no reply arrives and no retry follows.
     */
    private void sendRegistrationToServer(String token) {

        SharedPreferences sharedPreferences =
                getSharedPreferences("SP_SUN_CLOUD", Context.MODE_PRIVATE);
        String customerID = sharedPreferences.getString("KEY_CUSTOMER_ID", null);

        if (customerID != null && customerID.length() > 0 && token != null && token.length() > 0) {
            runningAsyncTask = Common.sendHttpPostRequest(String.format("/%s", REQUEST_KEY),
                    this, makeRegistrationJson(customerID, token));
        }

    }

    /**
     * For example, customer "42" and token "abc" give
     * {"customerID":"42","deviceType":1,"deviceToken":"abc"}; it returns null if the builder
     * throws.
     */
    private String makeRegistrationJson(String customerID, String deviceToken) {

        String            json = null;
        JSONStringer      stringer;

        try {
            stringer = new JSONStringer().
                    object().
                    key(POST_KEY_CUSTOMER_ID).value(customerID).
                    key(POST_KEY_DEVICE_TYPE).value(1L).
                    key(POST_KEY_DEVICE_TOKEN).value(deviceToken).
                    endObject();

        } catch (JSONException e) {
            return json;
        }

        json = stringer.toString();

        return json;
    }

    @Override
    public void onHttpAsyncPostExecute(String result) {

        boolean    isFailed = false;

        if (runningAsyncTask != null) {
            runningAsyncTask = null;
        }

        if (result == null || result.length() == 0) {
            isFailed = true;
        }

        if (isFailed == false) {
            // Failure is assumed until a parsed reply carries a true result flag.
            isFailed = true;

            try {

                JSONObject    resultJsonObj = new JSONObject(result);

                String requestResultKey = REQUEST_KEY + "Result";

                if (resultJsonObj.isNull(requestResultKey) == false) {
                    boolean              isSuccess;

                    isSuccess = resultJsonObj.getBoolean(requestResultKey);

                    if (isSuccess == false) {
                        isFailed = true;
                    }
                    else {
                        isFailed = false;
                    }
                }
                else {
                    //failed
                    isFailed = true;
                }
            }
            catch (JSONException e) {
                isFailed = true;
            }
        }

        if (isFailed) {
            // The counter is raised before resending, so a second failure ends the attempts.
            if (retryCount < 1) {
                retryCount++;
                sendRegistrationToServer(deviceToken);
            }
        }

    }
}

/*
 * Shows a notification-settings screen whose four toggles mirror values kept on a server. Each
 * time the activity resumes, it posts the customer ID to a get route, writes the four returned
 * booleans into the "SP_SUN_CLOUD" shared preferences, and replaces the nested preference fragment
 * so the toggles show them. The fragment listens to that same preference file while resumed; when
 * one of the four keys changes and needRequestSetSetting is true, it posts all four current values
 * plus the device token to a set route. Both paths lock the preference screen and show one shared
 * progress bar while a request runs, retry once after 1.5 seconds, and unlock when done or finally
 * failed.
 */
package com.zalnebex.SunCloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Fetches the server settings and hosts the fragment that edits them; as the HTTP delegate it
 * receives the result of the get request it starts.
 */
public class NotificationSettingsActivity extends AppCompatActivity implements HttpAsyncPostExecuteDelegate {
	
	private static final String TAG = "NotificationSettings";

	private ProgressBar progressBar;
    
    /**
     * Starts as "", but onCreate overwrites it with the intent extra, which is null when the extra
     * is absent; null turns off fetching and leaves progressBar unset.
     */
    private String customerID = "";
    
    /**
     * Counts retries within the current get cycle; requestGetSettingWithProgressIndicator resets
     * it to 0, so each cycle makes at most two attempts.
     */
    private int retryCount = 0;
    
    static final private String REQUEST_KEY_SET_SETTING = "SetNotificationSetting";
    static final private String REQUEST_KEY_GET_SETTING = "GetNotificationSetting";
    
    static final private String POST_KEY_SETTING = "setting";
    static final private String POST_KEY_CUSTOMER_ID = "customerID";
    static final private String POST_KEY_DEVICE_TYPE = "deviceType";
    static final private String POST_KEY_DEVICE_TOKEN = "deviceToken";
    
    static final private String STR_PUSH = "Push";
    static final private String STR_CASE_STAT = "CaseStat";
    static final private String STR_CASE_SHIP = "CaseShip";
    static final private String STR_CASE_ADDR = "CaseAddr";
    
    /**
     * Kept so a newer fetch or onDestroy can cancel the running request; cleared when its result
     * arrives.
     */
    private HttpAsyncRequest getSettingAsyncTask = null;

    /**
     * True only from an onCreate that found a customer ID until onDestroy; results arriving
     * outside that window are dropped.
     */
    private boolean isSelfAlive = false;
    
    @Override
    public void onHttpAsyncPostExecute(String result) {
        if (isSelfAlive) {
            if (getSettingAsyncTask != null) {
                getSettingAsyncTask = null;
            }
            
            handleGetSetting(result);
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.notification_settings);
		
        Intent i = getIntent();
        if (i != null) {
            // Read with the same key the fragment later reads from its arguments.
            customerID = i.getStringExtra(NotificationPreferenceFragment.KEY_CUSTOMER_ID);
        }
        // The progress helpers dereference progressBar, so every path that calls them depends on
        // this branch having run.
        if (customerID != null) {
            progressBar = (ProgressBar) findViewById(R.id.notification_settings_progress_bar);
            isSelfAlive = true;
        }
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // Settings are fetched again on every resume, so returning to the screen shows the
        // server's current values. Without a customer ID nothing is fetched.
        if (customerID != null) {
            requestGetSettingWithProgressIndicator(true);
        }
    }
    
    @Override
    public void onDestroy() {
        // Clearing the flag before cancelling makes any reply that still arrives a no-op.
        isSelfAlive = false;
        
        cancelCurrentRunningGetSettingAsyncTask();
        super.onDestroy();
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    // ----------------------------------------------------------
    // Progress indicator
    private void showProgressIndicator() {
        // bringToFront moves the bar to the top of its parent's drawing order so sibling views do
        // not cover it.
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
        }
    }
    
    private void hideProgressIndicator() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void disableSettings() {
        // The fragment may not be attached yet, or its screen not inflated, during the first
        // fetch; the null checks turn this into a no-op then.
        PreferenceFragment prefFragment = (PreferenceFragment) getFragmentManager().findFragmentById(R.id.notification_preference_frame);
        if (prefFragment != null && prefFragment.getPreferenceScreen() != null) {
            prefFragment.getPreferenceScreen().setEnabled(false);
        }
    }

    private void enableSettings() {
        PreferenceFragment prefFragment = (PreferenceFragment) getFragmentManager().findFragmentById(R.id.notification_preference_frame);
        if (prefFragment != null && prefFragment.getPreferenceScreen() != null) {
            prefFragment.getPreferenceScreen().setEnabled(true);
        }
    }
    
    // ----------------------------------------------------------
    // GetNotificationSetting

    private String makeGetSettingJson(String customerID) {
        String json = null;
        
        try {
            JSONStringer jsonStringer = new JSONStringer()
                .object()
                .key(POST_KEY_CUSTOMER_ID).value(customerID)
                .endObject();
            json = jsonStringer.toString();
        } catch (JSONException e){
        }
        
        return json;
    }
    
    private void cancelCurrentRunningGetSettingAsyncTask() {
        if (getSettingAsyncTask != null) {
            getSettingAsyncTask.cancel(true);
        }
    }
    
    private void requestGetSettingWithProgressIndicator(boolean showProgressIndicator) {
        // Stops an earlier fetch before sending a new one, so only the latest cycle is meant to be
        // outstanding.
        cancelCurrentRunningGetSettingAsyncTask();

        disableSettings();
        if (showProgressIndicator) {
            showProgressIndicator();
        }

        // Reset here, not in requestGetSetting, because the retry path calls requestGetSetting
        // directly and must keep its count.
        retryCount = 0;
        requestGetSetting();
    }
    
    private void requestGetSetting() {
        // Yields "/GetNotificationSetting".
        final String route = String.format("/%s", REQUEST_KEY_GET_SETTING);
        getSettingAsyncTask = Common.sendHttpPostRequest(route, this, makeGetSettingJson(customerID));

        // A null task means no request was started; the screen is unlocked at once, with no retry
        // and no message.
        if (getSettingAsyncTask == null) {
            hideProgressIndicator();
            enableSettings();
        }
    }
    
    private void handleGetSetting(String result) {
        if (isSelfAlive) {
            boolean isFailed = false;
            
            // A null or empty reply counts as a failure and goes to the retry step below.
            if (result == null || result.length() == 0) {
                isFailed = true;
            }
            
            if (!isFailed) {
                try {
                    JSONObject resultJsonObj = new JSONObject(result);
                    
                    // The reply is expected to look like
                    // {"GetNotificationSettingResult":{"Push":true,"CaseStat":false,...}}.
                    String requestResultKey = REQUEST_KEY_GET_SETTING + "Result";
                    // If that key is missing or null, nothing is saved, yet this is not a failure:
                    // the screen is still unlocked and the fragment replaced.
                    if (!resultJsonObj.isNull(requestResultKey)) {
                        JSONObject jsonObj = resultJsonObj.getJSONObject(requestResultKey);
                        
                        // A missing or null flag reads as false; a value getBoolean cannot read
                        // throws JSONException and leads to the retry path.
                        boolean allowPushNotification = (!jsonObj.isNull(STR_PUSH) && jsonObj.getBoolean(STR_PUSH));
                        boolean allowCaseStatus = (!jsonObj.isNull(STR_CASE_STAT) && jsonObj.getBoolean(STR_CASE_STAT));
                        boolean allowCaseShipment = (!jsonObj.isNull(STR_CASE_SHIP) && jsonObj.getBoolean(STR_CASE_SHIP));
                        boolean allowCaseAddress = (!jsonObj.isNull(STR_CASE_ADDR) && jsonObj.getBoolean(STR_CASE_ADDR));
                        
                        // Cleared before the writes below so the current fragment's change
                        // listener does not send the fetched values straight back as a set
                        // request.
                        NotificationPreferenceFragment prefFragment = (NotificationPreferenceFragment) getFragmentManager().findFragmentById(R.id.notification_preference_frame);
                        if (prefFragment != null) {
                            prefFragment.needRequestSetSetting = false;
                        }
                        
                        // Save into shared preference
                        SharedPreferences sharedPrefs = getSharedPreferences("SP_SUN_CLOUD", Context.MODE_PRIVATE);
                        
                        // Each key is applied as its own edit, so listeners hear about each
                        // changed key separately.
                        sharedPrefs.edit().putBoolean(NotificationPreferenceFragment.KEY_ALLOW_PUSH_NOTIFICATIONS, allowPushNotification).apply();
                        sharedPrefs.edit().putBoolean(NotificationPreferenceFragment.KEY_ALLOW_CASE_STATUS_NOTIFICATIONS, allowCaseStatus).apply();
                        sharedPrefs.edit().putBoolean(NotificationPreferenceFragment.KEY_ALLOW_CASE_SHIPMENT_NOTIFICATIONS, allowCaseShipment).apply();
                        sharedPrefs.edit().putBoolean(NotificationPreferenceFragment.KEY_ALLOW_CASE_ADDRESS_NOTIFICATIONS, allowCaseAddress).apply();
                    }
                    
                    hideProgressIndicator();
                    enableSettings();
                    
                    // Replacing the fragment makes the toggles show the values just saved. The new
                    // instance starts with needRequestSetSetting true, so later user changes are
                    // sent again. A reply that comes while the screen is stopped still replaces it;
                    // the next resume fetches again anyway.
                    PreferenceFragment notificationPrefFragment = new NotificationPreferenceFragment();
                    Bundle args = new Bundle();
                    args.putString(NotificationPreferenceFragment.KEY_CUSTOMER_ID, customerID);
                    notificationPrefFragment.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.notification_preference_frame, notificationPrefFragment).commitAllowingStateLoss();
                } catch (JSONException e) {
                    isFailed = true;
                }
            }
            
            // Example: first failure with retryCount 0 sleeps 1500 ms, resends and makes
            // retryCount 1; a second failure just unlocks the screen without any message.
            if (isFailed && isSelfAlive) {
                if (retryCount < 1) {
                    Common.threadSleep(1500L);
                    requestGetSetting();
                    ++retryCount;
                } else {
                    hideProgressIndicator();
                    enableSettings();
                }
            }
        }
    }

    
	/**
	 * Edits the four toggles stored in "SP_SUN_CLOUD" and pushes every change to the server; it is
	 * the HTTP delegate for its own set request.
	 */
	public static class NotificationPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, HttpAsyncPostExecuteDelegate {
    	
    	static final public String KEY_CUSTOMER_ID = "KEY_CUSTOMER_ID";
        
        static final private String KEY_ALLOW_PUSH_NOTIFICATIONS = "KEY_ALLOW_PUSH_NOTIFICATIONS";
        static final private String KEY_ALLOW_CASE_STATUS_NOTIFICATIONS = "KEY_ALLOW_CASE_STATUS_NOTIFICATIONS";
        static final private String KEY_ALLOW_CASE_SHIPMENT_NOTIFICATIONS = "KEY_ALLOW_CASE_SHIPMENT_NOTIFICATIONS";
        static final private String KEY_ALLOW_CASE_ADDRESS_NOTIFICATIONS = "KEY_ALLOW_CASE_ADDRESS_NOTIFICATIONS";
        
        /**
         * A set reply whose result integer equals this counts as failure; any other integer counts
         * as success.
         */
        static final private int SET_NOTIF_FAILED = 0;
        
        /**
         * Protected so the enclosing activity can switch it off on the fragment it is about to
         * replace; each new instance starts true.
         */
        protected boolean needRequestSetSetting = true;
        
        private ProgressBar progressBar;
        
        private String customerID = "";
        
        private int retryCount = 0;
        
        private HttpAsyncRequest setSettingAsyncTask = null;

        private boolean isSelfAlive = false;
        
        @Override
        public void onHttpAsyncPostExecute(String result) {
            if (isSelfAlive) {
                if (setSettingAsyncTask != null) {
                    setSettingAsyncTask = null;
                }
                
                handleSetSetting(result);
            }
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // Points the preference screen at the same file the activity writes, so toggles show
            // fetched values and their changes reach onSharedPreferenceChanged; it has to be set
            // before the resource is loaded.
            getPreferenceManager().setSharedPreferencesName("SP_SUN_CLOUD");
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            addPreferencesFromResource(R.xml.pref_notification);
            
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            // Without arguments customerID stays "", and that value is what makeSetSettingJson
            // sends.
            Bundle args = getArguments();
            if (args != null) {
                customerID = args.getString(KEY_CUSTOMER_ID);
            }
            
            // Looks up the activity's bar, so activity and fragment show and hide one shared
            // indicator.
            progressBar = (ProgressBar) getActivity().findViewById(R.id.notification_settings_progress_bar);
            isSelfAlive = true;
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed and removed in onPause, so changes made while paused
            // send nothing.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
         
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        
        @Override
        public void onDestroy() {
            isSelfAlive = false;
            super.onDestroy();
        }
        
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }
        
        // ----------------------------------------------------------
        // Progress indicator 
        private void showProgressIndicator() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        }
        
        private void hideProgressIndicator() {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        private void disableSettings() {
            getPreferenceScreen().setEnabled(false);
        }

        private void enableSettings() {
            getPreferenceScreen().setEnabled(true);
        }
        
        // ----------------------------------------------------------
        // Preference Changed
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the four notification keys start a set request, and the request always carries
            // all four values, not just the changed one.
            switch (key) {
                case KEY_ALLOW_PUSH_NOTIFICATIONS:
                case KEY_ALLOW_CASE_STATUS_NOTIFICATIONS:
                case KEY_ALLOW_CASE_SHIPMENT_NOTIFICATIONS:
                case KEY_ALLOW_CASE_ADDRESS_NOTIFICATIONS:
                    if (needRequestSetSetting) {
                        requestSetSettingWithProgressIndicator(true);
                    }
                    break;
                default:
                    break;
            }
        }
        
        // ----------------------------------------------------------
        // SetNotificationSetting
        
        private void showSetSettingFailedDialog() {
            // The dialog is shown only while the fragment is added and visible, so a failure on a
            // hidden fragment stays silent.
            if (this.isVisible()) {
                String title = this.getResources().getString(R.string.msg_title_set_notification_setting_error);
                String message = this.getResources().getString(R.string.msg_error);
                String buttonText = this.getResources().getString(R.string.ok);
                Common.showOneButtonDialog(getActivity(), title, message, buttonText);
            }
        }
        
        /**
         * Final failure path: unlocks the screen before showing the error dialog.
         */
        private void showFailedAlert() {
            hideProgressIndicator();
            enableSettings();
            
            showSetSettingFailedDialog();
        }
        
        /**
         * Example result:
         * {"customerID":"42","deviceType":1,"deviceToken":<token>,"setting":{"Push":true,"CaseStat":false,"CaseShip":true,"CaseAddr":true}};
         * unset keys read as true, and a JSONException yields null.
         */
        private String makeSetSettingJson(String customerID) {
            String json = null;
            
            try {
                JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key(POST_KEY_CUSTOMER_ID).value(customerID)
                    .key(POST_KEY_DEVICE_TYPE).value(1L)
                    .key(POST_KEY_DEVICE_TOKEN).value(ShareManager.getInstance().deviceToken)
                    .key(POST_KEY_SETTING)
                    .object()
                    .key(STR_PUSH).value(getPreferenceManager().getSharedPreferences().getBoolean(KEY_ALLOW_PUSH_NOTIFICATIONS, true))
                    .key(STR_CASE_STAT).value(getPreferenceManager().getSharedPreferences().getBoolean(KEY_ALLOW_CASE_STATUS_NOTIFICATIONS, true))
                    .key(STR_CASE_SHIP).value(getPreferenceManager().getSharedPreferences().getBoolean(KEY_ALLOW_CASE_SHIPMENT_NOTIFICATIONS, true))
                    .key(STR_CASE_ADDR).value(getPreferenceManager().getSharedPreferences().getBoolean(KEY_ALLOW_CASE_ADDRESS_NOTIFICATIONS, true))
                    .endObject()
                    .endObject();
                json = jsonStringer.toString();
            } catch (JSONException e){
            }
            
            return json;
        }
        
        private void cancelCurrentRunningSetSettingAsyncTask() {
            if (setSettingAsyncTask != null) {
                setSettingAsyncTask.cancel(true);
            }
        }
        
        private void requestSetSettingWithProgressIndicator(boolean showProgressIndicator) {
            // Cancels an older set request first, so a quick second toggle sends one fresh request
            // with the latest values.
            cancelCurrentRunningSetSettingAsyncTask();
            
            disableSettings();
            if (showProgressIndicator) {
                showProgressIndicator();
            }

            // Reset here because the retry path calls requestSetSetting directly and must keep its
            // count.
            retryCount = 0;
            requestSetSetting();
        }
        
        private void requestSetSetting() {
            final String route = String.format("/%s", REQUEST_KEY_SET_SETTING);
            setSettingAsyncTask = Common.sendHttpPostRequest(route, this, makeSetSettingJson(customerID));

            // Unlike the get path, a request that never starts shows the error dialog immediately.
            if (setSettingAsyncTask == null) {
                showFailedAlert();
            }
        }
        
        private void handleSetSetting(String result) {
            if (isSelfAlive) {
                boolean isFailed = false;
                
                if (result == null || result.length() == 0) {
                    isFailed = true;
                }
                
                if (!isFailed) {
                    try {
                        JSONObject resultJsonObj = new JSONObject(result);
    
                        String requestResultKey = REQUEST_KEY_SET_SETTING + "Result";
                        
                        // Assumes failure until a result integer is found that is not 0, e.g.
                        // {"SetNotificationSettingResult":1} succeeds, while 0, a missing key or a
                        // non-number fails.
                        isFailed = true;
                        if (!resultJsonObj.isNull(requestResultKey)) {
                            int iResult = resultJsonObj.getInt(requestResultKey);
                            if (iResult != SET_NOTIF_FAILED) {
                                isFailed = false;
                                
                                hideProgressIndicator();
                                enableSettings();
                            }
                        }
                    } catch (JSONException e) {
                        isFailed = true;
                    }
                }
                
                // One retry after 1500 ms, then the error dialog; the local preference values are
                // left as the user set them either way.
                if (isFailed && isSelfAlive) {
                    if (retryCount < 1) {
                        Common.threadSleep(1500L);
                        requestSetSetting();
                        ++retryCount;
                    } else {
                        showFailedAlert();
                    }
                }
            }
        }
        
    }
	
}

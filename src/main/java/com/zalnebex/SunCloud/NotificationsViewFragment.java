/*
 * Shows a customer's notifications in a paged list. On start it posts a count request. When the
 * count arrives and is above zero, it creates an empty list and adapter and fetches pages, and
 * each page request sends the ID of the last loaded item as its offset. Both requests go through
 * Common.sendHttpPostRequest with this fragment as the delegate, and onHttpAsyncPostExecute routes
 * each reply by the shared requestKey field, which records the kind of request sent last.
 * Swipe-to-refresh restarts from the count request, as does a push broadcast or a resume while the
 * shared needRefreshMessages flag is set. A failed reply is retried once after a pause, and after
 * that a retry message or an error dialog is shown.
 */
package com.zalnebex.SunCloud;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnebex.SunCloud.entity.Notification;
import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;
import com.zalnebex.SunCloud.utility.InfiniteScrollListener;
import com.zalnebex.SunCloud.utility.NotificationListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class NotificationsViewFragment extends Fragment implements HttpAsyncPostExecuteDelegate {

    private static final String TAG = "NotificationsView";
    /**
     * Each request name is also the URL path segment, and with "Result" appended it is the key of
     * the reply field that carries the data, e.g. "GetNotificationsCountResult".
     */
    private static final String REQUEST_KEY_GET_COUNT = "GetNotificationsCount";
    private static final String REQUEST_KEY_GET_NOTIFICATIONS = "TakeNotifications";
    private static final String POST_KEY_CUSTOMER_ID = "customerID";

    private    SwipeRefreshLayout    swipeRefreshLayout = null;
    private     ListView             listView = null;
    private     ProgressBar          progressBar = null;
    private     TextView             messageTextView = null;
    private     ProgressBar          loadMoreProgressBar = null;
    private     TextView             loadMoreTextView = null;

    /**
     * customerID stays "" when the fragment has no arguments bundle; requestKey is set just before
     * each request is sent and is read on reply to pick the handler, so it is null until the first
     * request.
     */
    private     String                  customerID = "", requestKey;
    /**
     * Total reported by the last count reply; paging stops once the list reaches it, and it is
     * reset to 0 whenever a new count request starts.
     */
    private     int                     notificationsTotalCount = 0;
    /**
     * Allows a single retry per request; reset to 0 whenever a fresh count request or page load
     * begins.
     */
    private     int                     retryCount = 0;
    private     NotificationListAdapter notificationListAdapter = null;
    /**
     * The same instance is the adapter's backing list, so adding to it and notifying the adapter
     * updates the view; each successful count reply replaces it, so a refresh drops pages loaded
     * earlier.
     */
    private     ArrayList<Notification> notificationList = null;

    /**
     * The request started last; it is cancelled before a new count request and in onDestroy, and
     * cleared when any reply arrives.
     */
    private     HttpAsyncRequest        runningAsyncTask = null;
    /**
     * True only from the end of view setup in onActivityCreated until onDestroy; replies and
     * push-triggered refreshes are ignored while it is false.
     */
    private     boolean                 isSelfAlive = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications_view, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle    bundle;

        // Bundle.getString returns null for a missing key, and in that case none of the views
        // below are wired and isSelfAlive stays false; with no arguments bundle at all, customerID
        // stays "" and setup continues.
        bundle = getArguments();
        if (bundle != null) {
            customerID = bundle.getString("KEY_CUSTOMER_ID");
        }

        if (customerID != null) {
            swipeRefreshLayout   = (SwipeRefreshLayout)getActivity().findViewById(R.id.notification_list_swipe_refresh_layout);
            listView             = (ListView)getActivity().findViewById(R.id.notifications_list_view);
            progressBar          = (ProgressBar)getActivity().findViewById(R.id.notifications_view_progress_bar);
            messageTextView      = (TextView)getActivity().findViewById(R.id.notifications_message_text_view);

            View footerView      = getActivity().getLayoutInflater().inflate(R.layout.notifications_loading_footer, null);
            loadMoreProgressBar  = (ProgressBar)footerView.findViewById(R.id.notifications_loading_progress_bar);
            loadMoreTextView     = (TextView)footerView.findViewById(R.id.notifications_loading_text_view);

            // Added as a non-selectable footer that holds the load-more spinner and text; with no
            // header views, row positions match indexes into notificationList.
            listView.addFooterView(footerView, null, false); //add as footer

            // Each load-more callback goes through loadMoreNotifications, which decides from the
            // total count whether another page is needed.
            listView.setOnScrollListener(new InfiniteScrollListener() {
                @Override
                public void onLoadMore(int loadPage, int currentItemsCount) {
                    //load more notifications
                    loadMoreNotifications();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent    notificationIntent;
                    Notification notification;

                    notificationIntent = new Intent(getActivity(), NotificationDetailActivity.class);
                    // Passing the item as an intent extra requires Notification to be Serializable
                    // or Parcelable.
                    notification = (Notification) parent.getAdapter().getItem(position);
                    notificationIntent.putExtra("KEY_DETAIL_NOTIFICATION", notification);
                    startActivity(notificationIntent);

                    // A fresh copy with isRead set to true replaces the row at the same position,
                    // so the list redraws it as read without changing the object handed to the
                    // detail screen.
                    Notification    readNotification = new Notification(notification.getID());
                    readNotification.setSubject(notification.getSubject());
                    readNotification.setMessage(notification.getMessage());
                    readNotification.setFullMessage(notification.getFullMessage());
                    readNotification.setCaseID(notification.getCaseID());
                    readNotification.setDate(notification.getDate());
                    readNotification.setIsRead(true);
                    notificationList.set(position, readNotification);
                    notificationListAdapter.notifyDataSetChanged();
                }
            });

            // Swipe refresh restarts from the count request without the centre progress bar, since
            // the swipe layout shows its own spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    //refresh list view
                    requestNotificationsWithProgressIndicator(false);
                }
            });

            //clear before
            ShareManager.getInstance().needRefreshMessages = false;
            //get count first
            requestNotificationsWithProgressIndicator(true);

            // Set only after the first count request has been started, so the resume check that
            // follows does not start a second load (the shared flag was cleared just before).
            isSelfAlive = true;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The receiver is registered only while resumed; a flag set during a pause is caught by
        // the check that follows.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushNotificationEventBroadcastReceiver,
                new IntentFilter("KEY_PUSH_NOTIFICATION_EVENT"));

        refreshAfterPushNotificationReceived();
    }

    @Override
    public void onPause(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushNotificationEventBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cleared before cancelling so that a reply delivered during teardown is dropped by
        // onHttpAsyncPostExecute.
        isSelfAlive = false;
        cancelCurrentRunningAsyncTask();
        super.onDestroy();

        if (notificationList != null) {
            notificationList = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the request body, e.g. customerID "42" gives {"customerID":"42"}; returns null if the
     * builder throws.
     */
    private String makeNotificationJson(String customerID) {

        String            json = null;

        JSONStringer      stringer;

        try {
            stringer = new JSONStringer().
                    object().
                    key(POST_KEY_CUSTOMER_ID).value(customerID).
                    endObject();

        } catch (JSONException e) {
            return json;
        }

        json = stringer.toString();

        return json;
    }

    /**
     * Reacts to the local push event only when the shared refresh flag is set, via
     * refreshAfterPushNotificationReceived.
     */
    private BroadcastReceiver pushNotificationEventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAfterPushNotificationReceived();
        }
    };

    private void showProgressIndicator() {
        // bringToFront keeps the spinner drawn above the list.
        if (progressBar.getVisibility() != View.VISIBLE) { //show loading indicator
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
        }
    }

    private void hideProgressIndicator() {
        if (progressBar.getVisibility() == View.VISIBLE) { //hide loading indicator
            // INVISIBLE keeps the bar's layout space, unlike the GONE used for the footer views
            // below.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoadMoreIndicator() {
        loadMoreProgressBar.setVisibility(View.VISIBLE);
        loadMoreTextView.setVisibility(View.VISIBLE);
    }

    /**
     * GONE collapses the footer's contents when there is nothing more to load or the load has
     * ended.
     */
    private void hideLoadMoreIndicator() {
        loadMoreProgressBar.setVisibility(View.GONE);
        loadMoreTextView.setVisibility(View.GONE);
    }

    private void stopAllIndicatorsAnimating() {
        hideProgressIndicator();
        hideLoadMoreIndicator();
        stopSwipeRefreshing();
    }

    /**
     * Stops every indicator first; it differs from showNoMatchMessageText only in the text shown.
     */
    private void showRetryMessageText() {
        stopAllIndicatorsAnimating();

        messageTextView.setText(getResources().getString(R.string.msg_swipe_down_retry));
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.bringToFront();
    }

    private void showNoMatchMessageText()
    {
        stopAllIndicatorsAnimating();

        messageTextView.setText(getResources().getString(R.string.msg_notifications_no_msg));
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.bringToFront();
    }

    private void hideMessageText()
    {
        if (messageTextView.getVisibility() == View.VISIBLE) {
            messageTextView.setVisibility(View.GONE);
        }
    }

    private void stopSwipeRefreshing(){
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The dialog is shown only while the fragment is visible, so a failure that arrives while it
     * is hidden or detached shows no dialog.
     */
    private void showFailedDialog() {
        if (isVisible()) {
            String    title, message, okTitle;

            title = getResources().getString(R.string.msg_title_notifications_error);
            message = getResources().getString(R.string.msg_error_and_swipe_down_retry);
            okTitle = getResources().getString(R.string.ok);

            Common.showOneButtonDialog(getActivity(), title, message, okTitle);
        }
    }

    /**
     * When the count request fails, or a page request fails before any rows exist, the list is
     * emptied and the swipe-to-retry text is shown. When a later page fails, the loaded rows stay
     * and only the indicators stop. The dialog follows in both cases.
     */
    private void showFailedAlert() {

        if ((!(requestKey.equals(REQUEST_KEY_GET_NOTIFICATIONS))) ||
                (notificationList == null || notificationList.isEmpty() == true))
        {
            listView.setAdapter(null);
            showRetryMessageText();
        }
        else {
            stopAllIndicatorsAnimating();
        }

        showFailedDialog();
    }

    /**
     * Cancels the tracked request before starting over, so the count request becomes the only one
     * tracked.
     */
    private void requestNotificationsWithProgressIndicator(boolean showIndicator) {

        cancelCurrentRunningAsyncTask();

        hideMessageText();
        if (showIndicator) {
            showProgressIndicator();
        }

        retryCount = 0;
        requestGetNotificationsCount();
    }

    private void loadNotifications() {
        retryCount = 0;

        showLoadMoreIndicator();
        requestGetNotifications();
    }

    /**
     * Example: a total of 25 with 25 rows loaded hides the footer, while 20 rows loaded fetches
     * the next page; it relies on notificationList having been created by a count reply.
     */
    private void loadMoreNotifications() {

        if (notificationList.size() >= notificationsTotalCount) {
            hideLoadMoreIndicator(); //no more to load and hide loading indicator
        }
        else {
            loadNotifications(); //load more
        }
    }

    /**
     * The total is zeroed before sending, so until the count reply arrives a load-more call finds
     * the list at or above the total and fetches nothing.
     */
    private void requestGetNotificationsCount() {

        requestKey = REQUEST_KEY_GET_COUNT;
        notificationsTotalCount = 0;

        // A null return means the request could not be started; this goes straight to the failure
        // alert without the delayed retry.
        runningAsyncTask = Common.sendHttpPostRequest(String.format("/%s", REQUEST_KEY_GET_COUNT),
                this, makeNotificationJson(customerID));

        if (runningAsyncTask == null) {
            showFailedAlert();
        }
    }

    /**
     * The offset is the ID of the last loaded notification, or "0" for the first page; for
     * example, a last ID of "57" gives the path "/TakeNotifications/?offset=57".
     */
    private void requestGetNotifications() {

        requestKey = REQUEST_KEY_GET_NOTIFICATIONS;

        String    offsetID = "0";

        if (notificationList != null && notificationList.isEmpty() == false) {
            offsetID = notificationList.get(notificationList.size()-1).getID();
        }

        runningAsyncTask = Common.sendHttpPostRequest(String.format("/%s/?offset=%s",
                REQUEST_KEY_GET_NOTIFICATIONS, offsetID), this, makeNotificationJson(customerID));

        if (runningAsyncTask == null) {
            showFailedAlert();
        }
    }

    /**
     * Returns without action if a different request kind has since been sent, if the activity is
     * gone, or if the fragment has been torn down.
     */
    private void handleGetNotificationsCount(String result) {
        boolean    isFailed = false;

        if (requestKey.equals(REQUEST_KEY_GET_COUNT)) {

            if (getActivity() != null && getActivity().getApplicationContext() != null) {

                if (isSelfAlive == false) {
                    return;
                }

                if (result == null || result.length() == 0) {
                    //show failed message
                    isFailed = true;
                }

                if (isFailed == false) {
                    try {

                        JSONObject    resultJsonObj = new JSONObject(result);

                        String requestResultKey = REQUEST_KEY_GET_COUNT + "Result";

                        // A null or missing result field is treated as zero notifications, not as
                        // a failure.
                        if (resultJsonObj.isNull(requestResultKey) == false) {

                            notificationsTotalCount = resultJsonObj.getInt(requestResultKey);

                            // The list and adapter are rebuilt here, so the first page after a
                            // refresh is appended to an empty list.
                            notificationList = new ArrayList<Notification>();
                            notificationListAdapter = new NotificationListAdapter(
                                    getActivity().getApplicationContext(), notificationList);
                            listView.setAdapter(notificationListAdapter);

                            if (notificationsTotalCount > 0) {
                                //show list and load notifications
                                loadNotifications();
                            }
                            else {
                                //no match messages
                                showNoMatchMessageText();
                            }
                        }
                        else {
                            //no match messages
                            showNoMatchMessageText();
                        }

                    }
                    catch (JSONException e) {
                        //show failed message
                        isFailed = true;
                    }
                }

                // There is one retry after a 1.5 second pause. On the first failure retryCount is
                // 0, so the request is resent and the count becomes 1; on a second failure the
                // alert is shown instead.
                if (isFailed && isSelfAlive) {
                    if (retryCount < 1) {
                        Common.threadSleep(1500L);
                        requestGetNotificationsCount();
                        retryCount++;
                    }
                    else {
                        //show failed dialog
                        showFailedAlert();
                    }
                }
            }
        }
    }

    /**
     * Parses one page of notifications and appends it, with the same stale-reply and lifecycle
     * guards and the same single retry as the count handler.
     */
    private void handleGetNotifications(String result) {
        boolean    isFailed = false;

        if (requestKey.equals(REQUEST_KEY_GET_NOTIFICATIONS)) {

            if (getActivity() != null && getActivity().getApplicationContext() != null) {

                if (isSelfAlive == false) {
                    return;
                }

                if (result == null || result.length() == 0) {
                    //show failed message
                    isFailed = true;
                }

                if (isFailed == false) {
                    try {
                        JSONObject resultJsonObj = new JSONObject(result);

                        String requestResultKey = REQUEST_KEY_GET_NOTIFICATIONS + "Result";

                        if (resultJsonObj.isNull(requestResultKey) == false) {

                            String    notificationID, subject, message, fullMessage, caseID;
                            long      date;
                            boolean   isRead;
                            JSONArray jsonArray = resultJsonObj.getJSONArray(requestResultKey);
                            JSONObject jsonObj;
                            ArrayList<Notification> notifications = new ArrayList<Notification>();

                            for (int i=0; i < jsonArray.length(); i++) {
                                // The cast assumes every array element is a JSON object.
                                jsonObj = (JSONObject)jsonArray.opt(i);

                                // Missing or null fields default to "", 0 or false; entries with
                                // an empty ID are skipped below, because the ID both constructs
                                // the Notification and serves as the next page offset.
                                notificationID = jsonObj.isNull("ID") ? "" :
                                        jsonObj.getString("ID");

                                subject = jsonObj.isNull(Notification.properties.Subject.toString()) ? "" :
                                        jsonObj.getString(Notification.properties.Subject.toString());

                                message = jsonObj.isNull(Notification.properties.Message.toString()) ? "" :
                                        jsonObj.getString(Notification.properties.Message.toString());

                                fullMessage = jsonObj.isNull(Notification.properties.FullMessage.toString()) ? "" :
                                        jsonObj.getString(Notification.properties.FullMessage.toString());

                                caseID = jsonObj.isNull(Notification.properties.CaseID.toString()) ? "" :
                                        jsonObj.getString(Notification.properties.CaseID.toString());

                                date = jsonObj.isNull(Notification.properties.Date.toString()) ? 0 :
                                        jsonObj.getLong(Notification.properties.Date.toString());

                                isRead = jsonObj.isNull(Notification.properties.IsRead.toString()) == false &&
                                        jsonObj.getBoolean(Notification.properties.IsRead.toString());

                                if (notificationID.length() > 0) {
                                    Notification    aNotification = new Notification(notificationID);
                                    aNotification.setSubject(subject);
                                    aNotification.setMessage(message);
                                    aNotification.setFullMessage(fullMessage);
                                    aNotification.setCaseID(caseID);
                                    aNotification.setDate(date);
                                    aNotification.setIsRead(isRead);
                                    notifications.add(aNotification);
                                }
                            }

                            // Rows are appended only when a count reply has already created the
                            // list and adapter.
                            if (notificationList != null && notificationListAdapter != null) {
                                notificationList.addAll(notifications);
                                notificationListAdapter.notifyDataSetChanged(); //refresh
                            }

                        }
                        else {
                            // no more to load and hide loading indicator
                            hideLoadMoreIndicator();
                        }

                        // These run after any parsed reply, whether or not rows came back. The
                        // footer stays shown after a page with rows until the next load-more call
                        // finds the total reached, while an absent result field hides it at once.
                        hideProgressIndicator();
                        stopSwipeRefreshing();

                        //try to clear notification
                        NotificationManager notificationManager = (NotificationManager)
                                getActivity().getApplicationContext().
                                        getSystemService(Context.NOTIFICATION_SERVICE);
                        // Once a page has loaded, cancelAll removes all of this app's
                        // notifications from the status bar.
                        notificationManager.cancelAll();
                    }
                    catch (JSONException e) {
                        //show failed message
                        isFailed = true;
                    }
                }

                // The same one-retry rule applies here, and the retry requests the page from the
                // same offset.
                if (isFailed && isSelfAlive) {
                    if (retryCount < 1) {
                        Common.threadSleep(1500L);
                        requestGetNotifications();
                        retryCount++;
                    }
                    else {
                        //show failed dialog
                        showFailedAlert();
                    }
                }
            }
        }
    }

    /**
     * Clears the tracked request, then dispatches on requestKey; each handler checks the key again
     * before acting.
     */
    @Override
    public void onHttpAsyncPostExecute(String result) {

        if (runningAsyncTask != null) {
            runningAsyncTask = null;
        }

        if (isSelfAlive) {
            if (requestKey.equals(REQUEST_KEY_GET_COUNT)) {
                handleGetNotificationsCount(result);
            }
            else if (requestKey.equals(REQUEST_KEY_GET_NOTIFICATIONS)) {
                handleGetNotifications(result);
            }
        }
    }

    /**
     * Asks the tracked request to stop with interruption allowed; it does nothing when no request
     * is tracked.
     */
    private void cancelCurrentRunningAsyncTask() {
        if ( runningAsyncTask != null ){
            runningAsyncTask.cancel(true);
        }
    }

    /**
     * Reloads only when the shared flag is set and the views are set up. The flag is cleared after
     * the reload has started.
     */
    private void refreshAfterPushNotificationReceived(){
        if ( isSelfAlive && ShareManager.getInstance().needRefreshMessages ) {
            requestNotificationsWithProgressIndicator(true);
            ShareManager.getInstance().needRefreshMessages = false;
        }
    }

}

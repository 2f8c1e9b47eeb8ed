/*
 * Shows one notification passed in the intent: its subject, date and message, rendered as HTML
 * when it looks like markup, plus a button to open the related case. If the notification is
 * unread, it posts a ReadNotification request. The reply comes back through
 * onHttpAsyncPostExecute, which parses the JSON and retries once after a pause when the reply is
 * empty, unparseable, missing the result or false. isSelfAlive makes a reply that arrives after
 * onDestroy do nothing.
 */
package com.zalnebex.SunCloud;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnebex.SunCloud.entity.Case;
import com.zalnebex.SunCloud.entity.Notification;
import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class NotificationDetailActivity extends AppCompatActivity implements HttpAsyncPostExecuteDelegate {
    private static final String TAG = "NotificationDetail";

    /**
     * Server path and JSON key for the read request; the reply's result key is this name followed
     * by "Result".
     */
    private static final String REQUEST_KEY_READ_NOTIFICATION = "ReadNotification";
    private static final String POST_KEY_NOTIFICATION_ID = "ID";

    private Notification theNotification = null;
    /**
     * Retries already made for the read request; with the limit of 1, at most two requests go out
     * per open.
     */
    private int retryCount = 0;

    // for AsyncTask
    private HttpAsyncRequest runningAsyncTask = null;
    /**
     * True only from the end of an onCreate that found a notification until onDestroy; without a
     * notification it stays false and any reply is ignored.
     */
    private boolean isSelfAlive = false;

    @Override
    public void onHttpAsyncPostExecute(String result) {
        if (runningAsyncTask !=  null) {
            runningAsyncTask = null;
        }

        if (isSelfAlive) {
            // Parse the result to check whether the notification was marked as read
            handleReadNotification(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_detail);

        /* Get the Notification object passed in the intent */
        Intent theIntent = getIntent();
        if (theIntent != null) {
            theNotification = theIntent.getParcelableExtra("KEY_DETAIL_NOTIFICATION");
        }

        // Without a notification the layout stays empty and no request is made.
        if (theNotification != null) {
            TextView subjectTextView = (TextView)findViewById(R.id.notification_subject_text_view);
            TextView dateTextView = (TextView)findViewById(R.id.notification_date_text_view);
            TextView messageTextView = (TextView)findViewById(R.id.notification_message_text_view);

            subjectTextView.setText(theNotification.getSubject());
            dateTextView.setText(theNotification.getReadableDateWithFullFormat(this, true));

            // The full message is preferred and the short message is the fallback when the full
            // one is null or empty.
            if (theNotification.getFullMessage() != null && theNotification.getFullMessage().length() > 0) {
                // Any text containing both '<' and '>' is treated as HTML, and LinkMovementMethod
                // makes its links tappable; plain text such as "a < b > c" is also parsed as HTML.
                if (theNotification.getFullMessage().contains("<") && theNotification.getFullMessage().contains(">")) { // simple HTML detecting
                    Spanned htmlFullMessage = Html.fromHtml(theNotification.getFullMessage());
                    messageTextView.setText(htmlFullMessage);
                    messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else {
                    messageTextView.setText(theNotification.getFullMessage());
                }
            }
            else {
                messageTextView.setText(theNotification.getMessage());
            }

            Button viewCaseButton = (Button)findViewById(R.id.notification_view_case_button);
            // The button shows only for a non-empty case ID; INVISIBLE keeps its layout space. The
            // click handler checks the ID again.
            if (theNotification.getCaseID() != null && theNotification.getCaseID().length() > 0) {
                viewCaseButton.setVisibility(View.VISIBLE);
            }
            else {
                viewCaseButton.setVisibility(View.INVISIBLE);
            }
            viewCaseButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if (theNotification.getCaseID() != null && theNotification.getCaseID().length() > 0) {
                        Intent showDetailIntent = new Intent(NotificationDetailActivity.this, CaseDetailActivity.class);
                        // The case is built from its ID alone, so the case detail screen receives
                        // only that ID.
                        Case detailCase = new Case(theNotification.getCaseID());
                        showDetailIntent.putExtra("KEY_DETAIL_CASE", detailCase);
                        startActivity(showDetailIntent);
                    }
                }
            });

            // The retry count is reset before the first read request.
            if (!theNotification.isRead()) {
                retryCount = 0;
                requestReadNotification();
            }

            isSelfAlive = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        isSelfAlive = false;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a body such as {"ID":"42"} for ID "42"; returns null if the JSON cannot be built.
     */
    private String makeReadNotificationJson(String notificationID) {
        String readNotificationJson = null;

        try {
            JSONStringer theRequest = new JSONStringer()
                    .object()
                    .key(POST_KEY_NOTIFICATION_ID).value(notificationID)
                    .endObject();
            readNotificationJson = theRequest.toString();
        } catch (JSONException e) {
            return readNotificationJson;
        }

        return readNotificationJson;
    }

    // For AsyncTask
    private void requestReadNotification() {
        // Request path is "/ReadNotification".
        String request = String.format("/%s", REQUEST_KEY_READ_NOTIFICATION);
        String requestData = makeReadNotificationJson(theNotification.getID());
        // This activity is the delegate, so the reply arrives through onHttpAsyncPostExecute; the
        // returned task is kept until then.
        runningAsyncTask = Common.sendHttpPostRequest(request, this, requestData);
    }

    private void handleReadNotification(String result) {
        if (!isSelfAlive) {
            return;
        }

        boolean needRetry = false;

        // An empty or null reply counts as a failed request.
        if (result == null || result.length() == 0) {
            needRetry = true;
        }
        else {
            String requestResultKey;

            try {
                JSONObject jsonObject = new JSONObject(result);

                requestResultKey = REQUEST_KEY_READ_NOTIFICATION+"Result"; // ReadNotificationResult
                // A missing or JSON-null result key counts as failure, as does a false value.
                if (!jsonObject.isNull(requestResultKey)) {
                    boolean requestResult = jsonObject.getBoolean(requestResultKey);
                    if (requestResult) {
                        needRetry = false;
                    }
                    else {
                        needRetry = true;
                    }
                }
                else {
                    needRetry = true;
                }
            } catch (JSONException e) {
                needRetry = true;
            }
        }

        // Example: the first reply is false with retryCount 0, so after a 1500 ms pause the
        // request is sent again and the count becomes 1; a second failure then stops here.
        if (needRetry && isSelfAlive && retryCount < 1) {
            Common.threadSleep(1500);
            requestReadNotification();
            retryCount++;
        }
    }
}

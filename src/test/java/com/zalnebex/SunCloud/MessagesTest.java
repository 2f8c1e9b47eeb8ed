/*
 * Checks the Messages list and the detail screen it opens. openMessages logs in and picks Messages
 * from the drawer. The list pages in as the last row is selected and clears status bar
 * notifications, while server.failNext makes the next requests fail to test retries and the error
 * dialog. tap clicks a row, takes the intent the main activity started and builds the detail
 * activity from it. That ties tap to the main field set by openMessages, and to a list scrolled to
 * the top, since rows are found by child index. A screen with no customer ID must send no
 * requests.
 */
package com.zalnebex.SunCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnebex.SunCloud.entity.Case;
import com.zalnebex.SunCloud.entity.Notification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessagesTest extends AppTest {

    /**
     * Set by openMessages or directly in a test; tap reads the activity's next started intent from
     * it.
     */
    private MainActivity main;

    private ListView openMessages() {
        main = Start.logIn("drsmith", "smile123").get();
        drawerMenu(main).performIdentifierAction(R.id.nav_messages, 0);
        Start.settle();
        return (ListView) main.findViewById(R.id.notifications_list_view);
    }

    private List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // getCount includes footer views, so they are subtracted to leave only the message rows;
        // this assumes footers follow all items.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            ids.add(((Notification) list.getItemAtPosition(i)).getID());
        }
        return ids;
    }

    private NotificationDetailActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so the screen is filled
        // before the checks.
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
        Start.settle();
        return detail;
    }

    private NotificationDetailActivity tap(ListView list, int row) {
        // getChildAt indexes the visible children, so row equals list position only while the list
        // is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, row);
        Start.settle();
        // The intent the main activity started is passed through Start.throughParcel before the
        // detail activity is built from it.
        return open(Start.throughParcel(shadowOf(main).getNextStartedActivity()));
    }

    private boolean bold(ListView list, int row) {
        // A bold subject marks an unread row; the test below sees it turn regular after the row is
        // opened.
        return ((TextView) list.getChildAt(row).findViewById(R.id.notification_item_subject_text_view)).getTypeface().getStyle() == Typeface.BOLD;
    }

    /** Messages pages in by the last ID, clears the status bar, and a tapped row opens and redraws as read. */
    @Test
    public void messagesPageInClearTheStatusBarAndATappedRowOpensAsRead() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification first so the check below shows that opening Messages removed it.
        manager.notify(1, new android.app.Notification());
        ListView list = openMessages();

        // The first page holds ten messages in descending ID order.
        assertEquals("[114, 113, 112, 111, 110, 109, 108, 107, 106, 105]", ids(list).toString());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // Selecting row 9, the last of the first page, loads the next page: five more rows,
        // fifteen in all, from a second TakeNotifications request.
        list.setSelection(9);
        Start.settle();
        assertEquals("[114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 103, 102, 101, 115]", ids(list).toString());
        assertEquals(2, server.requestCount("TakeNotifications"));

        // Back to the top so child index 1 is list position 1 for tap and bold.
        list.setSelection(0);
        Start.settle();
        assertTrue(bold(list, 1));
        Notification shown = tap(list, 1).getIntent().getParcelableExtra("KEY_DETAIL_NOTIFICATION");
        assertEquals("113", shown.getID());
        assertFalse(bold(list, 1));
    }

    /** An empty count reply is retried once, then the error dialog; pull to refresh reloads. */
    @Test
    public void anEmptyReplyIsRetriedOnceThenTheErrorDialogAndPullToRefreshReloads() {
        // Two failures cover the first count request and its one retry, so the dialog shows.
        server.failNext("GetNotificationsCount", 2);
        ListView list = openMessages();

        assertEquals(2, server.requestCount("GetNotificationsCount"));
        assertEquals(main.getString(R.string.msg_title_notifications_error),
                dialogTitle());
        assertEquals(main.getString(R.string.msg_error_and_swipe_down_retry), dialogMessage());
        pullToRefresh(main, R.id.notification_list_swipe_refresh_layout);
        // After the pull, the reload fills the first page of ten and hides the message text.
        assertEquals(10, ids(list).size());
        assertEquals(View.GONE, main.findViewById(R.id.notifications_message_text_view).getVisibility());
    }

    /** An unread message shows its fields, is reported read (one retry) and opens its case. */
    @Test
    public void aMessageShowsItsFieldsIsReportedReadAndOpensItsCase() {
        ListView list = openMessages();
        // Set after the list loads so the failure hits the read report, not the list requests; two
        // ReadNotification requests below show one retry.
        server.failNext("ReadNotification", 1);
        NotificationDetailActivity detail = tap(list, 0);

        assertEquals("Address Change", text(detail, R.id.notification_subject_text_view));
        assertEquals(((Notification) list.getItemAtPosition(0)).getReadableDateWithFullFormat(detail, true),
                text(detail, R.id.notification_date_text_view));
        assertEquals("Case 24034 could not be delivered.", text(detail, R.id.notification_message_text_view));
        assertEquals(2, server.requestCount("ReadNotification"));
        // Showing Messages again, row 0 now reads as read.
        drawerMenu(main).performIdentifierAction(R.id.nav_messages, 0);
        Start.settle();
        assertTrue(((Notification) ((ListView) main.findViewById(R.id.notifications_list_view)).getItemAtPosition(0)).isRead());

        View viewCase = detail.findViewById(R.id.notification_view_case_button);
        assertEquals(View.VISIBLE, viewCase.getVisibility());
        viewCase.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(CaseDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5012", ((Case) next.getParcelableExtra("KEY_DETAIL_CASE")).getCaseID());
    }

    /** HTML only with both '<' and '>', else plain; the short message when the full one is empty; no case ID hides "View case". */
    @Test
    public void htmlOnlyWithBothBracketsShortMessageWhenFullIsEmptyAndViewCaseOnlyWithACaseID() {
        ListView list = openMessages();
        NotificationDetailActivity html = tap(list, 1);
        assertEquals("Closed on May 27. See our hours.", text(html, R.id.notification_message_text_view));
        // Row 1 has no case ID, so View case is hidden but keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, html.findViewById(R.id.notification_view_case_button).getVisibility());
        // Row 3 has an empty full message, so the short one is shown.
        assertEquals("Case 24061 is now Received.", text(tap(list, 3), R.id.notification_message_text_view));

        Notification plain = new Notification("1");
        // Has '<' but no '>', so it stays plain: the entity is not decoded.
        plain.setFullMessage("a < b &amp; c");
        plain.setIsRead(true);
        NotificationDetailActivity detail = open(new Intent(main, NotificationDetailActivity.class).putExtra("KEY_DETAIL_NOTIFICATION", plain));
        assertEquals("a < b &amp; c", text(detail, R.id.notification_message_text_view));
    }

    /** Given no customer ID, Messages stays blank through a pending refresh and a push. */
    @Test
    public void withoutACustomerIDAPendingRefreshAndAPushLeaveMessagesBlank() {
        main = Start.logIn("drsmith", "smile123").get();
        // Makes a refresh pending, so the fragment below faces both a pending refresh and a push.
        ShareManager.getInstance().needRefreshMessages = true;
        showWithoutCustomerID(main, new NotificationsViewFragment());
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("KEY_PUSH_NOTIFICATION_EVENT"));
        Start.settle();

        // No count request at all, though both a refresh and a push asked for one.
        assertEquals(0, server.requestCount("GetNotificationsCount"));
    }
}

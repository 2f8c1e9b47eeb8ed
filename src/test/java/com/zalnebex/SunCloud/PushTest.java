/*
 * Checks what a push message does and how the device is registered. push builds a RECEIVE intent
 * and runs MyGcmListenerService through one start command, which passes the extras except "from"
 * to onMessageReceived before the call returns. Flags on the shared ShareManager can be read right
 * away, and the UI changes appear after Start.settle. The notifications come from the shadow
 * NotificationManager. The badge is the visibility of the Messages item's action view.
 * Registration starts as a service at login: the test runs that service's intent at once and reads
 * the token the server stored for customer 1001.
 */
package com.zalnebex.SunCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {
    /**
     * The app's shared singleton, whose refresh and badge flags the pushes set.
     */
    private final ShareManager shared = ShareManager.getInstance();

    /** Delivers a message as the Play services stand-in does. */
    private static void push(String subject, String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "lab")
                .putExtra("subject", subject).putExtra("message", message).putExtra("case_id", "5001");
        // create then one startCommand runs onMessageReceived synchronously inside the service.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static int badge(MainActivity main) {
        return drawerMenu(main).findItem(R.id.nav_messages).getActionView().getVisibility();
    }

    @Test
    public void aPushNotifiesReloadsCasesAndItsTapOpensMessages() {
        ActivityController<MainActivity> controller = Start.logIn("drsmith", "smile123");
        MainActivity main = controller.get();
        // Login has already asked for the case count, so the check after the push compares against
        // this baseline.
        int counts = server.requestCount("GetCasesCount");

        push("Case Remake Requested", "Please call the lab.");
        assertEquals(1, notifications().size());
        // Read before settle: the service sets the flag while handling the message.
        assertTrue(shared.needRefreshMessages);
        Start.settle();
        assertEquals(counts + 1, server.requestCount("GetCasesCount"));
        assertEquals(View.VISIBLE, badge(main));

        // Delivers the notification's saved intent to the running activity as a new intent between
        // pause and resume, the path a tap on the notification takes.
        controller.pause().newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent()).resume();
        Start.settle();
        assertEquals(main.getString(R.string.title_messages), main.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof NotificationsViewFragment);
        assertTrue(drawerMenu(main).findItem(R.id.nav_messages).isChecked());
        // Showing Messages hides the badge as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge(main));
    }

    /** An empty push posts nothing; a case-status subject, in any letter case, sets no case flag and keeps pending ones. */
    @Test
    public void caseStatusSubjectsSetNoCaseFlagsAndKeepPendingOnes() {
        // A push with an empty subject and message posts no notification and sets no flag.
        push("", "");
        assertEquals(0, notifications().size());
        assertFalse(shared.needRefreshMessages);

        // An upper-case case-status subject still counts as one and sets only the messages flag.
        push("CASE SHIPPED", "On its way");
        assertFalse(shared.needRefreshCases || shared.needRefreshCaseDetail);
        assertTrue(shared.needRefreshMessages);
        // A case-status subject sets no case flag, so the flags checked below come from this push,
        // and the Case Shipped push after it leaves them set.
        push("New Message", "Hello");
        push("Case Shipped", "On its way");
        assertTrue(shared.needRefreshCases && shared.needRefreshCaseDetail);
        // Three notifications from four pushes: the empty one posted none.
        assertEquals(3, notifications().size());
    }

    /** Opening Messages from the drawer clears the badge, and a push while it shows sets none. */
    @Test
    public void theBadgeIsNotShownWhileMessagesIsShowing() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();
        push("New Message", "Hello");
        Start.settle();
        assertEquals(View.VISIBLE, badge(main));

        drawerMenu(main).performIdentifierAction(R.id.nav_messages, 0);
        Start.settle();
        assertEquals(View.INVISIBLE, badge(main));
        push("New Message", "Again");
        Start.settle();
        assertFalse(shared.needShowMessagesBadge);
        assertEquals(View.INVISIBLE, badge(main));
    }

    /** Eleven pushes leave ten notifications, the eleventh replacing the first, wherever the counter starts. */
    @Test
    public void notificationIdsCycleAfterTen() {
        // Eleven pushes, m0 to m10; with ten notification slots the eleventh takes the first one's
        // place.
        for (int i = 0; i <= 10; i++) {
            push("New Message", "m" + i);
        }
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(10, texts.size());
        assertFalse(texts.contains("m0"));
        assertTrue(texts.contains("m10"));
    }

    private String register() {
        Start.logIn("drsmith", "smile123");
        // Logging in starts the registration service; the test takes that intent and runs it at
        // once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        Start.settle();
        // The token the server holds for customer 1001, or null if none was registered.
        return server.deviceToken("1001");
    }

    @Test
    public void loggingInRegistersTheDeviceToken() {
        String token = register();
        assertNotNull(token);
        // The app keeps the same token it sent to the server.
        assertEquals(shared.deviceToken, token);
    }

    /** A failed registration is sent once more. */
    @Test
    public void aFailedRegistrationIsRetriedOnce() {
        // One failure: the first register call fails and the retry succeeds, two requests in all.
        server.failNext("RegisterDevice", 1);
        assertNotNull(register());
        assertEquals(2, server.requestCount("RegisterDevice"));
    }
}

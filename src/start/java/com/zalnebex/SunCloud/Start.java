package com.zalnebex.SunCloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnebex.SunCloud.entity.Case;
import com.zalnebex.SunCloud.server.LabServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start, the host's part: runs the stand-in lab server on a free loopback port,
 * launches the app in Robolectric from LoginActivity, logs in and prints what the screens show.
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dusername=.. -Dpassword=..]
 * The tests use its helpers the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** AsyncTasks handed to the pool and not yet done; their results are posted when they end. */
    private static final AtomicInteger running = new AtomicInteger();

    /** Starts the stand-in server on a free port and points the app at it. */
    public static LabServer startServer() throws IOException {
        // Counts every AsyncTask from the moment it is started, so that settle() cannot miss one
        // that no pool thread has picked up yet. Robolectric drops the override after each test.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        LabServer server = new LabServer(new File("stubs/server/data/lab.json"));
        server.start(0);
        ShareManager.getInstance().serverURL = server.url();
        return server;
    }

    /** Runs the main looper until every request in flight has come back and been handled. */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("requests still running after 20 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the credentials into the launcher and taps log in; returns the login screen. */
    public static LoginActivity tryLogIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_edit_text)).setText(username);
        ((EditText) login.findViewById(R.id.login_password_edit_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        settle();
        return login;
    }

    /** The intent as the started activity gets it on a phone: written to a Parcel and read back. */
    public static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    /** Logs in and opens the main screen with the intent that the login started; null when it started none. */
    public static ActivityController<MainActivity> logIn(String username, String password) {
        Intent next = shadowOf(tryLogIn(username, password)).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, throughParcel(next)).setup();
        settle();
        return main;
    }

    @Test
    public void start() throws IOException {
        LabServer server = startServer();
        System.out.println("Stand-in lab server at " + server.url());
        ActivityController<MainActivity> controller = logIn(System.getProperty("username", "drsmith"), System.getProperty("password", "smile123"));
        if (controller == null) {
            System.out.println(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
            server.stop();
            return;
        }
        MainActivity main = controller.get();
        View header = ((NavigationView) main.findViewById(R.id.main_navigation_view)).getHeaderView(0);
        for (int id : new int[] {R.id.customer_fullname_text_view, R.id.customer_practice_text_view,
                R.id.customer_account_text_view, R.id.customer_username_text_view}) {
            System.out.println(((TextView) header.findViewById(id)).getText());
        }
        System.out.println();
        System.out.println(((TextView) main.findViewById(R.id.cases_result_text_view)).getText());
        ListView cases = (ListView) main.findViewById(R.id.cases_list_view);
        for (int i = 0; i < cases.getCount() - cases.getFooterViewsCount() && i < 10; ++i) {
            Case aCase = (Case) cases.getItemAtPosition(i);
            System.out.println(String.format("%s  %s %s  %s  %s", aCase.getCaseNumber(), aCase.getPatientFirst(),
                    aCase.getPatientLast(), aCase.getStatus(), aCase.getReadableShipDateWithFullFormat(main, false)));
        }
        server.stop();
    }
}

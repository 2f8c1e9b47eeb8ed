package com.zalnebex.SunCloud;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.widget.TextView;

import com.zalnebex.SunCloud.server.LabServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against a fresh stand-in server, with the app's shared state as a new process has
 * it (ShareManager and LocalBroadcastManager are singletons that outlive a test in Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected LabServer server;

    @Before
    public void startServer() throws IOException {
        ShareManager.getInstance().reset();
        ShareManager.getInstance().needShowMessagesBadge = false;
        // Drops the receivers of earlier tests' screens, which are never destroyed.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = Start.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Menu drawerMenu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.main_navigation_view)).getMenu();
    }

    /** Pulls the swipe layout down as a user does, and waits for the requests that sends. */
    protected static void pullToRefresh(Activity activity, int swipeLayoutId) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(swipeLayoutId);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        Start.settle();
    }

    /** Shows the fragment on the main screen with empty arguments, as when no customer ID is handed on. */
    protected static void showWithoutCustomerID(MainActivity main, Fragment fragment) {
        fragment.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commitNow();
    }

    /** The title of the dialog shown last. */
    protected static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /** The message of the dialog shown last, or null when none is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

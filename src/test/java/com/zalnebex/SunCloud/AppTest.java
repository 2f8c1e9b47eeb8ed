package com.zalnebex.SunCloud;

import android.app.Dialog;
import android.support.v4.content.LocalBroadcastManager;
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

    /** The message of the dialog shown last, or null when none is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

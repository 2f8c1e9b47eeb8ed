/*
 * Checks the notification settings screen, reached from the Settings view. Setup logs in, opens
 * Settings from the drawer, clicks the notification button and builds the started activity. The
 * four switches are found by KEYS in the preference fragment, and toggles reports their checked
 * state in that order. The settings are read from the server when the activity starts and again on
 * each resume, as the request counts show. A toggle change sends a save, and writing server values
 * into the switches must send nothing.
 */
package com.zalnebex.SunCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {
    /**
     * Index order is the order toggle(i) uses and toggles() prints.
     */
    private static final String[] KEYS = {"KEY_ALLOW_PUSH_NOTIFICATIONS", "KEY_ALLOW_CASE_STATUS_NOTIFICATIONS",
            "KEY_ALLOW_CASE_SHIPMENT_NOTIFICATIONS", "KEY_ALLOW_CASE_ADDRESS_NOTIFICATIONS"};

    /**
     * Built with setup, so it has gone through one resume and one settings load before each test.
     */
    private ActivityController<NotificationSettingsActivity> settings;

    @Before
    public void openNotificationSettings() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();
        drawerMenu(main).performIdentifierAction(R.id.nav_settings, 0);
        Start.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof SettingsViewFragment);
        main.findViewById(R.id.settings_notification_button).performClick();
        settings = Robolectric.buildActivity(NotificationSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Start.settle();
    }

    private SwitchPreference toggle(int i) {
        return (SwitchPreference) ((PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.notification_preference_frame)).findPreference(KEYS[i]);
    }

    private String toggles() {
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            checked.add(toggle(i).isChecked());
        }
        return checked.toString();
    }

    private void pauseAndResume() {
        settings.pause().resume();
        Start.settle();
    }

    /** The server's settings fill the toggles; a change sends all four, and the server keeps them. */
    @Test
    public void aChangedToggleSendsAllFourAndTheServerKeepsThem() {
        // The server starts with the fourth toggle off.
        assertEquals("[true, true, true, false]", toggles());

        toggle(3).setChecked(true);
        Start.settle();
        assertEquals(1, server.requestCount("SetNotificationSetting"));
        pauseAndResume();
        // Two loads: the one from setup and the one from this resume.
        assertEquals(2, server.requestCount("GetNotificationSetting"));
        // The reload shows the fourth toggle on, so the server kept the change.
        assertEquals("[true, true, true, true]", toggles());
    }

    /** Writing the server's values into the shown toggles sends nothing back. */
    @Test
    public void theServersValuesAreNotEchoedBack() {
        settings.pause();
        for (String key : KEYS) {
            // Puts false into the local preferences while paused, so the server values written on
            // resume differ from what is stored.
            settings.get().getSharedPreferences("SP_SUN_CLOUD", Context.MODE_PRIVATE).edit().putBoolean(key, false).commit();
        }
        settings.resume();
        Start.settle();

        // The server values win and no save is sent, so filling the switches does not count as a
        // user change.
        assertEquals("[true, true, true, false]", toggles());
        assertEquals(0, server.requestCount("SetNotificationSetting"));
    }

    /** A failed save is retried once, then the error dialog. */
    @Test
    public void aFailedSaveIsRetriedOnceThenTheErrorDialog() {
        // Two failures cover the save and its one retry, so the error dialog follows.
        server.failNext("SetNotificationSetting", 2);
        toggle(0).setChecked(false);
        Start.settle();

        assertEquals(2, server.requestCount("SetNotificationSetting"));
        assertEquals(settings.get().getString(R.string.msg_title_set_notification_setting_error),
                dialogTitle());
        assertEquals(settings.get().getString(R.string.msg_error), dialogMessage());
    }

    /** Leaving the screen while the settings load keeps it alive; coming back shows them. */
    @Test
    public void leavingWhileTheSettingsLoadThenComingBackShowsThem() {
        settings.pause().resume();
        settings.pause().stop().saveInstanceState(new Bundle());
        Start.settle();

        settings.restart().start().resume();
        Start.settle();
        // Three loads: setup, the first resume and the resume after restart; leaving mid-load did
        // not end the screen.
        assertEquals(3, server.requestCount("GetNotificationSetting"));
        assertEquals("[true, true, true, false]", toggles());
    }

    /** Started without a customer ID, the screen stays blank and asks for nothing. */
    @Test
    public void withoutACustomerIDTheScreenStaysBlank() {
        Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        Start.settle();
        // The one load is from setup's screen; the new screen with no customer ID added none.
        assertEquals(1, server.requestCount("GetNotificationSetting"));
    }
}

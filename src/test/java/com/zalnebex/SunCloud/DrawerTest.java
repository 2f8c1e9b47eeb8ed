/*
 * Checks the main screen's navigation drawer after a login in setup: each menu row swaps the
 * content fragment, toolbar title and checked item; logout and back go through confirmation
 * dialogs; and the title and checked row are readable by luminance. Taps go through the drawer as
 * a user's would. The drawer opens without animation, the main looper runs, the row's parent is
 * clicked and the app settles. Before any open-state check, finishSliding carries a close
 * animation to its end. The fields are set again before each test, so no state carries from one
 * test to the next.
 */
package com.zalnebex.SunCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DrawerTest extends AppTest {
    /**
     * The logged-in activity, its drawer and the drawer's menu, whose items are looked up by id
     * and whose checked state the tests read.
     */
    private MainActivity main;
    private DrawerLayout drawer;
    private Menu menu;

    @Before
    public void logIn() {
        // Start.logIn yields an activity controller, and get gives the running activity.
        main = Start.logIn("drsmith", "smile123").get();
        drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        menu = drawerMenu(main);
    }

    /** Opens the drawer and taps the item's row, as a user does (the tap checks the item). */
    private void tap(int id) {
        // Ends any slide left by an earlier tap, so the open below starts from a settled drawer.
        finishSliding();
        // Passing false opens the drawer at once, without an animation to step through.
        drawer.openDrawer(GravityCompat.START, false);
        // Runs posted layout work so the drawer's row views exist before they are searched by
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        ((View) label(main.findViewById(R.id.main_navigation_view), menu.findItem(id).getTitle()).getParent()).performClick();
        Start.settle();
    }

    /**
     * Finds views whose text contains the given text, ignoring case, and takes the first, so a
     * title that is part of another row's text could match that row. No match throws, and a first
     * match that is not a TextView fails the cast.
     */
    private static TextView label(View in, CharSequence text) {
        ArrayList<View> found = new ArrayList<>();
        in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    /** Runs the drawer's slide to its end, as the frames Robolectric may skip would. */
    private void finishSliding() {
        // Moving the paused looper's clock ahead lets the queued animation frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Steps the drawer's scroller once more so an unfinished settle reaches its end.
        drawer.computeScroll();
        // Runs callbacks posted by that final step, such as drawer state changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The button is an AlertDialog constant such as BUTTON_POSITIVE; the latest dialog must be an
     * AlertDialog or the cast fails.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A view counts as shown only when the toolbar title, the fragment in the content frame and
     * the checked menu item all agree.
     */
    private void assertShowing(int itemId, int titleId, Class<? extends Fragment> fragment) {
        assertEquals(main.getString(titleId), main.getTitle().toString());
        assertTrue(fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)));
        assertTrue(menu.findItem(itemId).isChecked());
    }

    @Test
    public void theDrawerSwapsTheViewAndTitle() {
        // Ends on Cases so the last tap returns to a view other than the one just shown.
        tap(R.id.nav_messages);
        assertShowing(R.id.nav_messages, R.string.title_messages, NotificationsViewFragment.class);
        tap(R.id.nav_settings);
        assertShowing(R.id.nav_settings, R.string.title_settings, SettingsViewFragment.class);
        tap(R.id.nav_cases);
        assertShowing(R.id.nav_cases, R.string.title_cases, CasesViewFragment.class);
    }

    /** The title stands out from the toolbar, the checked row is dark on its light highlight. */
    @Test
    public void titleAndCheckedRowAreReadable() {
        View toolbar = main.findViewById(R.id.main_toolbar);
        int title = label(toolbar, main.getTitle()).getCurrentTextColor();
        // The title's luminance must exceed the toolbar's by more than 0.5; the toolbar background
        // must be a plain ColorDrawable for the cast.
        assertTrue(Color.luminance(title) - Color.luminance(((ColorDrawable) toolbar.getBackground()).getColor()) > 0.5f);
        drawer.openDrawer(GravityCompat.START, false);
        finishSliding();
        // No tap has happened, so the Cases row being checked shows it is the view chosen after
        // login.
        TextView checked = label(main.findViewById(R.id.main_navigation_view), menu.findItem(R.id.nav_cases).getTitle());
        assertTrue(Color.luminance(checked.getCurrentTextColor()) < 0.3f);
    }

    /** A confirmed logout, and the reset leaving the badge flag alone. */
    @Test
    public void confirmedLogOutResetsAndReturnsToLogin() {
        // Moves off Cases first, so the reset back to Cases is visible.
        tap(R.id.nav_settings);
        // Set before logout so the assertion below can show the reset leaves this flag as it was.
        ShareManager.getInstance().needShowMessagesBadge = true;
        tap(R.id.nav_logout);
        assertEquals(main.getString(R.string.logout_now), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        assertNull(ShareManager.getInstance().serverURL);
        assertEquals(MainActivity.ViewHierarchy.Cases, ShareManager.getInstance().currentViewHierarchy);
        assertTrue(ShareManager.getInstance().needShowMessagesBadge);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** A cancelled logout puts the check back on the view shown once the drawer closes. */
    @Test
    public void cancelledLogOutPutsTheCheckBack() {
        tap(R.id.nav_settings);
        tap(R.id.nav_logout);
        // Cancel closes the drawer with an animation, hence the finishSliding that follows.
        press(AlertDialog.BUTTON_NEGATIVE);
        finishSliding();

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The logout row loses the check the tap gave it, and Settings regains it.
        assertFalse(menu.findItem(R.id.nav_logout).isChecked());
        assertShowing(R.id.nav_settings, R.string.title_settings, SettingsViewFragment.class);
        assertFalse(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerElseQuitsOnYes() {
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it: no dialog appears.
        main.onBackPressed();
        finishSliding();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(dialogMessage());

        // With the drawer closed, back asks to quit, and the activity keeps running until the
        // positive button.
        main.onBackPressed();
        assertEquals(main.getString(R.string.quit_now), dialogMessage());
        assertFalse(main.isFinishing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}

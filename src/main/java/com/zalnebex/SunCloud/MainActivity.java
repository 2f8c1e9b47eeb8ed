/*
 * Runs the signed-in customer's main screen, where a navigation drawer swaps one of three
 * fragments (cases, messages, settings) into the content frame. onCreate reads the customer passed
 * in the intent and returns to the login screen if there is none. Otherwise it stores the customer
 * ID in shared preferences, starts the registration service when Google Play services is
 * available, fills the drawer header and shows the cases fragment. The current view and the badge
 * flag live in the ShareManager singleton, which the GCM listener also writes. They drive the
 * drawer's checked row and the messages badge, which is refreshed on resume, on drawer selection
 * and on each local push-notification broadcast.
 */
package com.zalnebex.SunCloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.zalnebex.SunCloud.entity.Customer;
import com.zalnebex.SunCloud.utility.Common;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";

    /**
     * Indexes of the drawer rows for getMenu().getItem(index); they have to follow the row order
     * of the drawer menu, or the wrong rows get checked.
     */
    private static final int DRAWER_ROW_CASES = 0;
    private static final int DRAWER_ROW_MESSAGES = 1;
    private static final int DRAWER_ROW_SETTINGS = 2;
    private static final int DRAWER_ROW_LOGOUT = 3;

    /**
     * The three screens the content frame can show; the current one is stored in ShareManager so
     * the notification listener can tell whether messages are on screen.
     */
    public enum ViewHierarchy {
        Cases,
        Messages,
        Settings
    }

    private Customer loginCustomer;
    /**
     * Set in onNewIntent when a notification tap asks for the messages view; onResume acts on it
     * and clears it.
     */
    private boolean isNewIntentShowMessages = false;
    /**
     * Badge state last applied to the drawer; resetMessagesBadge touches the view only when
     * ShareManager's wanted state differs from this.
     */
    private boolean isShowingMessagesBadge = false;

    private DrawerLayout mainDrawerLayout = null;
    private NavigationView navigationView = null;
    private ActionBarDrawerToggle drawerToggle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getStringExtra returns null when the extra is absent, so this empty default survives
        // only when there is no intent at all.
        String loginUsername = "";
        Intent theIntent = getIntent();
        if (theIntent != null) {
            loginCustomer = theIntent.getParcelableExtra("KEY_CUSTOMER");
            loginUsername = theIntent.getStringExtra("KEY_USERNAME");
        }

        // Without a customer the activity goes back to login and finishes, leaving the drawer
        // fields null; onDestroy and onConfigurationChanged therefore check them for null.
        if (loginCustomer == null) {
            Intent logoutIntent = new Intent(this, LoginActivity.class);
            startActivity(logoutIntent);
            finish();
        }
        else {
            // We can get the device's token by requesting our RegistrationIntentService.
            SharedPreferences sharedPreferences = getSharedPreferences("SP_SUN_CLOUD", Context.MODE_PRIVATE);
            // commit writes synchronously, so the customer ID is stored before the registration
            // service below is started.
            sharedPreferences.edit().putString("KEY_CUSTOMER_ID", loginCustomer.getCustomerID()).commit();

            // The registration service is started only when the availability check returns
            // SUCCESS; any other result skips it.
            if (Common.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
            {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            /* Set up the toolbar */
            Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(R.mipmap.sundetallabs_icon);
            }

            /* Set up the navigation drawer */
            mainDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

            // The toggle links the toolbar's drawer icon to the drawer. Its onDrawerClosed
            // override puts the check mark back after Logout was tapped and then cancelled.
            drawerToggle = new ActionBarDrawerToggle(
                    this,
                    mainDrawerLayout,
                    toolbar,
                    R.string.drawer_open,
                    R.string.drawer_close) {
                // Example: on the Messages view the user taps Logout, which checks that row; the
                // drawer closes, so Logout is unchecked and the Messages row, taken from
                // ShareManager, is checked again.
                public void onDrawerClosed(View view) {
                    MenuItem logoutItem = navigationView.getMenu().getItem(DRAWER_ROW_LOGOUT);
                    if (logoutItem.isChecked()) {
                        logoutItem.setChecked(false);
                        switch (ShareManager.getInstance().currentViewHierarchy) {
                            case Cases:
                                navigationView.getMenu().getItem(DRAWER_ROW_CASES).setChecked(true);
                                break;
                            case Messages:
                                navigationView.getMenu().getItem(DRAWER_ROW_MESSAGES).setChecked(true);
                                break;
                            case Settings:
                                navigationView.getMenu().getItem(DRAWER_ROW_SETTINGS).setChecked(true);
                                break;
                        }
                    }

                    super.onDrawerClosed(view);
                }
            };
            mainDrawerLayout.addDrawerListener(drawerToggle);
            // Aligns the toolbar icon with the drawer's current open or closed state.
            drawerToggle.syncState();

            // navigationView is assigned after the toggle is built; the toggle's callback only
            // reads it once the drawer closes, by which time it is set.
            navigationView = (NavigationView)findViewById(R.id.main_navigation_view);
            navigationView.setNavigationItemSelectedListener(this);

            View headerLayout = navigationView.getHeaderView(0);
            TextView customerFullName = (TextView)headerLayout.findViewById(R.id.customer_fullname_text_view);
            TextView customerPractice = (TextView)headerLayout.findViewById(R.id.customer_practice_text_view);
            TextView customerAccount = (TextView)headerLayout.findViewById(R.id.customer_account_text_view);
            TextView customerUsername = (TextView)headerLayout.findViewById(R.id.customer_username_text_view);

            // Header shows "first last", then the account label followed by the number, then the
            // username from the intent.
            customerFullName.setText(String.format("%s %s", loginCustomer.getFirstName(), loginCustomer.getLastName()));
            customerPractice.setText(loginCustomer.getPracticeName());
            customerAccount.setText(String.format("%s %s", getResources().getString(R.string.label_account_number), loginCustomer.getAccountNumber()));
            customerUsername.setText(loginUsername);

            navigationView.getMenu().getItem(DRAWER_ROW_CASES).setChecked(true); // check cases menu item at initialization

            /* Show the first view fragment: cases view */
            showViewFragment(ViewHierarchy.Cases);
        }
    }

    /**
     * The intent is only read for its flag here, and the badge request is cleared because messages
     * are about to be shown; the fragment switch waits for onResume, which runs after onNewIntent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            isNewIntentShowMessages = intent.getBooleanExtra("KEY_SHOW_MESSAGES_VIEW", false);

            if (isNewIntentShowMessages) {
                ShareManager.getInstance().needShowMessagesBadge = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so badge updates from broadcasts
        // happen only while the activity is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationEventBroadcastReceiver, new IntentFilter("KEY_PUSH_NOTIFICATION_EVENT"));

        // Applies badge changes made while the activity was paused and no broadcast could reach
        // it.
        resetMessagesBadge();

        // Example: a notification tap delivers KEY_SHOW_MESSAGES_VIEW true, so the Messages row is
        // checked, the messages fragment replaces the current one, and the flag is cleared so a
        // later resume does not switch again.
        if (isNewIntentShowMessages) {
            /* Show the notifications view fragment */
            navigationView.getMenu().getItem(DRAWER_ROW_MESSAGES).setChecked(true);
            showViewFragment(ViewHierarchy.Messages);
            isNewIntentShowMessages = false;
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationEventBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Both are still null when onCreate sent the user to login.
        if (mainDrawerLayout != null && drawerToggle != null) {
            mainDrawerLayout.removeDrawerListener(drawerToggle);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Back closes an open drawer first; otherwise the user must confirm quitting.
     */
    @Override
    public void onBackPressed() {
        if (mainDrawerLayout != null && mainDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mainDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            showQuitDialog();
        }
    }

    /**
     * Returning true marks the tapped row checked, Logout included; the drawer's close callback
     * undoes that for Logout.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_cases:
                showViewFragment(ViewHierarchy.Cases);
                break;

            case R.id.nav_messages:
                // The badge is cleared in ShareManager first, so resetMessagesBadge hides it
                // before the messages view opens.
                ShareManager.getInstance().needShowMessagesBadge = false;
                resetMessagesBadge();
                showViewFragment(ViewHierarchy.Messages);
                break;

            case R.id.nav_settings:
                showViewFragment(ViewHierarchy.Settings);
                break;

            case R.id.nav_logout:
                showLogOutDialog();
                break;
        }

        // The drawer closes for every row, including Logout, whose confirmation dialog shows over
        // the main screen.
        mainDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showLogOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout);
        builder.setMessage(R.string.logout_now)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // Shared state is cleared before going to login, so nothing from this session
                    // carries over.
                    ShareManager.getInstance().reset();
                        Intent logoutIntent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(logoutIntent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        builder.show();
    }

    private void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quit);
        builder.setMessage(R.string.quit_now)
                .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a confirmed quit runs the default back action.
                        superOnBackPressed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        builder.show();
    }

    /**
     * The dialog's anonymous listener cannot reach MainActivity's super.onBackPressed directly, so
     * this helper exposes it.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the chosen view in ShareManager and sets the title before building a fresh fragment
     * each time, even when the same view is chosen again. Every fragment gets the customer ID as
     * an argument. The replace is not added to the back stack, so Back never steps through earlier
     * views.
     */
    private void showViewFragment(ViewHierarchy viewHierarchy) {
        ShareManager.getInstance().currentViewHierarchy = viewHierarchy;

        Fragment viewFragment = null;
        switch (viewHierarchy) {
            case Cases:
                setTitle(getResources().getText(R.string.title_cases));
                viewFragment = new CasesViewFragment();
                break;

            case Messages:
                setTitle(getResources().getText(R.string.title_messages));
                viewFragment = new NotificationsViewFragment();
                break;

            case Settings:
                setTitle(getResources().getText(R.string.title_settings));
                viewFragment = new SettingsViewFragment();
                break;
        }
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("KEY_CUSTOMER_ID", loginCustomer.getCustomerID());
        viewFragment.setArguments(fragmentArgs);

        /* Replace current view fragment with the selected view fragment */
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, viewFragment).commit();
    }

    private void resetMessagesBadge() {
        // Example: the flag is true and the badge is hidden, so the badge is shown and the state
        // recorded; later calls with the same flag change nothing.
        if (isShowingMessagesBadge != ShareManager.getInstance().needShowMessagesBadge) {
            isShowingMessagesBadge = ShareManager.getInstance().needShowMessagesBadge;

            // The messages row's action view is the badge image; INVISIBLE hides it but keeps its
            // space in the row.
            ImageView actionImage = (ImageView)navigationView.getMenu().findItem(R.id.nav_messages).getActionView();

            if (isShowingMessagesBadge) {
                actionImage.setVisibility(View.VISIBLE);
            }
            else {
                actionImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Receives the local broadcast that MyGcmListenerService sends after updating ShareManager.
     */
    private BroadcastReceiver pushNotificationEventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // It is OK to only reset the messages badge when a notification event occurs
            resetMessagesBadge();
        }
    };
}

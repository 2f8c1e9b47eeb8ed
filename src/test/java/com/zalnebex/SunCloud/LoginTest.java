/*
 * Checks login from both sides: a good login opens the main screen with the customer in the intent
 * and in the drawer header, and bad input stays on the login form. An empty field is refused with
 * a dialog before any Login request reaches the server. Wrong credentials cost one request, then a
 * dialog, and the button stays enabled. A main screen started with no customer sends the user back
 * to login and finishes.
 */
package com.zalnebex.SunCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.zalnebex.SunCloud.entity.Customer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void logInOpensMainWithTheCustomerInTheDrawerHeader() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();

        // The customer rides in the main activity's intent under KEY_CUSTOMER; the header fields
        // below show the values read from it.
        Customer customer = main.getIntent().getParcelableExtra("KEY_CUSTOMER");
        assertEquals("1001", customer.getCustomerID());
        View header = ((NavigationView) main.findViewById(R.id.main_navigation_view)).getHeaderView(0);
        assertEquals("Anna Smith", ((TextView) header.findViewById(R.id.customer_fullname_text_view)).getText().toString());
        assertEquals("Bright Smile Dental", ((TextView) header.findViewById(R.id.customer_practice_text_view)).getText().toString());
        assertEquals("Account # A-1001", ((TextView) header.findViewById(R.id.customer_account_text_view)).getText().toString());
        assertEquals("drsmith", ((TextView) header.findViewById(R.id.customer_username_text_view)).getText().toString());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = Start.tryLogIn("drsmith", "");

        // Zero requests shows the empty password is caught before the server is called.
        assertEquals(0, server.requestCount("Login"));
        assertEquals(login.getString(R.string.msg_login_empty), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongCredentialsGiveADialogAndKeepTheForm() {
        LoginActivity login = Start.tryLogIn("drsmith", "wrong");

        assertEquals(1, server.requestCount("Login"));
        assertEquals(login.getString(R.string.msg_login_failed), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The button stays enabled after a failure, so the user can edit and try again.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void mainWithoutACustomerGoesBackToLogin() {
        // Built with no intent extras, the main activity has no customer to show.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

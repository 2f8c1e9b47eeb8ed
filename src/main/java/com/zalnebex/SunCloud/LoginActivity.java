/*
 * Control runs from the button's click to requestLogin, which starts an HttpAsyncRequest, then
 * back through onHttpAsyncPostExecute into handleLogin. handleLogin then either opens
 * MainActivity, shows a dialog, or sends the same request once more. The username and password are
 * copied at the click, and that copy is what any retry sends. runningAsyncTask and isSelfAlive tie
 * each request to this activity's life, so a reply that arrives after onDestroy is dropped. The
 * login button stays disabled from the click until showFailedDialog runs or the activity finishes.
 */
package com.zalnebex.SunCloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalnebex.SunCloud.entity.Customer;
import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The launcher. Posts the typed username and password to /Login and, on a customer in the reply,
 * starts MainActivity with it. Any failure keeps the form and shows a dialog.
 */
public class LoginActivity extends AppCompatActivity implements HttpAsyncPostExecuteDelegate {
    private static final String TAG = "LoginActivity";

    private static final String REQUEST_KEY_LOGIN = "Login";
    private static final String POST_KEY_USERNAME = "username";
    private static final String POST_KEY_PASSWORD = "password";

    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;

    /**
     * Taken from the fields at the click, so a retry sends what was typed then, even if the fields
     * were edited since; loginUsername is also passed on to MainActivity.
     */
    private String loginUsername;
    private String loginPassword;
    /**
     * Reset to 0 on each click; only the value 0 allows a retry.
     */
    private int retryCount = 0;

    // for AsyncTask
    private HttpAsyncRequest runningAsyncTask = null;
    /**
     * True from the end of onCreate until onDestroy; a reply that arrives while it is false is
     * ignored.
     */
    private boolean isSelfAlive = false;

    @Override
    public void onHttpAsyncPostExecute(String result) {
        if (runningAsyncTask != null) {
            // The task has finished, so onDestroy no longer needs to cancel it.
            runningAsyncTask = null;
        }

        if (isSelfAlive) {
            handleLogin(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        usernameEditText = (EditText)findViewById(R.id.login_username_edit_text);
        passwordEditText = (EditText)findViewById(R.id.login_password_edit_text);
        loginButton = (Button)findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginUsername = usernameEditText.getText().toString();
                loginPassword = passwordEditText.getText().toString();

                if (loginUsername.length() == 0 || loginPassword.length() == 0) {
                    showFailedDialog(getString(R.string.msg_login_empty));
                    return;
                }

                // Null at first start and after logout's reset. A run that sets it first keeps
                // its own server.
                if (ShareManager.getInstance().serverURL == null) {
                    ShareManager.getInstance().serverURL = getString(R.string.server_url);
                }

                // Disabled until the request ends, so one login is in flight at a time.
                loginButton.setEnabled(false);
                retryCount = 0;
                requestLogin();
            }
        });

        isSelfAlive = true;
    }

    @Override
    public void onDestroy() {
        isSelfAlive = false;

        if (runningAsyncTask != null) {
            // Per HttpAsyncRequest, a cancelled task reports nothing, so no callback reaches a
            // destroyed activity.
            runningAsyncTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Builds a body such as {"username":"jdoe","password":"secret"}. Returns null if JSONStringer
     * throws.
     */
    private String makeLoginJson(String username, String password) {
        String loginJson = null;

        try {
            JSONStringer theRequest = new JSONStringer()
                    .object()
                    .key(POST_KEY_USERNAME).value(username)
                    .key(POST_KEY_PASSWORD).value(password)
                    .endObject();
            loginJson = theRequest.toString();
        } catch (JSONException e) {
            return loginJson;
        }

        return loginJson;
    }

    private void requestLogin() {
        String request = String.format("/%s", REQUEST_KEY_LOGIN);
        // If makeLoginJson returns null, HttpAsyncRequest sends an empty body.
        runningAsyncTask = Common.sendHttpPostRequest(request, this, makeLoginJson(loginUsername, loginPassword));

        // A null task means the request could not be started: fail at once, with no retry.
        if (runningAsyncTask == null) {
            showFailedDialog(getString(R.string.msg_error));
        }
    }

    private void handleLogin(String result) {
        boolean needRetry = false;

        // A null result means the request failed, and an empty body cannot be parsed, so both take
        // the retry path.
        if (result == null || result.length() == 0) {
            needRetry = true;
        }
        else {
            try {
                JSONObject jsonObject = new JSONObject(result);

                // LoginResult holds the customer, or null for wrong credentials.
                String resultKey = REQUEST_KEY_LOGIN + "Result";
                if (!jsonObject.isNull(resultKey)) {
                    JSONObject item = jsonObject.getJSONObject(resultKey);

                    // Each field that is missing or JSON null becomes "": for example
                    // {"LoginResult":{"CustomerID":"42","FirstName":null}} gives customerID "42"
                    // and firstName "".
                    String customerID = item.isNull(Customer.properties.CustomerID.toString())
                            ? "" : item.getString(Customer.properties.CustomerID.toString());
                    String firstName = item.isNull(Customer.properties.FirstName.toString())
                            ? "" : item.getString(Customer.properties.FirstName.toString());
                    String lastName = item.isNull(Customer.properties.LastName.toString())
                            ? "" : item.getString(Customer.properties.LastName.toString());
                    String practiceName = item.isNull(Customer.properties.PracticeName.toString())
                            ? "" : item.getString(Customer.properties.PracticeName.toString());
                    String accountNumber = item.isNull(Customer.properties.AccountNumber.toString())
                            ? "" : item.getString(Customer.properties.AccountNumber.toString());

                    Customer loginCustomer = new Customer(customerID);
                    loginCustomer.setFirstName(firstName);
                    loginCustomer.setLastName(lastName);
                    loginCustomer.setPracticeName(practiceName);
                    loginCustomer.setAccountNumber(accountNumber);

                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.putExtra("KEY_CUSTOMER", loginCustomer);
                    mainIntent.putExtra("KEY_USERNAME", loginUsername);
                    startActivity(mainIntent);
                    // Finishing removes the login screen, so going back from MainActivity does not
                    // return to it.
                    finish();
                }
                else {
                    // Wrong credentials do not retry; the dialog re-enables the button.
                    showFailedDialog(getString(R.string.msg_login_failed));
                }
            } catch (JSONException e) {
                // Reached when the body is not JSON or when LoginResult is not an object.
                needRetry = true;
            }
        }

        // Retries only once, after 1500 ms; a second failure shows the error dialog.
        if (needRetry && isSelfAlive) {
            if (retryCount < 1) {
                Common.threadSleep(1500);
                requestLogin();
                // Worked through: the first failure has count 0, so the request is sent again and
                // count becomes 1; a second failure then shows the error dialog.
                retryCount++;
            }
            else {
                showFailedDialog(getString(R.string.msg_error));
            }
        }
    }

    /**
     * Shows the error and gives the form back.
     */
    private void showFailedDialog(String message) {
        // Re-enabled before the dialog, so the user can try again once it is dismissed.
        loginButton.setEnabled(true);
        Common.showOneButtonDialog(this, getString(R.string.msg_title_login_error), message, getString(R.string.ok));
    }
}

/*
 * Reads the customer ID from the fragment's arguments once the activity exists. The button then
 * passes that ID on as an extra when it starts NotificationSettingsActivity.
 */
package com.zalnebex.SunCloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The Settings view: one button that opens the customer's notification settings.
 */
public class SettingsViewFragment extends Fragment
{
    private static final String TAG = "SettingsViewFragment";

    /**
     * Stays null when there are no arguments or the key is absent, and is then sent as a null
     * extra.
     */
    private String customerID = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.settings_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null)
        {
            customerID = arguments.getString("KEY_CUSTOMER_ID");
        }

        // getView is non-null here because onCreateView has already returned the inflated layout.
        Button notificationButton = (Button) getView().findViewById(R.id.settings_notification_button);
        notificationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.putExtra(NotificationSettingsActivity.NotificationPreferenceFragment.KEY_CUSTOMER_ID, customerID);
                startActivity(intent);
            }
        });
    }
}

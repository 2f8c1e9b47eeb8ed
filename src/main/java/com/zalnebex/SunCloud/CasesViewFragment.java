/*
 * Shows one customer's cases as a paged list, loaded from a server over HTTP POST. Setup in
 * onActivityCreated starts a count request; onHttpAsyncPostExecute routes each reply by the shared
 * requestKey to handleGetCasesCount, which rebuilds the list and adapter and calls loadCases, and
 * to handleGetCases, which appends one page. Further pages are requested from the scroll listener
 * through loadMoreCases, keyed by the last loaded case number. Searching by patient last name,
 * pull-to-refresh, returning from a case detail screen and the push-notification flag in
 * ShareManager all either restart this count-then-page sequence or patch the loaded list in place.
 */
package com.zalnebex.SunCloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnebex.SunCloud.entity.Case;
import com.zalnebex.SunCloud.entity.Customer;
import com.zalnebex.SunCloud.utility.CaseListAdapter;
import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;
import com.zalnebex.SunCloud.utility.InfiniteScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Only one request is tracked at a time: requestKey records its kind and runningAsyncTask its
 * handle, and the HTTP callback reads both.
 */
public class CasesViewFragment extends Fragment implements HttpAsyncPostExecuteDelegate
{
    private static final String TAG = "CasesViewFragment";

    /**
     * Each key is used both as the URL path and, with "Result" appended, as the JSON field of the
     * reply, e.g. "GetCasesCount" gives URL "/GetCasesCount" and reply field
     * "GetCasesCountResult".
     */
    private static final String REQUEST_KEY_GET_COUNT = "GetCasesCount";
    private static final String REQUEST_KEY_GET_CASES = "TakeCases";
    /**
     * Name of the outer JSON object wrapping the search condition in every request body.
     */
    private static final String POST_KEY = "caseSearchCondition";

    /**
     * Lets onActivityResult tell replies from the case detail screen apart from other results.
     */
    private static final int REQUEST_CODE_CASE_DETAIL = 10;

    /**
     * Set just before a request is sent; both handlers ignore a reply when this key has since
     * moved on to the other request kind.
     */
    private String requestKey;
    /**
     * Stays "" if there are no arguments; becomes null if the arguments lack the key, and in that
     * case no view setup happens.
     */
    private String customerID = "";
    /**
     * Patient last-name filter; null means no filter. It is set by a search submit and cleared
     * when the search view collapses.
     */
    private String searchConditionPatientLast = null;

    /**
     * Total from the count reply; loadMoreCases compares it with the number of loaded cases to
     * decide whether another page is needed.
     */
    private int casesTotalCount = 0;
    /**
     * Allows a single retry per request: each handler retries while this is 0. It is reset
     * whenever a fresh count or page load starts.
     */
    private int retryCount = 0;

    private CaseListAdapter casesListAdapter = null;
    /**
     * Shared with casesListAdapter. Each count reply replaces both with new objects, which
     * discards earlier pages.
     */
    private ArrayList<Case> casesList = null;

    private TextView resultTextView;
    private ListView casesListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView messageTextView;
    private ProgressBar loadMoreProgressBar;
    private TextView loadMoreTextView;
    private SearchView casesSearchView;

    /**
     * Handle of the in-flight request, or null. Cleared when its reply arrives and cancelled
     * before a new full reload or on destroy.
     */
    private HttpAsyncRequest runningAsyncTask = null;

    /**
     * Becomes true only after the views were wired for a non-null customer ID, and false in
     * onDestroy. Replies, retries and push refreshes are ignored while it is false.
     */
    private boolean isSelfAlive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.cases_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and installs the search action.
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if(arguments != null)
        {
            customerID = arguments.getString("KEY_CUSTOMER_ID");
        }

        // With a null customer ID nothing is wired and isSelfAlive stays false, so no request is
        // ever sent from here.
        if(customerID != null)
        {
            resultTextView = (TextView) getActivity().findViewById(R.id.cases_result_text_view);
            swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.case_list_swipe_refresh_layout);
            casesListView = (ListView) getActivity().findViewById(R.id.cases_list_view);
            progressBar = (ProgressBar) getActivity().findViewById(R.id.cases_view_progress_bar);
            messageTextView = (TextView) getActivity().findViewById(R.id.cases_message_text_view);

            //add cases loading footer.
            View loadingFooter = getActivity().getLayoutInflater().inflate(R.layout.cases_loading_footer, null);
            loadMoreProgressBar = (ProgressBar) loadingFooter.findViewById(R.id.cases_loading_progress_bar);
            loadMoreTextView = (TextView) loadingFooter.findViewById(R.id.cases_loading_text_view);
            // Passing false makes the footer unselectable, so item clicks only come from case
            // rows. The footer is added before any adapter is set, which older ListView versions
            // require.
            casesListView.addFooterView(loadingFooter, null, false);

            casesListView.setOnScrollListener(new InfiniteScrollListener()
            {
                @Override
                public void onLoadMore(int page, int totalItemsCount)
                {
                    // Ignores page and count from the listener; loadMoreCases decides from
                    // casesTotalCount whether anything is left to fetch.
                    loadMoreCases();
                }
            });

            casesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Intent intent = new Intent(getActivity(), CaseDetailActivity.class);
                    // The item is fetched through the view's own adapter, so position is read the
                    // same way the list was drawn.
                    Case aCase = (Case) parent.getAdapter().getItem(position);
                    intent.putExtra("KEY_DETAIL_CASE", aCase);
                    // Started for a result so an edited case can be written back into the list in
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_CASE_DETAIL);
                }
            });

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // The swipe spinner is already showing, so the centred progress bar is not
                    // shown as well.
                    requestCasesWithProgressIndicator(false);
                }
            });

            // A full load starts just below, so any pending push-refresh request is already
            // satisfied.
            ShareManager.getInstance().needRefreshCases = false;

            requestCasesWithProgressIndicator(true);

            isSelfAlive = true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is active only between resume and pause. The direct refresh call catches a
        // flag that was set while the fragment was paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushNotificationEventBroadcastReceiver,
                new IntentFilter("KEY_PUSH_NOTIFICATION_EVENT"));
        refreshAfterPushNotificationReceived();
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushNotificationEventBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Cleared before cancelling, so a reply delivered during teardown is dropped in
        // onHttpAsyncPostExecute.
        isSelfAlive = false;
        cancelCurrentRunningAsyncTask();
        super.onDestroy();
        if(casesList != null)
            casesList = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds {"caseSearchCondition":{CustomerID:…, PatientLast:…}}, taking the inner key names
     * from the entity property enums. Returns null if building throws.
     */
    private String makeCaseSearchJson(String customerID, String patientLast)
    {
        String ret = null;

        try
        {
            JSONStringer json = new JSONStringer()
                    .object().key(POST_KEY)
                    .object()
                    .key(Customer.properties.CustomerID.toString()).value(customerID)
                    .key(Case.properties.PatientLast.toString()).value(patientLast)
                    .endObject()
                    .endObject();

            ret = json.toString();
        }
        catch(JSONException e)
        {
        }

        return ret;
    }

    private void showProgressIndicator()
    {
        // The check avoids redundant calls; bringToFront keeps the bar drawn above the list.
        if(progressBar.getVisibility() != View.VISIBLE)
        {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
        }
    }

    private void hideProgressIndicator()
    {
        // INVISIBLE keeps the bar's layout space, unlike the footer views, which use GONE.
        if(progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.INVISIBLE);
    }

    private void showLoadMoreIndicator()
    {
        loadMoreProgressBar.setVisibility(View.VISIBLE);
        loadMoreTextView.setVisibility(View.VISIBLE);
    }

    private void hideLoadMoreIndicator()
    {
        // GONE collapses the footer so no empty row is left at the list end.
        loadMoreProgressBar.setVisibility(View.GONE);
        loadMoreTextView.setVisibility(View.GONE);
    }

    private void stopAllIndicatorsAnimating()
    {
        hideProgressIndicator();
        hideLoadMoreIndicator();
        stopSwipeRefreshing();
    }

    private void showRetryMessageText()
    {
        // All spinners stop first so the message is not shown while something still looks busy.
        stopAllIndicatorsAnimating();

        messageTextView.setText(getResources().getString(R.string.msg_swipe_down_retry));
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.bringToFront();
    }

    private void showNoMatchMessageText()
    {
        stopAllIndicatorsAnimating();

        messageTextView.setText(getResources().getString(R.string.msg_cases_no_match));
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.bringToFront();
    }

    private void hideMessageText()
    {
        if(messageTextView.getVisibility() == View.VISIBLE)
            messageTextView.setVisibility(View.GONE);
    }

    private void stopSwipeRefreshing()
    {
        if(swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    private void showFailedDialog()
    {
        // Nothing is shown while the fragment is not visible.
        if(this.isVisible())
        {
            String title = getResources().getString(R.string.msg_title_cases_error);
            String message = getResources().getString(R.string.msg_error_and_swipe_down_retry);
            String buttonText = getResources().getString(R.string.ok);
            Common.showOneButtonDialog(getActivity(), title, message, buttonText);
        }
    }

    /**
     * Failures share one path: if a page load fails after some cases are already shown, those
     * cases are kept; otherwise the list is emptied and a swipe-to-retry hint is shown. Both
     * branches turn the banner red and may show a dialog.
     */
    private void showFailedAlert()
    {
        if(requestKey.equals(REQUEST_KEY_GET_CASES) && casesList != null && !casesList.isEmpty())
        {
            stopAllIndicatorsAnimating();
        }
        else
        {
            casesListView.setAdapter(null);
            showRetryMessageText();
        }

        resultTextView.setText(getResources().getString(R.string.msg_title_cases_error));
        resultTextView.setBackgroundColor(Color.RED);

        showFailedDialog();
    }

    /**
     * Entry point for every full reload. The count request comes first, and its handler starts the
     * page loading.
     */
    private void requestCasesWithProgressIndicator(boolean byShowProgressIndicator)
    {
        cancelCurrentRunningAsyncTask();
        hideMessageText();
        if(byShowProgressIndicator)
            showProgressIndicator();
        retryCount = 0;

        requestGetCasesCount();
    }

    /**
     * Each page gets a fresh retry allowance, and the footer spinner is shown while the page is
     * fetched.
     */
    private void loadCases()
    {
        retryCount = 0;
        showLoadMoreIndicator();
        requestGetCases();
    }

    /**
     * Example: with a total of 45, once 45 cases are loaded the footer is hidden; with 20 loaded,
     * the next page is requested.
     */
    private void loadMoreCases()
    {
        if(casesList.size() >= casesTotalCount)
            hideLoadMoreIndicator();
        else
            loadCases();
    }

    private void requestGetCasesCount()
    {
        requestKey = REQUEST_KEY_GET_COUNT;
        // Zeroed so that a stale total is not used while the new count is pending.
        casesTotalCount = 0;
        String urlString = String.format("/%s", requestKey);
        runningAsyncTask = Common.sendHttpPostRequest(urlString, this, makeCaseSearchJson(customerID, searchConditionPatientLast));
        // A null handle means sending failed at once, so the failure path runs without waiting for
        // a callback.
        if(runningAsyncTask == null)
            showFailedAlert();
    }

    private void requestGetCases()
    {
        requestKey = REQUEST_KEY_GET_CASES;

        // paging offset is the case number of the last loaded case
        String lastCaseID = "0";
        // The first page uses "0"; later pages continue after the last loaded case number, e.g.
        // last number "1023" gives "/TakeCases/?offset=1023". The page size is left to the server.
        if(casesList != null && !casesList.isEmpty())
            lastCaseID = casesList.get(casesList.size() - 1).getCaseNumber();

        String urlString = String.format("/%s/?offset=%s", requestKey, lastCaseID);

        runningAsyncTask = Common.sendHttpPostRequest(urlString, this, makeCaseSearchJson(customerID, searchConditionPatientLast));
        if(runningAsyncTask == null)
            showFailedAlert();
    }

    /**
     * Ignores stale replies and replies that arrive after the fragment lost its activity or was
     * destroyed. The do/while(false) block lets break jump straight to the retry decision.
     */
    private void handleGetCasesCount(String resultString)
    {
        if(!requestKey.equals(REQUEST_KEY_GET_COUNT) || getActivity() == null
                || getActivity().getApplicationContext() == null || !isSelfAlive)
            return;

        boolean retry = false;

        do
        {
            if(resultString == null || resultString.length() == 0)
            {
                retry = true;
                break;
            }

            try
            {
                JSONObject jsonObject = new JSONObject(resultString);
                String key = requestKey + "Result";
                if(!jsonObject.isNull(key))
                {
                    casesTotalCount = jsonObject.getInt(key);

                    // A count above 1 uses title_cases; 0 and 1 use title_case.
                    String resultCasesText = String.format("%d %s", casesTotalCount, casesTotalCount > 1 ?
                            getResources().getText(R.string.title_cases) : getResources().getText(R.string.title_case));
                    resultTextView.setText(resultCasesText);
                    resultTextView.setBackgroundColor(Color.parseColor("#55ABFF"));

                    // A new list and adapter per count reply make the next page request start from
                    // offset "0".
                    casesList = new ArrayList<Case>();

                    casesListAdapter = new CaseListAdapter(getActivity().getApplicationContext(), casesList);
                    casesListView.setAdapter(casesListAdapter);

                    // A count of zero shows the no-match message and sends no page request.
                    if(casesTotalCount > 0)
                    {
                        loadCases();
                    }
                    else
                    {
                        showNoMatchMessageText();
                    }
                }
                else
                    showNoMatchMessageText();
            }
            catch(JSONException e)
            {
                retry = true;
                break;
            }
        }
        while(false);

        // Example: the first failure with retryCount 0 sleeps 1500 ms on the callback's thread,
        // resends and sets retryCount to 1; a second failure calls showFailedAlert.
        if(retry && isSelfAlive)
        {
            if(retryCount < 1)
            {
                Common.threadSleep(1500);
                requestGetCasesCount();
                ++retryCount;
            }
            else
            {
                showFailedAlert();
            }
        }
    }

    /**
     * Parses one page of cases and appends it. Missing text fields become "" and missing dates
     * become 0. Parse or empty-reply errors fall through to the same single-retry logic as the
     * count handler.
     */
    private void handleGetCases(String resultString)
    {
        if(!requestKey.equals(REQUEST_KEY_GET_CASES) || getActivity() == null
                || getActivity().getApplicationContext() == null || !isSelfAlive)
            return;

        boolean retry = false;

        do
        {
            if(resultString == null || resultString.length() == 0)
            {
                retry = true;
                break;
            }

            try
            {
                JSONObject jsonObject = new JSONObject(resultString);

                String key = requestKey + "Result";
                if(!jsonObject.isNull(key))
                {
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    ArrayList<Case> tempList = new ArrayList<Case>();
                    for(int i = 0; i < jsonArray.length(); ++i)
                    {
                        JSONObject item = (JSONObject) jsonArray.opt(i);

                        String caseID = item.isNull(Case.properties.CaseID.toString())
                                ? "": item.getString(Case.properties.CaseID.toString()); 

                        String caseNumber = item.isNull(Case.properties.CaseNumber.toString())
                                ? "": item.getString(Case.properties.CaseNumber.toString());

                        String status = item.isNull(Case.properties.Status.toString())
                                ? "": item.getString(Case.properties.Status.toString());

                        String patientFirst = item.isNull(Case.properties.PatientFirst.toString())
                                ? "": item.getString(Case.properties.PatientFirst.toString());

                        String patientLast = item.isNull(Case.properties.PatientLast.toString())
                                ? "": item.getString(Case.properties.PatientLast.toString());

                        long dateIn = item.isNull(Case.properties.DateIn.toString())
                                ? 0: item.getLong(Case.properties.DateIn.toString());

                        long shipDate = item.isNull(Case.properties.ShipDate.toString())
                                ? 0: item.getLong(Case.properties.ShipDate.toString());

                        // Entries without an ID or number are dropped. The number also serves as
                        // the next page offset.
                        if(caseID.isEmpty() || caseNumber.isEmpty())
                            continue;

                        Case aCase = new Case(caseID);
                        aCase.setCaseNumber(caseNumber);
                        aCase.setStatus(status);
                        aCase.setPatientFirst(patientFirst);
                        aCase.setPatientLast(patientLast);
                        aCase.setDateIn(dateIn);
                        aCase.setShipDate(shipDate);

                        tempList.add(aCase);
                    }

                    // The page is appended to the current list, and the adapter is notified so the
                    // rows appear.
                    if(casesList != null && casesListAdapter != null)
                    {
                        casesList.addAll(tempList);
                        casesListAdapter.notifyDataSetChanged();
                    }
                }
                else
                    hideLoadMoreIndicator();

                // The footer stays visible after a page arrives; the next scroll callback either
                // fetches more or hides it.
                hideProgressIndicator();
                stopSwipeRefreshing();
            }
            catch(JSONException e)
            {
                retry = true;
                break;
            }
        }
        while(false);

        // A retry resends with the same offset, because nothing was appended.
        if(retry && isSelfAlive)
        {
            if(retryCount < 1)
            {
                Common.threadSleep(1500);
                requestGetCases();
                ++retryCount;
            }
            else
            {
                showFailedAlert();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // When a push refresh is pending, the whole list will be reloaded in onResume, which runs
        // after this callback, so patching it here is skipped.
        if(ShareManager.getInstance().needRefreshCases)
            return;

        // Only results for this fragment's detail request with result code RESULT_PARENT_UPDATE
        // are applied; the returned case replaces the entry with the same case ID.
        if(requestCode == REQUEST_CODE_CASE_DETAIL && resultCode == CaseDetailActivity.RESULT_PARENT_UPDATE)
        {
            if(data != null)
            {
                Case aCase = data.getParcelableExtra("KEY_DETAIL_CASE");
                if(aCase != null && casesList != null)
                {
                    for(int i = 0; i < casesList.size(); ++i)
                    {
                        Case temp = casesList.get(i);
                        // Cases are matched by case ID, and the first match is replaced by the
                        // returned copy.
                        if(aCase.getCaseID().equals(temp.getCaseID()))
                        {
                            casesList.set(i, aCase);
                            casesListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onHttpAsyncPostExecute(String resultString)
    {
        // The finished task is forgotten so that a later cancel does not target it.
        if(runningAsyncTask != null)
            runningAsyncTask = null;

        if(!isSelfAlive)
            return;

        // Routing relies on requestKey still naming the request that produced this reply.
        if(requestKey.equals(REQUEST_KEY_GET_COUNT))
            handleGetCasesCount(resultString);
        else if(requestKey.equals(REQUEST_KEY_GET_CASES))
            handleGetCases(resultString);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_cases_view, menu);

        final MenuItem casesSearchMenuItem = menu.findItem(R.id.action_search_cases);
        casesSearchView = (SearchView) MenuItemCompat.getActionView(casesSearchMenuItem);
        // The search field filters by patient last name, which is sent as PatientLast in the
        // request body.
        casesSearchView.setQueryHint(getResources().getString(R.string.patient_last_name));

        MenuItemCompat.setOnActionExpandListener(casesSearchMenuItem,
        new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // The reload runs only if a filter was actually active, so collapsing an unused
                // search sends nothing.
                if(searchConditionPatientLast != null)
                {
                    searchConditionPatientLast = null;
                    requestCasesWithProgressIndicator(true);
                }
                return true;
            }
        });

        casesSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // A submitted query becomes the filter, and the count-then-page load restarts
                // under it.
                searchConditionPatientLast = query;
                requestCasesWithProgressIndicator(true);

                // Removes focus from the search field once the search has started.
                casesSearchView.clearFocus();

                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Returning false leaves typing to the default behaviour; no search runs until
                // submit.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called from onResume and from the broadcast receiver. The shared flag is cleared once the
     * reload has started, so a later call does nothing until the flag is set again.
     */
    private void refreshAfterPushNotificationReceived()
    {
        // Nothing is reloaded while the views are not set up (no customer ID).
        if(isSelfAlive && ShareManager.getInstance().needRefreshCases)
        {
            requestCasesWithProgressIndicator(true);
            ShareManager.getInstance().needRefreshCases = false;
        }
    }

    private BroadcastReceiver pushNotificationEventBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshAfterPushNotificationReceived();
        }
    };

    private void cancelCurrentRunningAsyncTask()
    {
        // cancel(true) may interrupt the running task. The reference is not cleared here; it is
        // reassigned by the next request or cleared when a reply arrives.
        if(runningAsyncTask != null)
            runningAsyncTask.cancel(true);
    }
}

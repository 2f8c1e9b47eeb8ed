package com.zalnebex.SunCloud;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnebex.SunCloud.entity.Case;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CasesTest extends AppTest {
    /** Scrolling pages in the cases after the last row's case number and stops at the count; pull to refresh reloads. */
    @Test
    public void casesPageInAsTheListScrollsUntilTheCountAndPullToRefreshReloads() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();
        ListView list = (ListView) main.findViewById(R.id.cases_list_view);

        assertEquals("25 Cases", text(main, R.id.cases_result_text_view));
        assertEquals(10, rows(list));
        // Selecting the last row brings it within the scroll listener's threshold of the end,
        // which asks for the next page.
        scrollToEnd(list);
        assertEquals(20, rows(list));
        // The first of these scrolls loads the last 5 rows, 21 to 25. At the second, the list
        // holds all 25 counted cases, so it sends no request and TakeCases stays at 3: the first
        // page and two more.
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals(3, server.requestCount("TakeCases"));
        assertEquals(25, rows(list));
        for (int i = 0; i < 25; i++) {
            // Case numbers step by 3 from 24001, so row 24 is 24073; any gap or repeat across
            // pages would break the sequence.
            assertEquals(String.valueOf(24001 + 3 * i), ((Case) list.getItemAtPosition(i)).getCaseNumber());
        }

        pullToRefresh(main, R.id.case_list_swipe_refresh_layout);
        // The refresh asks for the count again and starts over from the first page.
        assertEquals(2, server.requestCount("GetCasesCount"));
        assertEquals(10, rows(list));
    }

    /** A submitted search lists the patients whose last name it starts; collapsing it reloads all. */
    @Test
    public void searchByPatientLastNameAndCollapsingReloadsAll() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();
        ListView list = (ListView) main.findViewById(R.id.cases_list_view);

        // Kept so the search can be collapsed later.
        MenuItem search = search(main, "Mil");
        assertEquals("3 Cases", text(main, R.id.cases_result_text_view));
        assertEquals(3, rows(list));
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Miller", "Mills", "Milton"}[i], ((Case) list.getItemAtPosition(i)).getPatientLast());
        }

        search.collapseActionView();
        Start.settle();
        assertEquals("25 Cases", text(main, R.id.cases_result_text_view));
        assertEquals(10, rows(list));
    }

    /** "Cases" only above 1: one match is "1 Case", none is "0 Case" with the no-match message. */
    @Test
    public void theCountIsPluralOnlyAboveOneAndNoMatchShowsItsMessage() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();

        // Milt matches only Milton.
        search(main, "Milt");
        assertEquals("1 Case", text(main, R.id.cases_result_text_view));

        search(main, "Q");
        assertEquals("0 Case", text(main, R.id.cases_result_text_view));
        assertEquals(main.getString(R.string.msg_cases_no_match), text(main, R.id.cases_message_text_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cases_message_text_view).getVisibility());
        assertEquals(0, rows((ListView) main.findViewById(R.id.cases_list_view)));
    }

    /** An empty count reply is retried once, then the red banner, the dialog and the swipe message; a swipe then reloads. */
    @Test
    public void anEmptyCountReplyIsRetriedOnceThenTheBannerAndDialogAndASwipeRetries() {
        // The first count request and its one retry both get an empty reply.
        server.failNext("GetCasesCount", 2);
        MainActivity main = Start.logIn("drsmith", "smile123").get();

        assertEquals(2, server.requestCount("GetCasesCount"));
        assertFailed(main);
        assertEquals(main.getString(R.string.msg_swipe_down_retry), text(main, R.id.cases_message_text_view));

        // One empty reply and then a good one: the count goes from 2 to 4, the failed try plus its
        // retry.
        server.failNext("GetCasesCount", 1);
        pullToRefresh(main, R.id.case_list_swipe_refresh_layout);
        assertEquals(4, server.requestCount("GetCasesCount"));
        assertEquals("25 Cases", text(main, R.id.cases_result_text_view));
        assertEquals(10, rows((ListView) main.findViewById(R.id.cases_list_view)));
    }

    /** A page reply that is not JSON is retried once, then the banner and the dialog, keeping the rows loaded. */
    @Test
    public void aNotJsonPageReplyIsRetriedOnceThenTheBannerKeepingTheLoadedRows() throws IOException {
        MainActivity main = Start.logIn("drsmith", "smile123").get();
        ListView list = (ListView) main.findViewById(R.id.cases_list_view);
        AtomicInteger replies = new AtomicInteger();
        // A second server on a free loopback port answers every request with 200 and the six bytes
        // of "<html>", counting its replies.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            replies.incrementAndGet();
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        notJson.start();
        ShareManager.getInstance().serverURL = "http://127.0.0.1:" + notJson.getAddress().getPort();

        scrollToEnd(list);
        // Stopped only after settle has waited for both tries.
        notJson.stop(0);

        // The page request plus its one retry.
        assertEquals(2, replies.get());
        assertFailed(main);
        // A failed page keeps the rows already loaded.
        assertEquals(10, rows(list));
    }

    /** With no server URL the reload fails at once, with no request and no retry. */
    @Test
    public void withNoServerUrlTheReloadFailsAtOnceWithoutARequest() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();
        ShareManager.getInstance().serverURL = null;

        pullToRefresh(main, R.id.case_list_swipe_refresh_layout);
        assertFailed(main);
        // Still the login's single count request.
        assertEquals(1, server.requestCount("GetCasesCount"));
    }

    /** Given no customer ID, Cases stays blank through a pending refresh. */
    @Test
    public void withoutACustomerIDAPendingRefreshLeavesCasesBlank() {
        MainActivity main = Start.logIn("drsmith", "smile123").get();
        ShareManager.getInstance().needRefreshCases = true;
        showWithoutCustomerID(main, new CasesViewFragment());
        Start.settle();

        // Only the login's request; the fragment shown without an ID sent none.
        assertEquals(1, server.requestCount("GetCasesCount"));
    }

    private static void assertFailed(MainActivity main) {
        TextView banner = (TextView) main.findViewById(R.id.cases_result_text_view);
        assertEquals(main.getString(R.string.msg_title_cases_error), banner.getText().toString());
        // Assumes the banner's background is a plain ColorDrawable.
        assertEquals(Color.RED, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(main.getString(R.string.msg_error_and_swipe_down_retry), dialogMessage());
    }

    private static MenuItem search(MainActivity main, String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search_cases);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        Start.settle();
        return item;
    }

    private static void scrollToEnd(ListView list) {
        // For 10 rows this selects row 9.
        list.setSelection(rows(list) - 1);
        Start.settle();
    }

    private static int rows(ListView list) {
        // getCount includes footer views such as the loading row, so they are subtracted.
        return list.getCount() - list.getFooterViewsCount();
    }
}

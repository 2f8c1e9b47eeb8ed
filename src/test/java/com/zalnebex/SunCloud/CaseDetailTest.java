package com.zalnebex.SunCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnebex.SunCloud.entity.Case;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CaseDetailTest extends AppTest {
    /**
     * Set by tapCase; receives the detail screen's result.
     */
    private MainActivity main;
    /**
     * Kept both to match the result to its request and to open a second detail screen for the same
     * case.
     */
    private Intent started;

    /** Logs in and taps the cases list row at position; returns the intent the list started. */
    private Intent tapCase(int position) {
        main = Start.logIn("drsmith", "smile123").get();
        ((ListView) main.findViewById(R.id.cases_list_view)).performItemClick(null, position, position);
        started = shadowOf(main).getNextStartedActivity();
        return started;
    }

    private static ActivityController<CaseDetailActivity> open(Intent intent) {
        // setup runs the screen through create, start and resume; settle then waits for the
        // requests it sends.
        ActivityController<CaseDetailActivity> detail = Robolectric.buildActivity(CaseDetailActivity.class, intent).setup();
        Start.settle();
        return detail;
    }

    /** Taps the thumbnail at position and returns the pager it opened. */
    private static ViewPager tapThumbnail(CaseDetailActivity detail, int position) {
        ((GridView) detail.findViewById(R.id.case_images_grid_view)).performItemClick(null, position, position);
        Start.settle();
        return (ViewPager) detail.findViewById(R.id.case_images_view_pager);
    }

    /** Each page of case 5010's pager shows its full image, pixel for pixel. */
    private static void assertPagesShowTheirImages(ViewPager pager) {
        // Listed in pager order, positions 0 to 2.
        String[] files = {"orange-oval", "red-circle", "green-triangle"};
        for (int i = 0; i < files.length; i++) {
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) page.findViewById(R.id.image_detail_image_view)).getDrawable();
            // sameAs compares size, config and every pixel; the file name labels which page
            // failed.
            assertTrue(files[i], shown.getBitmap().sameAs(BitmapFactory.decodeFile("stubs/server/data/images/" + files[i] + ".png")));
        }
    }

    /** The detail refreshes a stale case and the case it returns replaces the list row. */
    @Test
    public void caseDetailRefreshesAStaleCaseAndItsResultReplacesTheRow() {
        // The parcel copy means editing the case here leaves main's row untouched, so the detail
        // gets a stale case: number 24000, status In Lab.
        Intent sent = Start.throughParcel(tapCase(1));
        Case stale = sent.getParcelableExtra("KEY_DETAIL_CASE");
        stale.setCaseNumber("24000");
        stale.setStatus("In Lab");
        CaseDetailActivity detail = open(sent).get();

        // Row 1 is case 24004 in the server data (24001 + 3 × 1), so these values show the screen
        // fetched the case again rather than showing the stale one it was handed.
        assertEquals("24004", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Shipped", text(detail, R.id.detail_status_text_view));
        assertEquals("Emma Snow", text(detail, R.id.detail_patient_name_text_view));
        assertEquals(detail.getString(R.string.msg_case_detail_no_image), text(detail, R.id.detail_message_text_view));
        assertEquals(0, ((GridView) detail.findViewById(R.id.case_images_grid_view)).getCount());

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertEquals(CaseDetailActivity.RESULT_PARENT_UPDATE, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        // Feeds the detail's result back to main, as the system would on return.
        shadowOf(main).receiveResult(started, CaseDetailActivity.RESULT_PARENT_UPDATE, result);
        Case row = (Case) ((ListView) main.findViewById(R.id.cases_list_view)).getItemAtPosition(1);
        // The row is the very object from the result, not a copy.
        assertSame(result.getParcelableExtra("KEY_DETAIL_CASE"), row);
        assertEquals("24004", row.getCaseNumber());
    }

    /** Thumbnails open the pager; its images are kept on disk for the next detail screen. */
    @Test
    public void thumbnailsOpenAPagerWhoseImagesAreKeptInTheDiskCache() {
        // Row 9 is a case with three thumbnails.
        ActivityController<CaseDetailActivity> first = open(tapCase(9));
        assertEquals(3, ((GridView) first.get().findViewById(R.id.case_images_grid_view)).getCount());

        ViewPager pager = tapThumbnail(first.get(), 0);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertFalse(first.get().getSupportActionBar().isShowing());
        // The indicator counts from 1.
        assertEquals("1/3", text(first.get(), R.id.case_images_pager_indicator_text));
        pager.setCurrentItem(1);
        Start.settle();
        assertEquals("2/3", text(first.get(), R.id.case_images_pager_indicator_text));
        assertPagesShowTheirImages(pager);
        // Baseline after all three pages have loaded their images.
        int requests = server.requestCount("GetImage");

        // With the pager open, back closes the pager and leaves the screen running.
        first.get().onBackPressed();
        Start.settle();
        assertEquals(View.INVISIBLE, pager.getVisibility());
        assertTrue(first.get().getSupportActionBar().isShowing());
        assertFalse(first.get().isFinishing());

        // The first screen is destroyed before the second opens, so an unchanged GetImage count
        // shows its images came back without new requests.
        first.pause().stop().destroy();
        Start.settle();
        assertPagesShowTheirImages(tapThumbnail(open(started).get(), 1));
        assertEquals(requests, server.requestCount("GetImage"));
    }

    /** An empty GetCase reply is retried once, then the error dialog shows. */
    @Test
    public void anEmptyGetCaseReplyIsRetriedOnceThenTheErrorDialogShows() {
        // Both the first GetCase and its one retry get an empty reply.
        server.failNext("GetCase", 2);
        open(tapCase(1));

        assertEquals(2, server.requestCount("GetCase"));
        // Thumbnails are never asked for once the case fails.
        assertEquals(0, server.requestCount("GetImageThumbnails"));
        assertEquals(main.getString(R.string.msg_title_case_detail_error), dialogTitle());
        assertEquals(main.getString(R.string.msg_error_and_swipe_down_retry), dialogMessage());
    }

    /** Started without a case, the screen stays blank through a pending refresh and a push, and back closes it. */
    @Test
    public void withoutACaseAPendingRefreshAPushAndBackLeaveTheScreenBlank() {
        // Set before the screen is built, so the pending refresh is there when it starts.
        ShareManager.getInstance().needRefreshCaseDetail = true;
        // Built with no intent, so there is no case extra.
        CaseDetailActivity detail = Robolectric.buildActivity(CaseDetailActivity.class).setup().get();
        // sendBroadcastSync delivers at once on this thread, so the screen has handled the push
        // before back is pressed.
        LocalBroadcastManager.getInstance(detail).sendBroadcastSync(new Intent("KEY_PUSH_NOTIFICATION_EVENT").putExtra("case_id", "5001"));

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Zero shows that neither the refresh nor the push fetched a case.
        assertEquals(0, server.requestCount("GetCase"));
    }
}

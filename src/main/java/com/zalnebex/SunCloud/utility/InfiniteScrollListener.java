package com.zalnebex.SunCloud.utility;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Asks for the next page when the last visible row comes within VISIBLE_THRESHOLD rows of the
 * end: once for each row count larger than at the last call, never with no rows (the screens ask
 * for the first page themselves). A smaller count means a new list and starts it over. Rows are
 * counted without the list's footer.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private int page = 0;
    private int lastRowCount = 0;

    /**
     * page counts the calls from 1; totalItemsCount is the row count.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int rowCount = totalItemCount;
        if (view instanceof ListView) {
            rowCount -= ((ListView) view).getFooterViewsCount();
        }

        if (rowCount < lastRowCount) {
            page = 0;
            lastRowCount = 0;
        }

        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        if (rowCount > lastRowCount && lastVisibleItem >= rowCount - VISIBLE_THRESHOLD) {
            lastRowCount = rowCount;
            page++;
            onLoadMore(page, rowCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}

package com.obvotra.components.community;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter whose items come page after page from getCreationList, which runs off
 * the UI thread. loadItems loads the next page; an empty page ends the list.
 */
public abstract class PagedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<Object> items = new ArrayList<>();
    private final Runnable onEmpty;
    private final Runnable onError;
    private int currentPage = 1;
    private boolean hasMore = true;
    private boolean loading = false;

    /**
     * @param onEmpty runs when the first page is empty, or null
     * @param onError runs when a page cannot be loaded (getCreationList returns null), or null
     */
    public PagedRecyclerAdapter(Activity activity, Runnable onEmpty, Runnable onError) {
        this.activity = activity;
        this.onEmpty = onEmpty;
        this.onError = onError;
    }

    /**
     * The items of page (from 1), an empty list after the last page, or null on an error.
     */
    protected abstract List<Object> getCreationList(int page);

    public Object getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Loads the next page, unless one is loading or the list has ended.
     */
    public void loadItems() {
        if (loading || !hasMore || activity == null) {
            return;
        }
        loading = true;
        final int page = currentPage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Object> pageItems = getCreationList(page);
                Activity current = activity;
                if (current == null) {
                    return;
                }
                current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (items == null) {
                            return;
                        }
                        if (pageItems == null) {
                            hasMore = false;
                            if (onError != null) {
                                onError.run();
                            }
                        } else if (pageItems.isEmpty()) {
                            hasMore = false;
                            if (page == 1 && onEmpty != null) {
                                onEmpty.run();
                            }
                        } else {
                            currentPage = page + 1;
                            int start = items.size();
                            items.addAll(pageItems);
                            notifyItemRangeInserted(start, pageItems.size());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Drops the items and the activity; nothing loads afterwards.
     */
    public void release() {
        activity = null;
        items = null;
    }
}

/*
 * A drag-to-reorder list. A long press records the row as dragPosition, later move events swap
 * that row with whichever row is under the finger and refresh the adapter, and up or cancel clears
 * the drag. The list given to setListItems must be the one backing the adapter, and the adapter
 * must be a BaseAdapter, or the swaps don't show or the cast fails.
 */
package com.melnovik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A ListView whose rows are reordered by dragging: a long press picks a row up, moving over
 * another row swaps the two in the list given to setListItems, and lifting the finger drops it.
 */
public class AppSortListView extends ListView implements AdapterView.OnItemLongClickListener {
    private ArrayList<String> listItems;
    private SortCallback callback;
    private int dragPosition = INVALID_POSITION;

    public interface SortCallback {
        void onOrderChanged();
    }

    public AppSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }

    public void setListItems(ArrayList<String> listItems) {
        this.listItems = listItems;
    }

    public void setCallback(SortCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        dragPosition = position;
        // Keeps a scrolling parent from taking over the gesture while a row is held.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition != INVALID_POSITION) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // INVALID_POSITION between rows or outside the list leaves the order unchanged. A
                // fast move swaps directly: dragging A in [A, B, C, D] straight onto row 2 gives
                // [C, B, A, D].
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position != dragPosition) {
                    Collections.swap(listItems, dragPosition, position);
                    dragPosition = position;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    if (callback != null) callback.onOrderChanged();
                }
                // Consuming the move stops the ListView from scrolling during the drag.
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                dragPosition = INVALID_POSITION;
            }
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Lets the user reorder saved connections by long-press dragging up or down: each move swaps
 * entries in MainAdapter, animates the row, and marks MainFragment as changed. Swiping is never
 * enabled, and dragging is turned off while the adapter is filtered.
 */
package com.melrobex.postgresqlviewer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class MainTouchHelper extends ItemTouchHelper.SimpleCallback{
    private final MainAdapter adapter;
    MainFragment fragment;
    Context context;

    public MainTouchHelper(MainAdapter adapter0, Context context0, MainFragment fragment0) {
        // Drag directions are up and down; swipe directions are zero.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        adapter = adapter0;
        context = context0;
        fragment = fragment0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder2) {
        int i = viewHolder.getAdapterPosition();
        int j = viewHolder2.getAdapterPosition();
        adapter.swap(i, j);
        // The notification follows the data change so the animation matches the new order.
        adapter.notifyItemMoved(i, j);
        // Flags the fragment that the saved order has changed.
        fragment.dirty = true;
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Dragging is disabled while the list is filtered
        if(!adapter.filtered)return makeMovementFlags(ItemTouchHelper.UP|ItemTouchHelper.DOWN, 0);

        // Zero drag and swipe flags mean a long press starts no drag.
        return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

}

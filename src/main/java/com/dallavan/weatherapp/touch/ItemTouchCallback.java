/*
 * Sets up RecyclerView drag and swipe so that the first adapter position can never be dragged,
 * selected or swiped. For every other row, only the holder's contentLayout is moved, selected and
 * reset through the default UI util, so the rest of the item view stays in place beneath it.
 * Completed swipes go to the OnItemSwipeListener together with the adapter position.
 */
package com.dallavan.weatherapp.touch;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.RelativeLayout;

import com.dallavan.weatherapp.adapter.holder.WeatherViewHolder;
import com.dallavan.weatherapp.utils.Logger;

public class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {
    private OnItemSwipeListener listener;

    public ItemTouchCallback(int dragDirs, int swipeDirs, OnItemSwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        Logger.log("onMove1", viewHolder.getAdapterPosition());
        return viewHolder.getAdapterPosition() != 0;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        Logger.log("actionState1", actionState == ItemTouchHelper.ACTION_STATE_DRAG);
        if (viewHolder != null) {
            Logger.log("actionState2", actionState == ItemTouchHelper.ACTION_STATE_DRAG);
            if (viewHolder.getAdapterPosition() != 0) {
                // the first row never gets selected
                RelativeLayout rlContent = ((WeatherViewHolder) viewHolder).contentLayout;
                getDefaultUIUtil().onSelected(rlContent);
            }
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder.getAdapterPosition() != 0) {
            Logger.log("onChildDrawOver",viewHolder.getAdapterPosition());
            RelativeLayout rlContent = ((WeatherViewHolder) viewHolder).contentLayout;
            getDefaultUIUtil().onDrawOver(c, recyclerView, rlContent, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Resets contentLayout after a gesture ends, undoing what onSelected and onDraw applied to it.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getAdapterPosition() != 0) {
            Logger.log("clearView",viewHolder.getAdapterPosition());
            RelativeLayout rlContent = ((WeatherViewHolder) viewHolder).contentLayout;
            getDefaultUIUtil().clearView(rlContent);
        }
    }

    /**
     * Drawing is not passed to super, so the dX and dY translation lands on contentLayout rather
     * than on the whole item view.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder.getAdapterPosition() != 0) {
            Logger.log("onChildDraw",viewHolder.getAdapterPosition());
            RelativeLayout rlContent = ((WeatherViewHolder) viewHolder).contentLayout;
            getDefaultUIUtil().onDraw(c, recyclerView, rlContent, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * The first row takes no swipe, so the helper never leaves it in a swiped state.
     */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return viewHolder.getAdapterPosition() != 0 ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipes are already turned off for the first row by getSwipeDirs; this check also keeps
        // the listener from receiving it.
        if (viewHolder.getAdapterPosition() != 0)
        {
            Logger.log("onSwiped",viewHolder.getAdapterPosition());
            listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    /**
     * Receives the swiped holder, the direction reported by the helper, and its adapter position
     * at swipe time.
     */
    public interface OnItemSwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}

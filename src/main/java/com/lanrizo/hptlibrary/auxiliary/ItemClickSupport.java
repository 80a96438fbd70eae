/*
 * Gives a RecyclerView item click and long-click callbacks that report the adapter position of the
 * touched item. get keeps one instance per RecyclerView in the view's tag. The constructor
 * registers an attach listener that hands each newly attached child the shared child listeners,
 * which forward to whichever OnItemClickListener or OnItemLongClickListener is set when the touch
 * happens.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setTag(ViewIds.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Reuses the instance kept in the tag, so repeated calls on one RecyclerView return the same
     * object and never register a second attach listener.
     */
    public static ItemClickSupport get(RecyclerView recyclerView) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(ViewIds.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(recyclerView);
        }
        return itemClickSupport;
    }

    /**
     * Children receive their click listener only when they attach, so set this before items are
     * laid out. A child attached while clickListener was null gets no click listener until it
     * attaches again.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
        return this;
    }

    private View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
                // updating or after the item is removed, and that value is passed on unchanged.
                clickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                return longClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
            }
            // Returning false leaves the long press unconsumed, so a normal click can still
            // follow.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {


        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (clickListener != null) {
                view.setOnClickListener(childClickListener);
            }
            if (longClickListener != null) {
                view.setOnLongClickListener(childLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }


    };

    public interface OnItemClickListener {
        public void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        public boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}

/*
 * Base RecyclerView adapter for a single holder type. Subclasses supply a layout id and a holder
 * for each view type, and this class inflates, binds and recycles them. Binding stores the item on
 * the holder with setData and then calls bind; recycling forwards to the holder's onRecycled hook.
 */
package com.velvitra.app.sticker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter
 * Provides additional abilities:
 * 1. Single viewHolder type support.
 */
public abstract class SimpleRecyclerAdapter<V extends SimpleRecyclerAdapter.BaseViewHolder<T>, T> extends RecyclerView.Adapter {
    protected Context context;
    protected List<T> items;

    public SimpleRecyclerAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
    }

    public abstract int getLayoutId(int viewType);

    /**
     * Replaces the list reference without notifying, so callers must call notifyDataSetChanged. A
     * null list is allowed and gives a count of 0.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public abstract V createHolder(View v, int viewType);

    public V inflateHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int layoutId = getLayoutId(viewType);
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the view itself.
        View v = inflater.inflate(layoutId, viewGroup, false);
        return createHolder(v, viewType);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items move.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        // With a null list both calls get null. setData runs first, so getData is current inside
        // bind.
        holder.setData(items == null ? null : items.get(position));
        holder.bind(items == null ? null : items.get(position));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((V) holder);
    }

    public void recycleHolder(V holder) {
        super.onViewRecycled(holder);
        holder.onRecycled();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        private T data;

        protected T getData() {
            return data;
        }
        public void setData(T data) {
            this.data = data;
        }

        public BaseViewHolder(View view) {
            super(view);
        }

        public abstract void bind(T data);

        public void onRecycled() {

        }
    }

}

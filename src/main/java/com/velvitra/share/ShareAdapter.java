/*
 * Shows a list of share items in a RecyclerView, one inflated row per item with its icon and name.
 * Row taps go to the listener that was set, with the row's current position.
 */
package com.velvitra.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.snapfliter.R;

import java.util.List;

/**
 * The share row: each item's icon and name; a tap reports the item's position.
 */
public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {
    private Context context;
    private List<ShareItem> items;
    private OnItemClickListener listener;

    public ShareAdapter(Context context, List<ShareItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, and parent is passed
        // only for its layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.share_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ShareItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.name.setText(item.name);
        // The listener is attached on every bind, so a recycled row replaces the listener it had
        // before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time rather than the bound one, because items can
                // move. It is NO_POSITION while the row is removed or an update is pending.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_share_icon);
            name = itemView.findViewById(R.id.txt_share_name);
        }
    }
}

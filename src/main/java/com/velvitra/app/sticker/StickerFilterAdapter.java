package com.velvitra.app.sticker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.camera.snapfliter.R;
import com.velvitra.utils.DisplayUtils;
import com.velvitra.view.RoundImageView;

/**
 * Adapter showing the filter icons with their tips names.
 */
public class StickerFilterAdapter extends RecyclerView.Adapter<StickerFilterAdapter.FilterViewHolder> {
    private boolean aspectStyle;
    /** Resource to image. */
    private int[] iconResIds;
    /** Tips name. */
    private String[] tipNames;
    /** LayoutInflater to inflate view for recycler view */
    private LayoutInflater inflater;
    /** selected position to highlight. */
    private int selectedPosition = 1;
    /** Context */
    private Context context;
    /** Item click listener for this adapter. */
    private SimpleRecyclerAdapter.OnItemClickListener listener;

    /**
     * Construct method.
     *
     * @param context to use.
     */
    public StickerFilterAdapter(Context context) {
        this.context = context;
        // Icon ids are copied out before recycle() because the TypedArray must not be read after
        // it is returned to the pool; a missing entry becomes id 0.
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.filter_icon);
        int n = typedArray.length();
        int[] resIds = new int[n];
        for (int i = 0; i < n; i++) {
            resIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        this.iconResIds = resIds;
        // The tip names are indexed by the same position as the icons, so this array must be at
        // least as long as the icon array or bindItem throws.
        this.tipNames = context.getResources().getStringArray(R.array.filter_tips_name);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set selected position.
     *
     * @param position
     */
    public void setSelectedPosition(int position) {
        // Only the field changes here; no notify call is made, so the caller must refresh the list
        // for the new highlight to show.
        this.selectedPosition = position;
    }

    /**
     * Set filter text and image style.
     *
     * @param aspectStyle style to set.
     */
    public void setAspectStyle(boolean aspectStyle) {
        this.aspectStyle = aspectStyle;
        // Every item's text colour depends on this flag, so all rows are rebound.
        notifyDataSetChanged();
    }

    /**
     * Inflate item view into ViewHolder and return.
     *
     * @param parent view group to attach.
     * @param viewType view type.
     * @return view holder created.
     */
    public FilterViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.filter_item, parent, false);
        // The listener is handed to the holder when it is created, so a listener set after holders
        // exist does not reach those holders.
        return new FilterViewHolder(v, listener);
    }

    /**
     * Bind item view and given an position then
     * set different string according to the &pos.
     *
     * @param holder ViewHolder.
     * @param position item position.
     */
    public void bindItem(FilterViewHolder holder, int position) {
        // The item count comes from iconResIds, so tipNames must be at least that long.
        holder.bind(iconResIds[position], tipNames[position], position == selectedPosition, aspectStyle);
    }

    /**
     * Set item click listener.
     *
     * @param listener item click listener.
     */
    public void setOnItemClickListener(SimpleRecyclerAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // The item count follows the icon array only, never the tip names.
        return iconResIds == null ? 0 : iconResIds.length;
    }

    /**
     * ViewHolder to hold filter item recycler view.
     */
    static class FilterViewHolder extends RecyclerView.ViewHolder {
        /** Image view to show and controls selected state. */
        private RoundImageView icon;
        /** Text view to show filter tips name. */
        private TextView label;

        /**
         * Construct method
         *
         * @param itemView item view of the filter.
         * @param listener item click listener.
         */
        public FilterViewHolder(View itemView, final SimpleRecyclerAdapter.OnItemClickListener listener) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_list_item);
            label = itemView.findViewById(R.id.txt_filter_name);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the list
                        // is changing, and that value is passed on unchanged.
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }

        /**
         * Give icon and text to this item view.
         *
         * @param iconResId resource id to icon.
         * @param tipName tips name to show.
         * @param selected is selected or not.
         */
        public void bind(int iconResId, String tipName, boolean selected, boolean aspectStyle) {
            icon.setImageResource(iconResId);
            label.setText(tipName);
            icon.setSelected(selected);

            // In aspect style the checked and unchecked colours both come from the aspect pair;
            // otherwise a selected label is white.
            if (aspectStyle) {
                label.setTextColor(selected ? ContextCompat.getColor(label.getContext(), R.color.filter_txt_aspect_1_1_checked) :
                        ContextCompat.getColor(label.getContext(), R.color.filter_txt_aspect_1_1));
            } else {
                label.setTextColor(selected ? ContextCompat.getColor(label.getContext(), R.color.white) :
                        ContextCompat.getColor(label.getContext(), R.color.filter_txt_checked));
            }
        }
    }

    /**
     * Spacing decoration for sticker filter
     *
     */
    public static final class FilterSpacingDecoration extends RecyclerView.ItemDecoration {

        private int normal = DisplayUtils.dpToPx(10.0F);

        private int edge = DisplayUtils.dpToPx(16.0F);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The first item gets the wider edge inset on its left and the normal gap on its
            // right; the last gets the edge inset on its right only, because the gap before it
            // comes from its neighbour's right.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = edge;
                outRect.right = normal;
            } else if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = edge;
            } else {
                outRect.right = normal;
            }
        }
    }
}

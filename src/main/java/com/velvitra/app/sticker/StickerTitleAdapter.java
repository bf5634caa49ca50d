/*
 * Shows a row of sticker category icons, one StickerCategoryEntity per item, with one selected
 * item. setSelectedPosition moves the mark and redraws only the old and new items. bind shows the
 * selected item in full colour and the others in grayscale, and sets each item view's selected
 * state. A type 3 icon is loaded from a theme plugin package's assets, the category named "mine"
 * uses a built-in drawable, and any other uses the entity's icon address. A tap on an icon goes to
 * the listener with the adapter position.
 */
package com.velvitra.app.sticker;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;

import com.camera.snapfliter.R;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.PluginContextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapter to setup sticker category
 *
 */
public class StickerTitleAdapter extends SimpleRecyclerAdapter {
    /**
     * Read by each holder at click time, so a listener set after the holders exist still gets
     * taps.
     */
    private OnItemClickListener listener;
    /**
     * Starts at 0, so the first item shows as selected before any call.
     */
    private int selectedPosition = 0;

    public StickerTitleAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseViewHolder createHolder(View root, int viewType) {
        return createTitleViewHolder(root, viewType);
    }

    public TitleViewHolder createTitleViewHolder(View root, int viewType) {
        return new TitleViewHolder(root);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.sticker_title_item;
    }

    /**
     * Set selected position.
     *
     * @param position to record the selected position.
     */
    public void setSelectedPosition(int position) {
        // The old position is kept so both items rebind; moving from 2 to 5 redraws items 2 and 5,
        // and setting the same position notifies that item twice.
        int originalPos = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(originalPos);
        notifyItemChanged(selectedPosition);
    }

    /**
     * ViewHolder class to used for recycler view.
     */
    class TitleViewHolder extends BaseViewHolder<StickerCategoryEntity> {
        /** Image view to use. */
        private ImageView icon;

        /**
         * Constructs method.
         *
         * @param itemView item view to bind data to it.
         */
        public TitleViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_list_item);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps do nothing.
                    if (listener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION while an item is
                        // being removed, and it is passed on unchanged.
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public void bind(StickerCategoryEntity data) {
            // Compared on every bind, so an item changes look only when it is rebound, which
            // setSelectedPosition triggers for the two items involved.
            if (getAdapterPosition() == selectedPosition) {
                applySaturation(1, icon);
                itemView.setSelected(true);
            } else {
                applySaturation(0, icon);
                itemView.setSelected(false);
            }
            if (data.getT() == 3) {
                //是主题样式的贴图
                Context context = PluginContextUtils.createPluginContext(data.getPkg());
                // When no plugin context is returned, nothing is loaded and the icon keeps
                // whatever image it last showed.
                if (context != null) {
                    AssetManager assetManager = context.getAssets();
                    try {
                        // Here getIc is an asset path inside the plugin package; a missing asset
                        // throws IOException and falls back to default_img.
                        InputStream is = assetManager.open(data.getIc());
                        ImageLoader.with(itemView.getContext()).load(is)
                                .placeholder(R.drawable.default_img)
                                .error(R.drawable.default_img)
                                .into(icon);
                    } catch (IOException e) {
                        icon.setImageResource(R.drawable.default_img);
                    }
                }
            } else if (data.getN().equals("mine")) {
                //我的贴图
                icon.setImageResource(R.drawable.mine);
            } else {
                //非主题样式的贴图
                ImageLoader.with(itemView.getContext()).load(data.getIc())
                        .placeholder(R.drawable.default_img)
                        .error(R.drawable.default_img)
                        .into(icon);
            }
        }
    }

    /**
     * Change image saturation.
     *
     * @param saturation saturation value to {1 -> normal, 0 -> GrayScale}.
     * @param imgView image view to make a change.
     */
    private static void applySaturation(float saturation, ImageView imgView) {
        // Saturation 1 leaves colours unchanged and 0 maps each pixel to gray; the filter is set
        // on every bind so a recycled item never keeps the other state.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturation);
        ColorMatrixColorFilter colorFilter= new ColorMatrixColorFilter(colorMatrix);
        imgView.setColorFilter(colorFilter);
    }
}

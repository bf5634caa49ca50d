/*
 * Fills the sticker store list with ApkEntity rows on top of SimpleRecyclerAdapter, using the same
 * sticker_store_item layout for every view type. setItems lets the base class take the list first.
 * It then replaces items with a copy in which installed packages are moved after the rest, keeping
 * their relative order inside each group. Each row loads its icon with one shared set of request
 * options and shows an open or install badge. A tap on a row opens or installs the package and
 * logs an event whose tags depend on whether the row is hosted in HomeActivity.
 */
package com.velvitra.app.sticker;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.camera.snapfliter.R;
import com.velvitra.analytics.ChannelReporter;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.VelviTraApp;
import com.velvitra.app.activity.HomeActivity;
import com.velvitra.network.entity.ApkEntity;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter to fill sticker store
 *
 */
public class StickerStoreAdapter extends SimpleRecyclerAdapter {
    /**
     * Built once per adapter and passed to every holder, so all rows use center crop and the same
     * gray placeholder and error image.
     */
    private com.bumptech.glide.request.RequestOptions requestOptions;

    public StickerStoreAdapter(Context context) {
        super(context);
        requestOptions = new com.bumptech.glide.request.RequestOptions().centerCrop().error(R.drawable.default_img_gray)
                .placeholder(R.drawable.default_img_gray);
    }

    @Override
    public BaseViewHolder createHolder(View root, int viewType) {
        return createStoreViewHolder(root, viewType);
    }

    public StoreViewHolder createStoreViewHolder(View root, int viewType) {
        return new StoreViewHolder(root, requestOptions);
    }

    @Override
    public int getLayoutId(int viewType) {
        // The view type is ignored; every row inflates one layout.
        return R.layout.sticker_store_item;
    }

    @Override
    public void setItems(List items) {
        // After the base class stores the list, this.items is replaced by a reordered copy; the
        // caller's own list is not reordered.
        super.setItems(items);
        moveInstalledToEnd(items);
    }

    private void moveInstalledToEnd(List<ApkEntity> items) {
        // A null input leaves an empty list rather than null.
        if (items == null) {
            this.items = new ArrayList<>(0);
        } else {
            this.items = new ArrayList<>(items.size());
            this.items.addAll(items);
            //将已经安装在最后
            Iterator<ApkEntity> iterator = this.items.iterator();
            List<ApkEntity> installedList = new ArrayList<>();
            // For [A, B(installed), C, D(installed)] the result is [A, C, B, D]; iterator.remove
            // drops entries during the walk without a ConcurrentModificationException.
            while (iterator.hasNext()) {
                ApkEntity entity = iterator.next();
                // Install state is read once per setItems, so a package installed later keeps its
                // place until the list is set again.
                boolean installed = AppUtils.isInstalled(entity.getPkg());
                if (installed) {
                    installedList.add(entity);
                    iterator.remove();
                }
            }
            this.items.addAll(installedList);
        }
    }

    static class StoreViewHolder extends BaseViewHolder<ApkEntity> {

        com.bumptech.glide.request.RequestOptions options;
        ImageView icon;
        ImageView installBadge;

        public StoreViewHolder(View itemView, com.bumptech.glide.request.RequestOptions options) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_sticker_desc);
            installBadge = itemView.findViewById(R.id.img_install);

            this.options = options;
        }

        @Override
        public void bind(ApkEntity data) {
            // Loads with the application context rather than the row's own context.
            ImageLoader.with(VelviTraApp.getAppContext()).load(data.getIc()).apply(options).into(icon);

            // Checked on every bind, so the badge follows the current install state even when the
            // list order does not.
            if (AppUtils.isInstalled(data.getPkg())) {
                installBadge.setImageResource(R.drawable.selector_store_item_open);
            } else {
                installBadge.setImageResource(R.drawable.ic_install);
            }

            // The entity goes on the view as a tag, and the click handler reads it back from
            // there.
            itemView.setTag(data);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof ApkEntity) {
                        ApkEntity entity = (ApkEntity) tag;
                        // In HomeActivity the click uses the home source, reports a channel click
                        // and logs the homepage event. In any other host it uses the store source,
                        // logs the store event and sends no channel report.
                        if (context != null && context instanceof HomeActivity) {
                            boolean start = AppUtils.openOrInstall(entity.getPkg(), AppUtils.homeSource());
                            ChannelReporter.reportClick("homepage", entity.getPkg());
                            // getLayoutPosition is read at click time, and INSTALL records the
                            // boolean that openOrInstall returned.
                            EventTracker.logEvent("Operation", "Action_Homepage_Store_Sticker",
                                    "SOURCE-HOME|PACKAGE-" + entity.getPkg() + "|ID-" + entity.getN() + "|POSITION-" + getLayoutPosition() + "|INSTALL-" + (start ? "true" : "false"));
                        } else {
                            boolean start = AppUtils.openOrInstall(entity.getPkg(), AppUtils.storeSource());
                            EventTracker.logEvent("Operation", "Action_Sticker_Store_Sticker",
                                    "SOURCE-APPSTORE|PACKAGE-" + entity.getPkg() + "|ID-" + entity.getN()
                                            + "|POSITION-" + getLayoutPosition() + "|INSTALL-" + (start ? "true" : "false"));
                        }

                    }
                }
            });
        }
    }
}

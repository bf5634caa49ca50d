/*
 * Shows one sticker category in a grid where each sticker may still need downloading. A synthetic
 * "none" entry sits at index 0, and the other entries carry a download status that picks between
 * the download icon, a spinning indicator and a plain icon. Clicking a default entry starts a
 * download and clicking a downloaded one selects it. Every click goes to StickerClickDispatcher,
 * so this and other adapters can clear the selection or copy the status. Finished downloads arrive
 * through onStickerDownloaded, and spinner animators sit in a static set so cancelAnimations can
 * stop them.
 */
package com.velvitra.app.sticker;

import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.camera.snapfliter.R;
import com.velvitra.app.VelviTraApp;
import com.velvitra.network.download.StickerDownloader;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.analytics.EventTracker;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.NetworkUtils;
import com.velvitra.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Used by Sticker entity, which has local and web file.
 */
public class StickerGridAdapter extends BaseAdapter implements StickerClickDispatcher.OnStickerClickListener, StickerDownloader.DownloadListener {
    /**
     * Never null after the constructor, and neither is its detail list; getCount and getView rely
     * on both.
     */
    private StickerCategoryEntity category;
    private StickerClickDispatcher clickDispatcher;
    /**
     * Shared by every instance; holds the spinners started by showDownloading until they are
     * hidden or cancelled.
     */
    private static HashSet<ObjectAnimator> runningAnimators =  new HashSet<ObjectAnimator>();
    /**
     * Guards the detail list when it is changed from download callbacks and from click handling.
     */
    private final Object lock = new Object();

    private com.bumptech.glide.request.RequestOptions requestOptions;
    /**
     * Row view of the current selection; onDetailClick compares click targets with it to decide
     * whether to clear the selection.
     */
    private View selectedView;

    StickerGridAdapter(StickerCategoryEntity category, StickerClickDispatcher clickDispatcher) {
        this.category = category;
        StickerDetailEntity none = new StickerDetailEntity();
        none.setNone(true);
        // Center-crops icons and shows the default image while loading and on error.
        requestOptions= new com.bumptech.glide.request.RequestOptions().centerCrop().error(R.drawable.default_img).placeholder(R.drawable.default_img);
        if (this.category == null) {
            this.category = new StickerCategoryEntity();
        }
        if (this.category.getD() == null) {
            this.category.setD(new ArrayList<StickerDetailEntity>(1));
        }
        // Inserted into the category's own list, so that list gains the entry at index 0 and every
        // real sticker shifts one place.
        this.category.getD().add(0, none);
        this.clickDispatcher = clickDispatcher;
        // Registers with both dispatchers; the pager adapter removes it when it drops the grid.
        this.clickDispatcher.addListener(this);
        // The status sync runs before registering with the downloader, so stickers already
        // downloading show a spinner on first draw.
        refreshDownloadStatus();
        StickerDownloader.getInstance().addListener(this);
    }



    public void refreshDownloadStatus() {
        if (category == null || category.getD() == null || category.getD().isEmpty()) {
            return;
        }
        // Runs on the main thread, which reads the entries: matches them against running
        // downloads and refreshes the grid.
        syncDownloadStatus(category.getD().toArray(new StickerDetailEntity[0]));
        notifyDataSetChanged();
    }

    public void markInstalled(StickerDetailEntity found) {
        if (category == null || category.getD() == null || category.getD().isEmpty()) {
            return;
        }
        // Download callbacks arrive on the main thread, which reads the list, so it is changed
        // here and the grid is told at once. A null entity changes nothing.
        boolean changed = false;
        boolean contains = false;
        if (found == null) {
            return;
        }
        synchronized (lock) {
            for (StickerDetailEntity entity : category.getD()) {
                // Matches by name. If "star" finishes downloading while this grid lists it, that
                // entry becomes DOWNLOADED and the search stops at the first match.
                if (found.getN().equals(entity.getN())) {
                    entity.setDownStatus(StickerDetailEntity.DOWNLOADED);
                    contains = true;
                    changed = true;
                    break;
                }
            }
            // Only the category named "mine" takes stickers it didn't list. A clone of the
            // downloaded entity, already marked DOWNLOADED, is appended at the end.
            if (!contains && category.getN().equals("mine")) {
                try {
                    found.setDownStatus(StickerDetailEntity.DOWNLOADED);
                    category.getD().add(found.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                changed = true;
            }
        }
        if (changed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return category.getD().size();
    }

    @Override
    public Object getItem(int position) {
        return category == null || category.getD() == null ? null : category.getD().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final StickerDetailEntity entity = category.getD().get(position);
        StickerViewHolder holder = null;
        // Rows are reused and the holder lives in the view's tag, so each branch below must reset
        // every indicator it could have changed.
        if (convertView != null) {
            holder = (StickerViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.sticker_grid_item, viewGroup, false);
            holder = new StickerViewHolder(convertView);
            convertView.setTag(holder);
        }
        if (entity.isNone()) {
            holder.icon.setImageResource(R.drawable.ic_sticker_close);
            hideDownloading(holder);
            holder.downloadIcon.setVisibility(View.INVISIBLE);
        } else {
            byte downStatus = entity.getDownStatus();
            if (downStatus == StickerDetailEntity.DEFAULT_STATUS) {
                hideDownloading(holder);
                // hideDownloading also hides the download icon, so it is made visible again
                // afterwards.
                holder.downloadIcon.setVisibility(View.VISIBLE);
            } else if (downStatus == StickerDetailEntity.DOWNLOADING) {
                showDownloading(holder);
            } else {
                // Downloaded, or any other status: a plain icon with no indicators.
                hideDownloading(holder);
            }
            ImageLoader.with(viewGroup.getContext()).load(Uri.parse(entity.getIc())).apply(requestOptions).into(holder.icon);
        }
        // A new listener is set on each bind so that it captures this position's entity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entity.isNone()) {
                    clickDispatcher.notifyDetailClicked(view, entity);
                    selectedView = view;
                } else {
                    byte downStatus = entity.getDownStatus();
                    switch (downStatus) {
                        case StickerDetailEntity.DEFAULT_STATUS:
                            if (NetworkUtils.isNetworkAvailable(VelviTraApp.getAppContext())) {
                                Uri uri = Uri.parse(entity.getDl());
                                showDownloading((StickerViewHolder) view.getTag());
                                EventTracker.logEvent("Operation","Action_Sticker_Download",
                                        entity.getN());
                                // Marked DOWNLOADING before the download starts, so a redraw in
                                // between shows the spinner; offline, only a toast appears and the
                                // status stays default.
                                entity.setDownStatus(StickerDetailEntity.DOWNLOADING);
                                StickerDownloader.getInstance().download(uri, entity);
                            } else {
                                ToastUtil.show(R.string.network_error);
                            }
                            break;

                        case StickerDetailEntity.DOWNLOADED:
                            // Only downloaded stickers become selected; a click while downloading
                            // changes nothing here but is still dispatched.
                            clearSelection();
                            entity.setSelected(true);
                            selectedView = view;
                    }
                    // This adapter also listens to the dispatcher. selectedView was just set for a
                    // downloaded sticker, so when its own onDetailClick sees this target it keeps
                    // the selection.
                    clickDispatcher.notifyDetailClicked(view, entity);
                }
            }
        });
        // Set on every bind because a reused view may still carry the previous entry's background.
        updateSelectedBackground(entity, convertView);
        return convertView;
    }

    @Override
    public void onDetailClick(View target, StickerDetailEntity clickedDetail) {
        if (target != selectedView) {
            clearSelection();
            synchronized (lock) {
                if (!clickedDetail.isNone()) {
                    for (StickerDetailEntity detail : category.getD()) {
                        if (!TextUtils.isEmpty(detail.getDl())) {
                            if (detail.getDl().equals(clickedDetail.getDl())) {
                                detail.setDownStatus(clickedDetail.getDownStatus());
                                break;
                            }
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onThemeClick(View target, ThemeStickerEntity clickedEntity) {
        // A theme sticker click anywhere clears this grid's selection.
        clearSelection();
        notifyDataSetChanged();
    }

    private void updateSelectedBackground(StickerDetailEntity entity, final View target) {
        if (entity.isSelected()) {
            target.setBackgroundResource(R.drawable.shape_sticker_selected);
        } else {
            target.setBackground(null);
        }
    }

    private void clearSelection() {
        for (StickerDetailEntity detail : category.getD()) {
            if (detail.isSelected()) {
                detail.setSelected(false);
            }
        }
        selectedView = null;
    }

    /**
     * Works on a snapshot array. For each pending or running download, every real entry still in
     * default status with the same URL is marked DOWNLOADING and handed to the downloader under
     * that task id. Entries already downloading or downloaded are left as they are.
     */
    private static void syncDownloadStatus(StickerDetailEntity[] entities) {
        List<StickerDownloader.DownloadTask> downloadingList = StickerDownloader.getInstance()
                .getTasks(new int[]{DownloadManager.STATUS_PENDING,
                        DownloadManager.STATUS_RUNNING});
        if (!downloadingList.isEmpty()) {
            for (StickerDownloader.DownloadTask item : downloadingList) {
                for (StickerDetailEntity detail : entities) {
                    if (detail.isNone()) {
                        continue;
                    }
                    if (detail.getDownStatus() != StickerDetailEntity.DEFAULT_STATUS) {
                        continue;
                    }
                    if (item.url.equals(detail.getDl())) {
                        detail.setDownStatus(StickerDetailEntity.DOWNLOADING);
                        StickerDownloader.getInstance().updateEntity(item.id, detail);
                    }
                }
            }
        }
    }

    private static void showDownloading(final StickerViewHolder holder) {
        holder.downloadingIcon.setVisibility(View.VISIBLE);
        holder.downloadIcon.setVisibility(View.GONE);
        // The icon is dimmed to 40% while downloading.
        holder.icon.setAlpha(0.4F);
        // The animator is kept in the indicator's tag, so a second call on the same view does not
        // start another. It makes one full turn every 1000 ms and repeats without end.
        if (holder.downloadingIcon.getTag() == null) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(holder.downloadingIcon, "rotation", 0.0f, 360.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(ObjectAnimator.INFINITE);
            animation.start();
            holder.downloadingIcon.setTag(animation);
            runningAnimators.add(animation);
        }
    }

    /**
     * Stops spinners from every instance, since the set is static, then empties it.
     */
    public static void cancelAnimations() {
        if (!runningAnimators.isEmpty()) {
            for (ObjectAnimator animator : runningAnimators) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }
            runningAnimators.clear();
        }
    }

    private static void hideDownloading(StickerViewHolder holder) {
        // The tag is cleared after end(), so if the view shows a download again a spinner is
        // started.
        if (holder.downloadingIcon.getTag() != null && holder.downloadingIcon.getTag() instanceof ObjectAnimator) {
            ObjectAnimator animation = (ObjectAnimator) holder.downloadingIcon.getTag();
            animation.end();
            holder.downloadingIcon.setTag(null);
            if (runningAnimators.contains(animation)) {
                runningAnimators.remove(animation);
            }
        }
        holder.downloadingIcon.setVisibility(View.GONE);
        holder.downloadIcon.setVisibility(View.GONE);
        holder.icon.setAlpha(1.0F);
    }

    @Override
    public void onStickerDownloaded(StickerDetailEntity entity) {
        markInstalled(entity);
    }

    /**
     * Cached in each row view's tag by getView.
     */
    private static class StickerViewHolder {
        ImageView icon;
        ImageView downloadIcon;
        ImageView downloadingIcon;

        public StickerViewHolder(View v) {
            icon = v.findViewById(R.id.img_ic);
            downloadIcon = v.findViewById(R.id.img_download);
            downloadingIcon = v.findViewById(R.id.img_downing);
        }
    }
}

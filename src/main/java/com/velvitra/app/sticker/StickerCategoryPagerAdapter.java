/*
 * Builds one pager page per sticker category and picks the layout from the category's getT value.
 * Type 1 gets a grid backed by StickerGridAdapter for that category. Type 3 gets a grid backed by
 * ThemeStickerAdapter for the category's package. Any other type gets a prompt page whose image
 * opens the theme's details or openOrInstall. Pages are cached by position and reused, and
 * destroyItem only detaches them. release walks the cache, takes each grid adapter off the shared
 * click dispatcher and, where it listens, off the downloader, then clears it; setCategories calls
 * it before swapping the list.
 */
package com.velvitra.app.sticker;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.snapfliter.R;
import com.velvitra.analytics.ChannelReporter;
import com.velvitra.app.activity.StickerDetailsActivity;
import com.velvitra.network.download.StickerDownloader;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.ThemeApkEntity;
import com.velvitra.network.entity.ThemeRepository;
import com.velvitra.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to setup category to pager view pager
 *
 */
public class StickerCategoryPagerAdapter extends PagerAdapter {

    /**
     * The constructor never leaves this null; a null argument becomes an empty list, so getCount
     * returns 0.
     */
    private List<StickerCategoryEntity> categories;
    /**
     * Keyed by position, not by category, so a view stays bound to its index until release clears
     * the cache.
     */
    private SparseArray<View> viewCache;
    private StickerClickDispatcher clickDispatcher;

    public StickerCategoryPagerAdapter(List<StickerCategoryEntity> categories, StickerClickDispatcher dispatcher) {
        this.categories = categories;
        if (this.categories == null) {
            this.categories = new ArrayList<>(0);
        }
        // The size is only an initial capacity; the array grows if more positions get cached.
        this.viewCache = new SparseArray<>(this.categories.size());
        this.clickDispatcher = dispatcher;
    }

    public void setCategories(List<StickerCategoryEntity> categories) {
        // The old pages are dropped, so each position is built again for its new category. A null
        // list here makes getCount throw.
        release();
        this.categories = categories;
    }

    /**
     * Drops the cached pages and takes their grids off the click dispatcher and the downloader.
     */
    public void release() {
        for (int i = 0; i < viewCache.size(); i++) {
            // Pages without a grid_category view, such as the prompt layout's, yield null here and
            // are skipped.
            GridView gridView = viewCache.valueAt(i).findViewById(R.id.grid_category);
            if (gridView != null) {
                // Removing the grid adapter stops the shared dispatcher from calling into pages
                // that are being dropped.
                clickDispatcher.removeListener((StickerClickDispatcher.OnStickerClickListener) gridView.getAdapter());
                if (gridView.getAdapter() instanceof StickerDownloader.DownloadListener) {
                    StickerDownloader.getInstance().removeListener((StickerDownloader.DownloadListener) gridView.getAdapter());
                }
            }
        }
        // After this, the next instantiateItem for any position inflates a fresh view.
        viewCache.clear();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in viewCache, so returning to this position re-adds the
        // same view with its grid adapter.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View categoryView;
        // This is read before the cache check, so a position past the end of the list throws even
        // when a view is cached for it.
        final StickerCategoryEntity categoryEntity = categories.get(position);
        if (viewCache.get(position) != null) {
            categoryView = viewCache.get(position);
        } else {
            // Types 1 and 3 share the sticker_category_item layout and differ only in the grid
            // adapter they set.
            if (categoryEntity.getT() == 1) {
                categoryView = LayoutInflater.from(container.getContext()).inflate(R.layout.sticker_category_item, container, false);
                GridView gridView = categoryView.findViewById(R.id.grid_category);
                gridView.setAdapter(new StickerGridAdapter(this.categories.get(position), clickDispatcher));
            } else if (categoryEntity.getT() == 3) {
                categoryView = LayoutInflater.from(container.getContext()).inflate(R.layout.sticker_category_item, container, false);
                GridView gridView = categoryView.findViewById(R.id.grid_category);
                ThemeStickerAdapter adapter = new ThemeStickerAdapter(clickDispatcher, categoryEntity.getPkg());
                gridView.setAdapter(adapter);
            } else {
                categoryView = LayoutInflater.from(container.getContext()).inflate(R.layout.sticker_category_item2, container, false);
                TextView textView = categoryView.findViewById(R.id.tv_gp_down);
                ImageView imageView = categoryView.findViewById(R.id.img_gp);
                // The category's getN value fills the format placeholder of the gp_download
                // string.
                textView.setText(String.format(container.getContext().getResources().getString(R.string.gp_download), categoryEntity.getN()));
                final String themePkg = categoryEntity.getPkg();
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is reported before the lookup, so it is logged on both
                        // branches.
                        ChannelReporter.reportClick("market", themePkg);
                        ThemeApkEntity apk = ThemeRepository.getInstance().getApk(themePkg);
                        // With no ApkEntity in the repository for this package, the app is opened
                        // or installed with the menu source; otherwise the details screen opens.
                        if (apk == null) {
                            AppUtils.openOrInstall(themePkg, AppUtils.menuSource());
                        } else {
                            StickerDetailsActivity.start(v.getContext(), apk, "StickerMenu");
                        }
                    }
                });
            }
            // Only newly built views are cached; if the category at this position is replaced, the
            // old page is still reused until release runs.
            viewCache.put(position, categoryView);
        }
        // A cached view can still be attached after a POSITION_NONE rebuild, and addView throws
        // for a child that already has a parent, so it is detached first.
        if (categoryView.getParent() != null) {
            ((ViewGroup) categoryView.getParent()).removeView(categoryView);
        }
        container.addView(categoryView);
        return categoryView;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate all pages on notifyDataSetChanged; the cache
        // hands back the same views until setCategories drops them.
        return POSITION_NONE;
    }
}

/*
 * Lists the stickers bundled in one installed theme package, read through a context created for
 * that package. Index 0 holds a "none" entry. A background task lists the package's sticker files
 * and passes the names one at a time to the main thread, which appends them and refreshes the
 * grid. Icons are decoded from the package each time a row is bound. Clicks go to
 * StickerClickDispatcher, and both click callbacks reset the selection flags here.
 */
package com.velvitra.app.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.camera.snapfliter.R;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.utils.Logger;
import com.velvitra.utils.PathUtils;
import com.velvitra.utils.PluginContextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Used by Sticker entity, which only has local file.
 */
public class ThemeStickerAdapter extends BaseAdapter implements StickerClickDispatcher.OnStickerClickListener {
    /**
     * Index 0 is always the "none" entry. Sticker names are added on the main thread as the
     * background task in the constructor finds them.
     */
    private List<ThemeStickerEntity> entities;
    private Context context;
    private String packageName;
    private StickerClickDispatcher clickDispatcher;

    public ThemeStickerAdapter(StickerClickDispatcher clickDispatcher, final String packageName) {
        this.packageName = packageName;
        this.clickDispatcher = clickDispatcher;
        // The background task checks this for null and, if so, filters by name instead of checking
        // assets.
        context = PluginContextUtils.createPluginContext(packageName);
        Logger.logVerbose("CategoryInstalledAdapter", "List Installed Theme Pack Stickers:" + packageName);
        entities = new ArrayList<>(1);
        ThemeStickerEntity none = new ThemeStickerEntity();
        none.setNone(true);
        entities.add(none);
        this.clickDispatcher.addListener(this);
        // The constructor returns before any names are found, so the grid first shows only the
        // none entry.
        new android.os.AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String[] entries = PluginContextUtils.listStickerFiles(context);
                // A null listing is treated as empty, which leaves only the none entry.
                if (entries == null) {
                    entries = new String[0];
                }
                // Runs on a worker thread; each entry is handed to the main thread, which reads
                // entities, and added there.
                for (String entry : entries) {
                    if (context != null) {
                        try {
                            // An entry is kept only if its resolved asset path lists at least one
                            // child; AssetManager.list returns an empty array for plain files. An
                            // IOException skips just that entry.
                            if (context.getAssets().list(PathUtils.resolvePath(entry)).length > 0) {
                                Logger.logVerbose("CategoryInstalledAdapter", "add path:" + entry);
                                publishProgress(entry);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a plugin context, every entry except the main pack icon is added
                        if (entry != null && !entry.equals("ic_main_pack.png")) {
                            publishProgress(entry);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... entry) {
                // publishProgress sends one name per call, so only entry[0] is used.
                addStickerName(entry[0]);
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The final refresh also covers the case where no names were published.
                notifyDataSetChanged();
            }
        }.execute();
    }

    private void addStickerName(String entry) {
        ThemeStickerEntity entity = new ThemeStickerEntity();
        entity.setPkgName(packageName);
        entity.setStickerName(entry);
        entity.setSelected(false);
        entities.add(entity);
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ThemeViewHolder holder = null;
        if (convertView != null) {
            holder = (ThemeViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sticker_grid_item,
                    viewGroup, false);
            holder = new ThemeViewHolder(convertView);
            convertView.setTag(holder);
        }
        final ThemeStickerEntity entity = entities.get(position);
        if (entity.isNone()) {
            holder.icon.setImageResource(R.drawable.ic_sticker_close);
        } else {
            // Decoded on the main thread on every bind; a null bitmap falls back to the default
            // image.
            Bitmap bitmap = PluginContextUtils.loadStickerBitmap(packageName, entity.getStickerName());
            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
            } else {
                holder.icon.setImageResource(R.drawable.default_img);
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickDispatcher != null) {
                    clickDispatcher.notifyThemeClicked(view, entity);
                }
            }
        });

        // Always reset, because the row view may be reused.
        updateSelectedBackground(entity, convertView);

        return convertView;
    }

    private void updateSelectedBackground(ThemeStickerEntity entity, final View target) {
        if (entity.isSelected()) {
            target.setBackgroundResource(R.drawable.shape_sticker_selected);
        } else {
            target.setBackground(null);
        }
    }

    private void clearSelection() {
        for (ThemeStickerEntity detail : entities) {
            detail.setSelected(false);
        }
    }

    @Override
    public void onDetailClick(View v, StickerDetailEntity clickedDetail) {
        // somewhere else has been clicked
        clearSelection();
        notifyDataSetChanged();
    }

    @Override
    public void onThemeClick(View v, ThemeStickerEntity clickedEntity) {
        clearSelection();
        // Only an entry from this adapter's package is marked, so a click in another theme grid
        // just clears this one. A none click selects nothing.
        if (!clickedEntity.isNone() &&
                packageName.equals(clickedEntity.getPkgName())) {
            clickedEntity.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the same row layout as the download grid; the indicators are hidden once here, and
     * nothing in this adapter shows them.
     */
    private static class ThemeViewHolder {
        ImageView icon;
        ImageView downloadIcon;
        ImageView downloadingIcon;

        public ThemeViewHolder(View v) {
            icon = v.findViewById(R.id.img_ic);
            downloadIcon = v.findViewById(R.id.img_download);
            downloadingIcon = v.findViewById(R.id.img_downing);

            // hide the download indicators
            downloadIcon.setVisibility(View.GONE);
            downloadingIcon.setVisibility(View.GONE);
        }
    }
}

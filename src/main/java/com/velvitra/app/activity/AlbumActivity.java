/*
 * Shows the files of the app's album directory in a grid, newest first. Jpg files appear as photos
 * and mp4 files as videos with a duration, and a camera placeholder is shown when there are none.
 * loadMediaItems builds MediaItem entries typed 0 for the placeholder, 1 for video, 2 for photo
 * and 3 for the ad, and ItemAdapter binds each cell by that type. A long press enters edit mode,
 * which the adapter reports through a DataSetObserver so the activity can slide the delete button
 * in. Checkbox taps fill the selection, and a confirmed delete hands a copy of it to DeleteTask,
 * which removes the files in the background. DeleteTask then re-places the ad entry with
 * arrangeAds. The static currentActivity is shared with the static adapter, which uses it to start
 * screens and build its dialog.
 */
package com.velvitra.app.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.request.RequestOptions;
import android.os.AsyncTask;
import com.camera.snapfliter.R;
import com.velvitra.ad.core.AdError;
import com.velvitra.ad.core.AdEventListener;
import com.velvitra.ad.core.AdItem;
import com.velvitra.ad.core.AdManager;
import com.velvitra.app.AppDirs;
import com.velvitra.app.VelviTraApp;
import com.velvitra.data.MediaItem;
import com.velvitra.analytics.EventTracker;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.DisplayUtils;
import com.velvitra.utils.FileUtils;
import com.velvitra.view.ConfirmDialog;
import com.velvitra.watermark.WatermarkTaskDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumActivity extends BaseActivity implements AdEventListener {
    /**
     * Set in onCreate before initViews and cleared in onDestroy. The nested adapter is static, so
     * it reaches the activity only through this field.
     */
    private static Activity currentActivity;
    private GridView gridView;
    @BindView(R.id.img_delete)
    ImageView deleteImg;
    private ItemAdapter adapter;
    /**
     * The ad fetched in initViews. This activity is its listener, and onAdLoaded turns it into a
     * grid entry.
     */
    private AdItem adLoader;
    private DeleteTask deleteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // Must precede initViews, because the ItemAdapter constructor builds its dialog with
        // currentActivity.
        currentActivity = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.reportStat(752005);
    }

    private void initViews() {
        ButterKnife.bind(this);
        adLoader = AdManager.getInstance().getAd(138392);
        adLoader.load();
        adLoader.setAdListener(this);
        // The adapter keeps the same AdItem, so ad cells and the dialog show this ad.
        adapter = new ItemAdapter(adLoader);
        List<MediaItem> items = loadMediaItems();
        adapter.setItems(items);
        gridView = findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        // DeleteTask shares the adapter and replaces its list when a deletion finishes.
        deleteTask = new DeleteTask(adapter);
        adapter.setEditModeListener(new ItemAdapter.EditModeListener() {
            @Override
            public void onEditModeChanged(int editFlags) {
                // The delete button slides up 65 dp in edit mode and back down when leaving it;
                // the listener fires only when the mode flips.
                if ((editFlags & ItemAdapter.FLAG_EDIT_MODE) > 0) {
                    ObjectAnimator.ofFloat(deleteImg, "translationY", 0, DisplayUtils.dpToPx(-65F))
                            .setDuration(300)
                            .start();
                } else {
                    ObjectAnimator.ofFloat(deleteImg, "translationY", DisplayUtils.dpToPx(-65F), 0)
                            .setDuration(300)
                            .start();
                }
            }
        });
    }

    @OnClick({R.id.img_delete, R.id.btn_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_delete:
                final ConfirmDialog dialog = new ConfirmDialog(this, R.string.delete_confirm_title);
                dialog.showDialog();
                dialog.setCancelListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismissDialog();
                    }
                });
                dialog.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The live selection set is copied, because exitEditMode clears it when
                        // the deletion finishes.
                        deleteTask.deleteItems(new ArrayList<MediaItem>(adapter.getSelectedItems()));
                        EventTracker.logEvent("Operation", "Action_Album_Delete");
                        dialog.dismissDialog();
                    }
                });
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /***********************ItemAdapter******************************/
    private static class ItemAdapter extends BaseAdapter {
        /**
         * The single bit of editFlags that marks edit mode.
         */
        public static final int FLAG_EDIT_MODE = 1;
        private int editFlags = 0;
        private int itemSize;
        private List<MediaItem> items;
        /**
         * Items ticked in edit mode, kept in sync by the checkbox listeners and emptied by
         * exitEditMode.
         */
        private Set<MediaItem> selectedItems = new HashSet<MediaItem>();
        private WatermarkTaskDialog watermarkDialog;
        private EditModeListener listener;
        private AdItem adItem;
        private RequestOptions imageOptions;
        /**
         * The values 0, 2 and 4 serve both as ad background styles in bindAdItem and as insert
         * positions in onAdLoaded.
         */
        private List<Integer> adTypes = new ArrayList<Integer>();

        public ItemAdapter(AdItem item) {
            adTypes.add(0);
            adTypes.add(2);
            adTypes.add(4);
            watermarkDialog = new WatermarkTaskDialog(currentActivity, 2, false, item);
            watermarkDialog.setInstallOnly();
            imageOptions = new RequestOptions();
            imageOptions.centerCrop().error(R.drawable.default_img).placeholder(R.drawable.default_img);
            // The width of one of three columns, minus four 3 dp gaps. At a 1080 px screen where 3
            // dp is 9 px, this gives 360 - 36 = 324.
            itemSize = (DisplayUtils.getScreenWidth() / 3) - 4 * DisplayUtils.dpToPx(3F);
            adItem = item;
            // A notifyDataSetChanged() after the edit flags changed reports them to the listener.
            registerDataSetObserver(new DataSetObserver() {
                // Starts at 0 to match the initial editFlags, so the first report comes only when
                // edit mode is entered.
                private int reportedFlags = 0;

                @Override
                public void onChanged() {
                    super.onChanged();
                    if (listener != null && reportedFlags != editFlags) {
                        reportedFlags = editFlags;
                        listener.onEditModeChanged(editFlags);
                    }
                }
            });
        }

        private int randomAdType() {
            // Math.random() is below 1, so the index runs from 0 to size - 1 and picks 0, 2 or 4.
            return adTypes.get((int) (Math.random() * adTypes.size()));
        }

        public List<MediaItem> getItems() {
            return items;
        }

        public void setItems(List<MediaItem> items) {
            this.items = items;
        }

        public Set<MediaItem> getSelectedItems() {
            return selectedItems;
        }

        public void addItem(MediaItem item) {
            items.add(item);
        }

        public void insertItem(int position, MediaItem item) {
            items.add(position, item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public MediaItem getItemAt(int position) {
            // Returns null only for an empty list; a position outside a non-empty list still
            // throws.
            return items.isEmpty() ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void enterEditMode() {
            // Only sets the flag. Callers follow with notifyDataSetChanged so the observer reports
            // the change.
            this.editFlags |= FLAG_EDIT_MODE;
        }

        public void exitEditMode() {
            this.editFlags &= ~FLAG_EDIT_MODE;
            // Leaving edit mode also drops the selection, so re-entering starts with nothing
            // ticked.
            selectedItems.clear();
        }

        public boolean isEditMode() {
            return (editFlags & FLAG_EDIT_MODE) > 0;
        }

        public void setEditModeListener(EditModeListener listener) {
            this.listener = listener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int mediaType;
            // A new cell gets its thumbnail and ad title area sized to itemSize tall. Recycled
            // cells reuse the holder stored as the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(VelviTraApp.getAppContext())
                        .inflate(R.layout.album_item, parent, false);
                holder.thumbnail = convertView.findViewById(R.id.imageview);
                holder.durationText = convertView.findViewById(R.id.txt);
                holder.adMark = convertView.findViewById(R.id.ad_mark);
                holder.adIcon = convertView.findViewById(R.id.ad_icon_imageview);
                holder.adTitleLayout = convertView.findViewById(R.id.ad_title_layout);
                holder.checkBox = convertView.findViewById(R.id.choose_cb);
                convertView.setTag(holder);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, itemSize);
                holder.thumbnail.setLayoutParams(lp);
                holder.adTitleLayout.setLayoutParams(lp);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Types other than 0 to 3 leave the cell as it was last bound.
            mediaType = items.get(position).getType();
            switch (mediaType) {
                case 0:
                    convertView = bindCameraItem(position, convertView, parent, holder);
                    break;
                case 1:
                    convertView = bindVideoItem(position, convertView, parent, holder);
                    break;
                case 2:
                    convertView = bindImageItem(position, convertView, parent, holder);
                    break;
                case 3:
                    convertView = bindAdItem(position, convertView, parent, holder);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        private View bindVideoItem(final int position, View convertView, ViewGroup parent, final ViewHolder holder) {
            holder.adMark.setVisibility(View.GONE);
            holder.adIcon.setVisibility(View.GONE);
            holder.adTitleLayout.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind before setChecked below. Otherwise a recycled
            // checkbox would still update the selection for its previous position.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.add(getItemAt(position));
                    } else {
                        selectedItems.remove(getItemAt(position));
                    }
                }
            });
            if ((editFlags & FLAG_EDIT_MODE) > 0) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(selectedItems.contains(getItemAt(position)));
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // In edit mode this returns false, so the press is not consumed and falls
                    // through to the click handler.
                    if ((editFlags & FLAG_EDIT_MODE) == 0) {
                        enterEditMode();
                        notifyDataSetChanged();
                        // The observer has already fired by now, but the grid rebinds later, so
                        // the long-pressed item is drawn as checked.
                        selectedItems.add(getItemAt(position));
                        EventTracker.logEvent("Operation", "Action_Album_Long_Press");
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Duration is in ms and shown as minutes and seconds, so 75 s reads "01:15".
            long duration = items
                    .get(position)
                    .getDuration() / 1000;
            // Minutes are not wrapped into hours, so 3725 s reads "62:05".
            holder.durationText.setText(String.format("%02d:%02d", duration / 60, duration % 60));
            ImageLoader.with(VelviTraApp.getAppContext())
                    .load(items.get(position).getPath())
                    .apply(imageOptions)
                    .into(holder.thumbnail);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((editFlags & FLAG_EDIT_MODE) == 0) {
                        Intent intent = new Intent(currentActivity,
                                ShareActivity.class);
                        // Photos and videos both go to ShareActivity under this key. Request code
                        // 100 makes onActivityResult reload the list.
                        intent.putExtra("video_play_path", items
                                .get(position)
                                .getPath()
                        );
                        intent.putExtra("ext_from", 1);
                        currentActivity.startActivityForResult(intent, 100);
                        AppUtils.startTransition(currentActivity);
                        EventTracker.logEvent("Operation", "Action_Album_Resource_Click");
                    } else {
                        // Flips the checkbox, whose listener then adds or removes the item from
                        // the selection.
                        holder.checkBox.setChecked(!selectedItems.contains(getItemAt(position)));
                    }
                }
            });
            return convertView;
        }

        private View bindImageItem(final int position, View convertView, ViewGroup parent, final ViewHolder holder) {
            holder.adMark.setVisibility(View.GONE);
            holder.adIcon.setVisibility(View.GONE);
            holder.adTitleLayout.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
            // As with videos, the listener is swapped before setChecked so a recycled cell updates
            // the right item.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.add(getItemAt(position));
                    } else {
                        selectedItems.remove(getItemAt(position));
                    }
                }
            });
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Same long-press rule as for videos: it enters edit mode once and otherwise
                    // falls through to the click.
                    if ((editFlags & FLAG_EDIT_MODE) == 0) {
                        enterEditMode();
                        notifyDataSetChanged();
                        selectedItems.add(getItemAt(position));
                        EventTracker.logEvent("Operation", "Action_Album_Long_Press");
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if ((editFlags & FLAG_EDIT_MODE) > 0) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(selectedItems.contains(getItemAt(position)));
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            ImageLoader.with(VelviTraApp.getAppContext())
                    .load(items.get(position).getPath())
                    .apply(imageOptions)
                    .into(holder.thumbnail);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((editFlags & FLAG_EDIT_MODE) == 0) {
                        Intent intent = new Intent(currentActivity,
                                ShareActivity.class);
                        intent.putExtra("video_play_path", items
                                .get(position)
                                .getPath()
                        );
                        intent.putExtra("ext_from", 1);
                        currentActivity.startActivityForResult(intent, 100);
                        AppUtils.startTransition(currentActivity);
                        EventTracker.logEvent("Operation", "Action_Album_Resource_Click");
                    } else {
                        holder.checkBox.setChecked(!selectedItems.contains(getItemAt(position)));
                    }
                }
            });
            return convertView;
        }

        /**
         * The placeholder cell has no checkbox or duration, so it can't be selected.
         */
        private View bindCameraItem(int position, View convertView, ViewGroup parent, ViewHolder holder) {
            holder.adMark.setVisibility(View.GONE);
            holder.adIcon.setVisibility(View.GONE);
            holder.adTitleLayout.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.durationText.setVisibility(View.INVISIBLE);
            holder.thumbnail.setImageResource(R.drawable.album_empty_icon);
            // A recycled photo or video cell still holds its long-press listener.
            holder.thumbnail.setOnLongClickListener(null);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventTracker.logPageEvent("View_Camera", "LAUNCH_FROM_ALBUM");
                    EventTracker.logEvent("Operation", "View_Camera", "LAUNCH_FROM_ALBUM");
                    Intent intent = new Intent(currentActivity, MainActivity.class);
                    currentActivity.startActivity(intent);
                    AppUtils.startTransition(currentActivity);
                    // Opening the camera also closes the album.
                    currentActivity.finish();
                }
            });
            return convertView;
        }

        private View bindAdItem(int position, View convertView, ViewGroup parent, ViewHolder holder) {
            TextView adTitleText = holder.adTitleLayout.findViewById(R.id.ad_title);
            // The icon is sized and placed as fractions of itemSize with integer division. At 324
            // this gives 212x201 with margins of 64 and 58.
            RelativeLayout.LayoutParams adIconLp = new RelativeLayout.LayoutParams(itemSize * 76 / 116,
                    itemSize * 72 / 116);
            adIconLp.setMargins(itemSize * 23 / 116, itemSize * 21 / 116, 0, 0);
            // The background style is picked only once per recycled view
            if (holder.adIcon.getVisibility() == View.GONE) {
                int adType = randomAdType();
                int res = R.drawable.album_ad_bg;
                // Style 0 keeps album_ad_bg, 2 uses album_ad_bg1 and 4 uses album_ad_bg2. The
                // title colour differs only for style 4.
                switch (adType) {
                    case 4:
                        res = R.drawable.album_ad_bg2;
                        break;
                    case 2:
                        res = R.drawable.album_ad_bg1;
                        break;
                    default:
                        break;
                }
                holder.adTitleLayout.setBackgroundResource(res);
                if (adType == 4) {
                    adTitleText.setBackgroundColor(0xff4aaeff);
                    adIconLp = new RelativeLayout.LayoutParams(itemSize * 76 / 116, itemSize * 72 / 116);
                    adIconLp.setMargins(itemSize * 23 / 116, itemSize * 21 / 116, 0, 0);
                } else {
                    adTitleText.setBackgroundColor(0x48ffffff);
                    adIconLp = new RelativeLayout.LayoutParams(itemSize * 76 / 116, itemSize * 72 / 116);
                    adIconLp.setMargins(itemSize * 23 / 116, itemSize * 21 / 116, 0, 0);
                }

            }
            holder.adIcon.setLayoutParams(adIconLp);
            holder.durationText.setVisibility(View.GONE);
            holder.adIcon.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.adMark.setVisibility(View.VISIBLE);
            holder.adTitleLayout.setVisibility(View.VISIBLE);
            // Title and icon come from the adapter's single AdItem, not from the MediaItem at this
            // position.
            adTitleText.setText(adItem.getTitle());
            ImageLoader.with(VelviTraApp.getAppContext())
                    .load(adItem.getIconUrl())
                    .apply(imageOptions)
                    .into(holder.adIcon);
            // Removes any leftover long-press listener so an ad cell can't start edit mode.
            holder.thumbnail.setOnLongClickListener(null);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventTracker.logEvent("Operation", "Action_Ad_Album_EntryClick");
                    EventTracker.reportStat(753072);
                    // Opens the dialog built in the constructor, which was set to install-only.
                    watermarkDialog.show();
                    EventTracker.logEvent("Operation", "Action_Ad_Album_Show");
                    EventTracker.reportStat(753073, adItem.getAdId());
                }
            });
            return convertView;
        }

        public static interface EditModeListener {
            void onEditModeChanged(int editFlags);
        }
    }

    /**
     * Stored as each cell's tag so recycled views skip the findViewById calls.
     */
    public static class ViewHolder {
        public ImageView thumbnail;
        public TextView durationText;
        public ImageView adMark;
        public ImageView adIcon;
        public CheckBox checkBox;
        public RelativeLayout adTitleLayout;
    }

    /*********************** ItemAdapter end ******************************/

    /***********************DeleteTask******************************/
    private static final class DeleteTask {
        private ItemAdapter adapter;

        public DeleteTask(ItemAdapter adapter) {
            this.adapter = adapter;
        }

        public void deleteItems(final List<MediaItem> items) {
            // Files are deleted and the list, copied here on the UI thread, is rebuilt off it; the
            // result is applied in onPostExecute.
            final List<MediaItem> itemsCopy = adapter.getItems() == null ? null : new ArrayList<MediaItem>(adapter.getItems());
            // Runs doInBackground off the UI thread, then onPostExecute back on it.
            new AsyncTask<Void, Void, List<MediaItem>>() {

                @Override
                protected List<MediaItem> doInBackground(Void... params) {
                    MediaItem selectedItem;
                    ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                    if (itemsCopy != null) {
                        // Works on a second copy, so the snapshot taken on the UI thread is not
                        // changed.
                        list = new ArrayList<MediaItem>(itemsCopy);
                    }
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            selectedItem = items.get(i);
                            FileUtils.deleteFile(selectedItem.getPath());
                            // Removes the entry by equals from the rebuilt list, whether or not
                            // its file deletion succeeded.
                            list.remove(selectedItem);
                        }
                    }
                    return list;
                }

                @Override
                protected void onPostExecute(List<MediaItem> result) {
                    // After deletion the placeholder may be needed and the ad entry, also one that
                    // loaded meanwhile, is moved back into place.
                    for (MediaItem item : adapter.getItems()) {
                        if (item.getType() == 3 && !result.contains(item)) result.add(item);
                    }
                    // Also adds the camera placeholder if only the ad or nothing is left.
                    result = arrangeAds(result);
                    adapter.setItems(result);
                    // Exiting before notifyDataSetChanged makes the observer report the cleared
                    // flag, so the delete button slides back.
                    adapter.exitEditMode();
                    adapter.notifyDataSetChanged();
                }
            }.execute();
        }
    }

    /*********************** DeleteTask end ******************************/
    @Override
    public void onAdClicked(AdItem adItem) {
        EventTracker.logEvent("Operation", "Action_Ad_Album_Click");
        // Reports with the id of adLoader rather than of the adItem argument.
        EventTracker.reportStat(753074, adLoader.getAdId());
    }

    @Override
    public void onAdLoaded(AdItem adItem) {
        // The entry's path is the ad image URL; bindAdItem uses the adapter's AdItem instead.
        MediaItem item = new MediaItem();
        item.setType(3);
        item.setPath(adItem.getImageUrl());
        // The position is 0, 2 or 4. If the list is no longer than that, the entry is appended, so
        // with 3 items a pick of 4 lands at index 3.
        int insertPosition = adapter.randomAdType();
        if (adapter.getCount() <= insertPosition) {
            adapter.addItem(item);
        } else {
            adapter.insertItem(insertPosition, item);
        }
        adapter.notifyDataSetChanged();
        EventTracker.logEvent("Operation", "Action_Ad_Album_EntryShow");
        EventTracker.reportStat(753071);
    }

    @Override
    public void onAdFailed(AdItem adItem, AdError adError) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the static field from pointing at a destroyed activity.
        currentActivity = null;
        if (adLoader != null) {
            adLoader.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode and the screen stays open.
        if (adapter.isEditMode()) {
            adapter.exitEditMode();
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reloaded list holds no ad entry, because loadMediaItems never adds one.
        if (100 == requestCode && resultCode == RESULT_OK) {
            List<MediaItem> items = loadMediaItems();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void finish() {
        // Every finish, including back and the camera placeholder, plays the closing transition.
        super.finish();
        AppUtils.finishTransition(this);
    }

    /**
     * Sorts media items from newest to oldest.
     */
    static class DateComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            MediaItem imageInfo1 = (MediaItem) object1;
            MediaItem imageInfo2 = (MediaItem) object2;
            // The arguments are compared in swapped order, so a later lastModified sorts first.
            return ((Long) imageInfo2.getDate()).compareTo(imageInfo1.getDate());
        }
    }

    private ArrayList<MediaItem> loadMediaItems() {
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        File albumDir = new File(AppDirs.getAlbumDir());
        // A missing directory gives an empty list without the placeholder. A directory with no jpg
        // or mp4 files gets one.
        if (!albumDir.exists() || !albumDir.isDirectory()) {
            return new ArrayList<MediaItem>();
        }
        File[] files = albumDir.listFiles();
        if (files == null) {
            return (ArrayList<MediaItem>) mediaItems;
        }
        MediaMetadataRetriever retriever = null;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()
                    && (files[i].getName().endsWith(".jpg") || files[i].getName().endsWith(".mp4"))) {
                MediaItem vi = new MediaItem();
                String path = files[i].getAbsolutePath();
                vi.setPath(path);
                vi.setDate(files[i].lastModified());
                if (files[i].getName().endsWith(".jpg")) {
                    vi.setType(2);
                } else {
                    vi.setType(1);
                    try {
                        // Each video gets its own retriever, released in the finally block even
                        // when the duration can't be read.
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(path);
                        // METADATA_KEY_DURATION is in milliseconds. If it can't be parsed, the
                        // exception is caught and the item keeps its default duration.
                        vi.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }
                    }

                }
                mediaItems.add(vi);
            }
        }
        if (mediaItems.isEmpty()) {
            MediaItem vi = new MediaItem();
            vi.setType(0);
            // The placeholder is the only entry, so no sort is needed.
            mediaItems.add(vi);
        } else {
            Collections.sort(mediaItems, new DateComparator());
        }
        return (ArrayList<MediaItem>) mediaItems;
    }

    /**
     * Adds the camera placeholder when nothing else is left and moves the ad entry
     * to the end of short lists or to position 4 of longer ones.
     */
    private static List<MediaItem> arrangeAds(List<MediaItem> mediaItems) {
        if (mediaItems == null) {
            mediaItems = new ArrayList<MediaItem>();
        }
        // Example: deleting every photo while the ad is shown leaves [ad]. That becomes [ad,
        // placeholder], and the move below makes it [placeholder, ad].
        if (mediaItems.isEmpty()
                || (mediaItems.size() == 1 && mediaItems.get(0).getType() == 3)) {
            MediaItem vi = new MediaItem();
            vi.setType(0);
            mediaItems.add(vi);
        }
        MediaItem item;
        int index = -1;
        int size = mediaItems.size();
        // Only the first ad entry is found and moved.
        for (int i = 0; i < size; i++) {
            if (mediaItems.get(i).getType() == 3) {
                index = i;
                break;
            }
        }
        // Example: with 8 items and the ad at 0, it is removed and reinserted at index 4, so four
        // media items precede it. With 3 items, it moves to the end.
        if ((size <= 5 && (index != size - 1) && (index != -1))) {
            item = mediaItems.remove(index);
            mediaItems.add(item);
        } else if (size > 5 && index != 4 && index != -1) {
            item = mediaItems.remove(index);
            mediaItems.add(4, item);
        }
        return mediaItems;
    }
}

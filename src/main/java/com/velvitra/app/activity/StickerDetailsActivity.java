/*
 * Shows one sticker theme, passed in the launching Intent as a ThemeApkEntity: its title,
 * description, score, model image, a horizontal strip of sticker icons, and a large preview of the
 * selected icon. start builds the Intent and logs the view. onCreate binds the views, finishes at
 * once if the entity extra is missing, fills the strip through StickerIconAdapter, and preselects
 * the first icon when it is unlocked. Tapping a locked icon shows a toast; tapping an unlocked one
 * selects it and loads its big image. The install button hands the entity's package to
 * AppUtils.openGooglePlay and reports the click. Each icon holder tracks whether its small and big
 * images have loaded and shows a spinner until they have.
 */
package com.velvitra.app.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.camera.snapfliter.R;
import com.velvitra.analytics.ChannelReporter;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.sticker.SimpleRecyclerAdapter;
import com.velvitra.network.entity.ThemeApkEntity;
import com.velvitra.network.entity.ThemeApkEntity.StickerIcon;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.DisplayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StickerDetailsActivity extends BaseActivity {

    @BindView(R.id.list_item)
    RecyclerView iconRv;

    @BindView(R.id.img_model)
    ImageView imgModel;

    @BindView(R.id.img_sticker)
    ImageView imgSticker;

    @BindView(R.id.txt_title)
    TextView titleTv;

    @BindView(R.id.txt_detail)
    TextView detailTv;

    @BindView(R.id.txt_score)
    TextView scoreTv;

    /**
     * Null until onCreate reads the extra, and it stays null when onCreate finishes early.
     */
    private ThemeApkEntity entity;

    private StickerIconAdapter adapter;

    /**
     * Does nothing unless context, entity and source are all non-null. FLAG_ACTIVITY_NEW_TASK lets
     * a non-Activity context start this screen. The entity travels as a Serializable extra under
     * theme.apk, which onCreate reads back.
     */
    public static void start(Context context, ThemeApkEntity entity, String source) {
        if (context != null && entity != null && source != null) {
            Intent intent = new Intent(context, StickerDetailsActivity.class);
            intent.putExtra("theme.apk", entity);
            intent.putExtra("source", source);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Logged after startActivity returns, with the package and source joined into a single
            // parameter.
            EventTracker.logEvent("Operation", "Action_View_Store_Detail",
                    AppUtils.joinParams(new String[]{entity.getPkg(), source}));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_details);
        ButterKnife.bind(this);
        // The adapter is created before the extra check, so it exists even on the early-finish
        // path.
        adapter = new StickerIconAdapter(this);

        // Without the extra there is nothing to show, so the screen closes and the rest of
        // onCreate is skipped.
        Serializable serializable = getIntent().getSerializableExtra("theme.apk");
        if (serializable == null) {
            finish();
            return;
        }

        entity = (ThemeApkEntity) serializable;

        iconRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        iconRv.setAdapter(adapter);
        iconRv.addItemDecoration(new SpacingDecoration());
        // setItems reorders the icon list in place so locked icons come last. For example, locked
        // A, B, locked C, D becomes B, D, A, C in the strip.
        adapter.setItems(entity.getSi());
        // If entity.getSi() returns the list that was just reordered, index 0 is locked only when
        // every icon is locked. This therefore preselects the first unlocked icon whenever one
        // exists and loads its big image into the preview.
        if (entity.getSi() != null && !entity.getSi().isEmpty() && !entity.getSi().get(0).isLock()) {
            adapter.setSelectedPosition(0);
            Glide.with(this).load(entity.getSi().get(0).getBigImg()).into(imgSticker);
        }
        titleTv.setText(entity.getN());
        detailTv.setText(entity.getD());
        // Formats the score with one decimal place in the default locale. For example, 4.56
        // becomes 4.6, or 4,6 where a comma is the decimal separator.
        scoreTv.setText(String.format("%.1f", entity.getS()));

        // When the default-image flag is set, no load is made and imgModel keeps whatever the
        // layout gives it. Otherwise the placeholder covers both loading and failure.
        if (!entity.isDefaultImg()) {
            ImageLoader.with(this).load(entity.getImg())
                    .placeholder(R.drawable.model_placeholder).error(R.drawable.model_placeholder)
                    .into(imgModel);
        }

        adapter.setOnItemClickListener(new StickerIconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int pos) {
                // NO_POSITION comes from a holder that is no longer tied to an adapter position,
                // such as one being removed. Passing it to get(pos) would throw.
                if (pos != RecyclerView.NO_POSITION) {
                    StickerIcon icon = adapter.getItems().get(pos);
                    // For a locked icon, only a toast naming the theme appears; the current
                    // selection and preview stay as they were.
                    if (icon.isLock()) {
                        Toast.makeText(StickerDetailsActivity.this,
                                getString(R.string.enjoy_apk, entity.getN()), Toast.LENGTH_SHORT).show();
                    } else {
                        // Selecting redraws both the new item and the old one, so only one item
                        // shows the checked background.
                        adapter.setSelectedPosition(pos);
                        Glide.with(StickerDetailsActivity.this)
                                .load(icon.getBigImg()).into(imgSticker);
                        EventTracker.logEvent("Operation", "Action_Click_Detail_Item",
                                AppUtils.joinParams(new String[]{entity.getPkg(), String.valueOf(pos)}));
                    }
                }
            }
        });
    }

    @OnClick({R.id.btn_back, R.id.btn_install})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_install:
                AppUtils.openGooglePlay(entity.getPkg(), AppUtils.stickerListSource());
                // The source logged here comes from the same Intent extra that start wrote.
                String source = getIntent().getStringExtra("source");
                EventTracker.logEvent("Operation", "Action_Click_Go_Google",
                        AppUtils.joinParams(new String[]{entity.getPkg(), source}));
                ChannelReporter.reportClick("stickerlist", entity.getPkg());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts an impression on every resume, so coming back to this screen reports again. It is
        // skipped when onCreate found no entity.
        if (entity != null)
            ChannelReporter.reportImpression("stickerlist", entity.getPkg());
    }

    /**
     * Tracks which icon is selected and gives the click listener to each holder it creates. A
     * holder created before setOnItemClickListener would keep a null listener.
     */
    private static final class StickerIconAdapter extends SimpleRecyclerAdapter<StickerIconViewHolder, StickerIcon> {

        /**
         * NO_POSITION means nothing is selected yet, so the first selection has no old item to
         * redraw.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;

        private OnItemClickListener listener;

        public StickerIconAdapter(Context context) {
            super(context);
        }

        @Override
        public void setItems(List<StickerIcon> items) {
            // Reordering happens before super.setItems, so the positions used for selection and
            // clicks follow the reordered list.
            moveLockedToEnd(items);
            super.setItems(items);
        }


        /**
         * 将上锁的图标放到尾部
         */
        private void moveLockedToEnd(List<StickerIcon> items) {
            // A null list is left alone. When any icon is locked, the list must support
            // Iterator.remove and addAll. Locked and unlocked icons each keep their relative
            // order.
            if (items != null) {
                List<StickerIcon> lockedList = new ArrayList<>();
                Iterator<StickerIcon> iterator = items.iterator();
                while (iterator.hasNext()) {
                    StickerIcon icon = iterator.next();
                    if (icon.isLock()) {
                        lockedList.add(icon);
                        iterator.remove();
                    }
                }
                // Locked icons are appended only after the loop ends, so the iterator never walks
                // a list that was changed behind it.
                items.addAll(lockedList);
            }
        }

        private void setSelectedPosition(int position) {
            int oldSelectedPos = selectedPosition;
            selectedPosition = position;
            // Changing from 0 to 2 redraws item 2 as checked, then item 0 as unchecked.
            // Reselecting the same position simply redraws it twice.
            notifyItemChanged(selectedPosition);
            if (oldSelectedPos != RecyclerView.NO_POSITION) {
                notifyItemChanged(oldSelectedPos);
            }
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.sticker_detail_item;
        }

        @Override
        public void bindViewHolder(BaseViewHolder holder, int position) {
            // setData is called before bindIcon starts the loads whose callbacks later call
            // getData().
            holder.setData(items == null ? null : items.get(position));
            ((StickerIconViewHolder) holder).bindIcon(items != null ? items.get(position) : null,
                    position == selectedPosition);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View itemView, int pos);
        }

        @Override
        public StickerIconViewHolder createHolder(View itemView, int viewType) {
            // Passes the listener current at creation time. A later setOnItemClickListener does
            // not reach holders that already exist.
            return new StickerIconViewHolder(itemView, listener);
        }
    }

    private static final class StickerIconViewHolder extends SimpleRecyclerAdapter.BaseViewHolder<StickerIcon> {

        private ImageView iconView;

        private ImageView tipsView;

        private ImageView loadingView;

        private ValueAnimator spinAnimator;

        /**
         * These are two bits of loadedFlags: 2 for the small icon and 1 for the big image, so 3
         * means both have loaded.
         */
        private static final int FLAG_SMALL_ICON_LOADED = 1 << 1;

        private static final int FLAG_BIG_ICON_LOADED = 1 << 0;

        /**
         * Keeps its value across binds of this holder and is reset only in onRecycled.
         */
        private int loadedFlags = 0;

        public StickerIconViewHolder(View itemView, final StickerIconAdapter.OnItemClickListener listener) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_icon);
            tipsView = itemView.findViewById(R.id.img_icon_tips);
            loadingView = itemView.findViewById(R.id.img_loading);
            // Clicks are taken on the icon rather than the whole item. The position is read at
            // click time, so it follows later moves.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });

            // One full turn every 1.5 seconds, repeating until the animation is ended or
            // cancelled.
            spinAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.setDuration(1500L);
        }

        @Override
        public void bind(StickerIcon data) {
            // This path has no selection information, so it always draws the item unchecked.
            bindIcon(data, false);
        }

        public void bindIcon(StickerIcon icon, boolean isSelected) {
            // Loads the small icon into the view and preloads the big image, so that the preview
            // opens without delay. If either load fails, the icon becomes unclickable and the spinner
            // stops.
            ImageLoader.with(itemView.getContext()).load(icon.getImg())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            iconView.setClickable(false);
                            spinAnimator.end();
                            loadingView.setVisibility(View.INVISIBLE);
                            // Returning false lets the image request carry on with its normal
                            // handling after this callback, for example showing an error drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            applyLoadState(FLAG_SMALL_ICON_LOADED);
                            return false;
                        }
                    }).into(iconView);

            ImageLoader.with(itemView.getContext()).load(icon.getBigImg()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                            Target<Drawable> target,
                                            boolean isFirstResource) {
                    // The failure path never sets a flag, so a failed image still counts as not
                    // loaded on the next bind, and the spinner starts again.
                    iconView.setClickable(false);
                    spinAnimator.end();
                    loadingView.setVisibility(View.INVISIBLE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                               Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    applyLoadState(FLAG_BIG_ICON_LOADED);
                    return false;
                }
            }).preload();

            // The spinner shows until both images have loaded or one fails. Flags kept from an
            // earlier bind of this holder may skip it.
            if ((loadedFlags & FLAG_SMALL_ICON_LOADED) == 0
                    || (loadedFlags & FLAG_BIG_ICON_LOADED) == 0) {
                loadingView.setVisibility(View.VISIBLE);
                spinAnimator.start();
            }

            if (isSelected) {
                itemView.setBackgroundResource(R.drawable.store_item_checked);
            } else {
                itemView.setBackgroundResource(R.drawable.store_item_uncheck);
            }

            // Switching to INVISIBLE rather than GONE keeps the tips image's layout space whether
            // the icon is locked or not.
            if (icon.isLock()) {
                tipsView.setVisibility(View.VISIBLE);
            } else {
                tipsView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * ORs in one flag and updates the item. A locked icon needs only its small image, so the
         * spinner stops as soon as bit 2 is set. Any icon with both bits set (3) stops the spinner
         * and becomes clickable. Example for an unlocked icon: the small image arrives (2) and the
         * spinner keeps going; the big image arrives (3) and the spinner stops and the icon
         * becomes clickable.
         */
        void applyLoadState(int stateFlag) {
            loadedFlags |= stateFlag;
            if ((loadedFlags & FLAG_SMALL_ICON_LOADED) > 0 && getData().isLock()) {
                spinAnimator.end();
                loadingView.setVisibility(View.INVISIBLE);
                iconView.setVisibility(View.VISIBLE);
            }
            if ((loadedFlags & FLAG_BIG_ICON_LOADED) > 0
                    && (loadedFlags & FLAG_SMALL_ICON_LOADED) > 0) {
                spinAnimator.end();
                iconView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                iconView.setClickable(true);
            }
        }

        @Override
        public void onRecycled() {
            // Cleared so a reused holder does not count its previous icon's images as loaded.
            loadedFlags = 0;
            // cancel stops the spin wherever it is; the next bindIcon restarts it if either flag
            // is missing.
            if (spinAnimator != null && spinAnimator.isRunning()) {
                spinAnimator.cancel();
            }
        }
    }

    /**
     * Adds a left offset to every item, including the first, and leaves the right side at zero.
     */
    public static final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration() {
            super();
            // Converted from 19 dp to pixels once, when the decoration is created.
            spacing = DisplayUtils.dpToPx(19.0F);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The base call zeroes outRect before the left offset is set.
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = spacing;
        }
    }
}

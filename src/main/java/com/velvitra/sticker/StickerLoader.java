/*
 * Builds the sticker category list for the user from a JSON string, merging in preset hot
 * stickers, stickers already on disk, and one entry per plugin package. loadCategories parses and
 * filters through an AsyncTask on BackgroundExecutor's executor, then hands the result to the
 * listener on the main thread via onPostExecute. The finished list starts with the mine category.
 * Next comes a preset hot category if the JSON had none, then the parsed categories, and finally
 * one type 3 category per plugin package name.
 */
package com.velvitra.sticker;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velvitra.app.AppDirs;
import com.velvitra.app.VelviTraApp;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.BackgroundExecutor;
import com.velvitra.utils.JsonUtils;
import com.velvitra.utils.PluginContextUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 贴纸分类加载工具类.
 */
public class StickerLoader {

    /**
     * May be null, in which case notifyListener drops the result.
     */
    private OnCategoriesLoadedListener listener;

    public StickerLoader(OnCategoriesLoadedListener listener) {
        this.listener = listener;
    }

    public void loadCategories(final String jsonString) {
        AsyncTask task = new AsyncTask<Void, Void, List<StickerCategoryEntity>>() {
            @Override
            protected List<StickerCategoryEntity> doInBackground(Void... params) {
                return buildCategories(params);
            }

            @Override
            protected void onPostExecute(final List<StickerCategoryEntity> categories) {
                notifyListener(categories);
            }

            protected List<StickerCategoryEntity> buildCategories(Void... params) {
                List<StickerCategoryEntity> categories = (List<StickerCategoryEntity>) JsonUtils.fromJson(
                        jsonString,
                        new TypeToken<List<StickerCategoryEntity>>() {
                        }.getType());

                //先解析json数据，再设置公共最新内容
                if (categories == null) {
                    // A null parse result becomes an empty list, so the preset hot and mine
                    // categories are still produced.
                    categories = new ArrayList<>();
                }

                //“我的”分类收集本地已存在的贴纸及热门贴纸
                final StickerCategoryEntity mine = new StickerCategoryEntity();
                // mine receives clones of details found on disk and of the preset hot details, and
                // is deduplicated by download URL before being placed first.
                mine.setT(1);
                mine.setN("mine");
                mine.setD(new ArrayList<StickerDetailEntity>());

                //保留最新热门贴纸内容
                List<StickerDetailEntity> hotEntities =
                        PluginContextUtils.getStickerCategory(VelviTraApp.getInstance().getPackageName()).getD();

                // A null preset list is treated as empty, so the hot merging below always has a
                // list to add from.
                if (hotEntities == null) {
                    hotEntities = new ArrayList<>();
                }
                // The app's version code is compared below against each sticker's version range.
                int verCode = AppUtils.getVersionCode(VelviTraApp.getAppContext());
                boolean hasHot = false;
                Iterator<StickerCategoryEntity> it = categories.iterator();
                while (it.hasNext()) {
                    //如果“独家”分类对应的组件没有安装，则不显示
                    StickerCategoryEntity cate = it.next();
                    if (cate.getT() == 2) {
                        if (TextUtils.isEmpty(cate.getPkg()) || AppUtils.isNotInstalled(cate.getPkg())) {
                            //如果exclusivePackage的值为空，为错误数据，移除
                            //如果是“独家”分类并且对应组件没有安装,则移除
                            it.remove();
                            continue;
                        }
                    }

                    //以下为普通分类
                    if (cate.getD() == null || cate.getD().isEmpty() && !"hot".equals(cate.getN())) {
                        // Because && binds before ||, the test means a null list, or an empty list
                        // not named hot. An empty hot category therefore goes on to receive the
                        // preset stickers. A hot category with a null list is skipped here, leaves
                        // hasHot false, and so gets a preset hot category added beside it.
                        continue;
                    }

                    //根据贴纸版本号，剔除不满足条件的贴纸
                    Iterator<StickerDetailEntity> versionIterator = cate.getD().iterator();
                    while (versionIterator.hasNext()) {
                        StickerDetailEntity detail = versionIterator.next();
                        String ver = detail.getV();
                        // The version range has the form "min,max", and either bound may be left
                        // empty. For example, with verCode 12, ",10" removes the sticker, "15,"
                        // removes it, and "5,20" keeps it; a bare "," sets no bound.
                        if (!TextUtils.isEmpty(ver) && ver.matches("\\d+,\\d*|\\d*,\\d+")) {
                            // Values that fail the pattern, such as "abc" or "5-9", leave the
                            // sticker in place without a check.
                            if (ver.startsWith(",")) {
                                ver = ver.replace(",", "");
                                if (verCode > Integer.parseInt(ver)) {
                                    versionIterator.remove();
                                }
                            } else if (ver.endsWith(",")) {
                                ver = ver.replace(",", "");
                                if (verCode < Integer.parseInt(ver)) {
                                    versionIterator.remove();
                                }
                            } else {
                                // Both bounds are inclusive: with verCode 12, "12,12" keeps the
                                // sticker and "13,20" removes it.
                                String[] vers = ver.split(",");
                                if (verCode < Integer.parseInt(vers[0]) || verCode > Integer.parseInt(vers[1])) {
                                    versionIterator.remove();
                                }
                            }
                        }
                    }

                    //检测当前分类下尚未标记为下载完毕的贴纸在本地是否存在
                    List<StickerDetailEntity> details = cate.getD();
                    if (details != null) {
                        for (StickerDetailEntity detail : details) {
                            if (detail.isNone()) {
                                continue;
                            }
                            // Entries already marked downloaded are passed over, so only details
                            // newly found on disk in this pass are added to mine here.
                            if (detail.getDownStatus() == StickerDetailEntity.DOWNLOADED) {
                                continue;
                            }
                            try {
                                if (!TextUtils.isEmpty(detail.getN())) {
                                    // A sticker counts as present when a file exists at AppDirs'
                                    // path for its name. Any exception skips only that detail.
                                    File file = new File(AppDirs.getFilePath(detail.getN()));
                                    if (file.exists()) {
                                        //贴纸包在本地存在时，标记为已下载并加入“我的”分类
                                        detail.setDownStatus(StickerDetailEntity.DOWNLOADED);
                                        mine.getD().add(detail.clone());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //如果当前分类为热门贴纸，则将客户端自带的热门内容加入到热门分类中
                    if (cate.getN().equals("hot")) {
                        hasHot = true;
                        // The preset entries themselves are appended to hot, while mine receives
                        // clones of them. A failed clone skips just that entry.
                        cate.getD().addAll(hotEntities);
                        for (StickerDetailEntity entity : hotEntities) {
                            try {
                                mine.getD().add(entity.clone());
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                //补充热门分类
                if (!hasHot) {
                    //没有热门分类时，使用客户端预置的热门数据
                    StickerCategoryEntity hot = new StickerCategoryEntity();
                    // Used when no parsed category reached the hot branch. It is inserted at index
                    // 0 now and moves to second place once mine is inserted ahead of it.
                    hot.setN("hot");
                    hot.setT(1);
                    hot.setIc("file:///android_asset/sticker" + File.separator + "ic_main_pack.png");

                    hot.setD(hotEntities);
                    for (StickerDetailEntity entity : hotEntities) {
                        try {
                            mine.getD().add(entity.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                    categories.add(0, hot);
                }

                // 贴纸去重
                removeDuplicateDetails(mine);


                //将“我的”分类置于首位
                categories.add(0, mine);

                // Plugin categories go last, each carrying only an icon, a package name and type
                // 3, with no details.
                List<String> pluginPackageNames = PluginContextUtils.getPluginPackageNames();
                if (pluginPackageNames != null && !pluginPackageNames.isEmpty()) {
                    //为每个组件包名追加一个分类
                    for (String packageName : pluginPackageNames) {
                        StickerCategoryEntity cate = new StickerCategoryEntity();
                        cate.setIc(PluginContextUtils.getPluginIcon());
                        cate.setPkg(packageName);
                        cate.setT(3);
                        categories.add(cate);
                    }
                }
                
                return categories;
            }

            protected void notifyListener(final List<StickerCategoryEntity> categories) {
                if (listener != null) {
                    listener.onCategoriesLoaded(categories);
                }
            }
        };
        // Runs on the shared background executor rather than AsyncTask's default serial one.
        task.executeOnExecutor(BackgroundExecutor.getInstance().getExecutor(), new Void[0]);
    }


    /**
     * 移除重复的Sticker内容.
     * @param category sticker
     */
    private void removeDuplicateDetails(final StickerCategoryEntity category) {
        // Keeps the first detail for each download URL and removes later ones; details with a null
        // URL are all kept. For example, URLs a, b, a, null, null leave a, b, null, null.
        if (category == null || category.getD() == null) {
            return;
        }
        Set<String> urls = new HashSet<String>();
        Iterator<StickerDetailEntity> it = category.getD().iterator();
        while (it.hasNext()) {
            StickerDetailEntity detail = it.next();
            if (detail.getDl() == null) {
                continue;
            }

            if (urls.contains(detail.getDl())) {
                it.remove();
            } else {
                urls.add(detail.getDl());
            }

        }
    }

    /**
     * 贴纸分类加载监听类.
     */
    public interface OnCategoriesLoadedListener {
        /**
         * 加载列表时的回调方法
         * @param categories 贴纸分类列表
         */
        void onCategoriesLoaded(List<StickerCategoryEntity> categories);
    }

}

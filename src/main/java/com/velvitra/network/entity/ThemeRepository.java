/*
 * Process-wide store of theme packages parsed from one JSON document. loadFromJson fills a
 * package-keyed map, a banner list and three ordering lists. getSortedApks walks one ordering
 * list, looks each package up in the map and moves applied themes to the end. Before a load, every
 * query returns empty results; hasApks tells whether anything is in the map.
 */
package com.velvitra.network.entity;

import com.velvitra.utils.AppUtils;
import com.velvitra.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThemeRepository {

    private ThemeRepository() {
    }

    /**
     * Keyed by package name; if two entries share a package, the later one in the JSON wins.
     */
    private Map<String, ThemeApkEntity> apksByPkg = new HashMap<>();
    /**
     * Package names in display order, one list per sort mode; each load appends to these lists and
     * never clears them.
     */
    private List<String> sortLeft = new ArrayList<>();
    private List<String> sortRight = new ArrayList<>();
    private List<String> sortCenter = new ArrayList<>();
    private List<BannerEntity> banners = new ArrayList<>();

    private static final ThemeRepository instance = new ThemeRepository();

    public static ThemeRepository getInstance() {
        return instance;
    }

    public boolean hasApks() {
        return !apksByPkg.isEmpty();
    }

    public void loadFromJson(String json) throws Exception {
        try {
            JsonElement element = new JsonParser().parse(json);
            JsonObject root = element.getAsJsonObject();
            // A missing "top", "list" or "sort" key makes get return null and toString throw,
            // which the catch turns into a plain Exception; anything stored before that point
            // stays stored.
            banners = (List) JsonUtils.fromJson(root.get("top").toString(), new TypeToken<List<BannerEntity>>() {
            }.getType());
            List<ThemeApkEntity> themeApks = (List) JsonUtils.fromJson(root.get("list").toString(), new TypeToken<List<ThemeApkEntity>>() {
            }.getType());
            for (ThemeApkEntity apk : themeApks) {
                apksByPkg.put(apk.getPkg(), apk);
            }

            JsonObject sort = root.getAsJsonObject("sort");
            List<String> left = (List) JsonUtils.fromJson(sort.get("l").toString(), new TypeToken<List<String>>() {
            }.getType());
            sortLeft.addAll(left);

            List<String> right = (List) JsonUtils.fromJson(sort.get("r").toString(), new TypeToken<List<String>>() {
            }.getType());
            sortRight.addAll(right);

            List<String> center = (List) JsonUtils.fromJson(sort.get("c").toString(), new TypeToken<List<String>>() {
            }.getType());
            sortCenter.addAll(center);
        } catch (Exception e) {
            // Only the message survives; the original exception type and stack trace are dropped.
            throw new Exception(e.getMessage());
        }
    }

    public List<BannerEntity> getBanners() {
        return banners;
    }

    public List<ThemeApkEntity> getSortedApks(int sort) {
        List<String> sortList;
        // 0 picks the left list, 1 the right, and 2 or any other value the center list.
        switch (sort) {
            case 0:
                sortList = sortLeft;
                break;
            case 1:
                sortList = sortRight;
                break;
            case 2:
            default:
                sortList = sortCenter;
                break;
        }
        List<ThemeApkEntity> sortedList = new ArrayList<>();
        for (String pkg : sortList) {
            ThemeApkEntity apk = apksByPkg.get(pkg);
            // Names in the ordering that are absent from the map are skipped silently.
            if (apk != null) {
                sortedList.add(apk);
            }
        }
        moveToEnd(sortedList);
        return sortedList;
    }

    /**
     * Stable partition: [a, b, c] with b applied becomes [a, c, b], and several applied themes
     * keep their relative order.
     */
    private void moveToEnd(List<ThemeApkEntity> sortedList) {
        List<ThemeApkEntity> appliedThemes = new ArrayList<>();
        Iterator<ThemeApkEntity> it = sortedList.iterator();
        while (it.hasNext()) {
            ThemeApkEntity theme = it.next();
            if (AppUtils.isThemeApplied(theme.getPkg())) {
                appliedThemes.add(theme);
                it.remove();
            }
        }
        sortedList.addAll(appliedThemes);
    }

    public ThemeApkEntity getApk(String pkg) {
        return apksByPkg.get(pkg);
    }
}

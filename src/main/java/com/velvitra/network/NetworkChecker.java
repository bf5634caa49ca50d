package com.velvitra.network;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvitra.app.VelviTraApp;
import com.velvitra.network.entity.ApkEntity;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.ThemeRepository;
import com.velvitra.utils.FileUtils;
import com.velvitra.utils.PreferenceUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * The content server's API: the sticker categories, the store list, the home top list and the
 * theme catalogue, all under {@link NetworkConfig#BASE_URL}. Callbacks arrive on the main thread.
 */
public class NetworkChecker {

    interface ContentApi {
        @GET("list.json")
        Call<List<StickerCategoryEntity>> getStickerCategories();

        @GET("store.json")
        Call<List<ApkEntity>> getStoreList();

        @GET("top.json")
        Call<List<ApkEntity>> getHomeTopList();

        @GET("theme.json")
        Call<JsonObject> getThemeCatalog();
    }

    /**
     * Told when the theme catalogue has been loaded into {@link ThemeRepository}.
     */
    public interface LoadCallback {
        void onThemesLoaded();
    }

    private static NetworkChecker instance;

    private final ContentApi api;
    private LoadCallback loadCallback;

    private NetworkChecker() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                okhttp3.Response response = chain.proceed(chain.request());
                // An error page counts as a failed fetch, so the cached lists stay in use.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code() + " " + chain.request().url());
                }
                return response;
            }
        }).build();
        api = new Retrofit.Builder()
                .baseUrl(NetworkConfig.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ContentApi.class);
    }

    public static synchronized NetworkChecker getInstance() {
        if (instance == null) {
            instance = new NetworkChecker();
        }
        return instance;
    }

    public Call<List<StickerCategoryEntity>> getStickerCategories() {
        return api.getStickerCategories();
    }

    public Call<List<ApkEntity>> getStoreList() {
        return api.getStoreList();
    }

    public Call<List<ApkEntity>> getHomeTopList() {
        return api.getHomeTopList();
    }

    public void setLoadCallback(LoadCallback callback) {
        this.loadCallback = callback;
    }

    /**
     * A cached list is usable when it is a JSON array with at least one item; empty, "null" or
     * malformed text is not.
     */
    public boolean isValid(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JsonElement element = new JsonParser().parse(json);
            return element.isJsonArray() && element.getAsJsonArray().size() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Fetches the theme catalogue and loads it into {@link ThemeRepository} once: the server's copy,
     * cached for later starts, else the cached copy, else the bundled assets/theme.json.
     */
    public void loadThemeCatalog() {
        api.getThemeCatalog().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                String json = String.valueOf(response.body());
                if (loadThemes(json)) {
                    PreferenceUtils.putString("key_theme_catalog", json);
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                String json = PreferenceUtils.getString("key_theme_catalog", "");
                if (TextUtils.isEmpty(json)) {
                    json = FileUtils.readAssetText(VelviTraApp.getAppContext(), "theme.json");
                }
                loadThemes(json);
            }
        });
    }

    private boolean loadThemes(String json) {
        try {
            ThemeRepository.getInstance().loadFromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (loadCallback != null) {
            loadCallback.onThemesLoaded();
        }
        return true;
    }
}

package com.velvitra.sticker.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.velvitra.app.AppDirs;
import com.velvitra.app.VelviTraApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A sticker package: a folder with config.json beside its images and sound. The folder is either
 * on disk (downloaded and unzipped) or in the assets of this app or of a theme plugin package.
 * The format is described in the README ("Sticker packages").
 */
public class StickerHost {

    public static final String CONFIG_FILE = "config.json";

    private static final String ASSET_URI = "file:///android_asset/";

    /**
     * The layer names of config.json's "layers" object.
     */
    private static final String[] LAYERS = {"background", "fullScreen", "scaledFace", "midFace", "chin",
            "leftEye", "rightEye", "leftCheek", "rightCheek", "leftAnchor", "rightAnchor", "topAnchor",
            "upperFace", "faceCenter", "jaw", "forehead"};

    private final String resourceDir;
    private final AssetManager source;
    private final String cachePrefix;
    private final Map<String, StickerConfig> layers = new HashMap<>();
    private int faceWidth;
    private StickerResource soundResource;
    private StickerResource cameraSticker;

    private StickerHost(String resourceDir, AssetManager source, String cachePrefix) {
        this.resourceDir = resourceDir;
        this.source = source;
        this.cachePrefix = cachePrefix;
    }

    /**
     * Reads the package in dir. With fromAssets, dir is an asset folder of the plugin package
     * packageName, or of this app when that is empty (a package the app doesn't bundle is the one
     * downloaded under the folder's name); otherwise (or when dir is a folder on disk) it is read
     * from disk. Returns null when the package can't be read.
     */
    public static StickerHost load(String packageName, String dir, boolean fromAssets) {
        try {
            String path = dir.startsWith(ASSET_URI) ? dir.substring(ASSET_URI.length()) : dir;
            AssetManager assets = null;
            Context app = VelviTraApp.getAppContext();
            if (fromAssets && TextUtils.isEmpty(packageName) && !new File(path).isDirectory()
                    && !Arrays.asList(app.getAssets().list(path)).contains(CONFIG_FILE)) {
                // Not bundled with the app: the package downloaded under its name.
                path = AppDirs.getFilePath(new File(path).getName());
            }
            if (fromAssets && !new File(path).isDirectory()) {
                Context context = TextUtils.isEmpty(packageName) ? app : app.createPackageContext(packageName, 0);
                assets = context.getAssets();
            }
            StickerHost host = new StickerHost(path, assets, (packageName + "_" + path).replaceAll("[^A-Za-z0-9.]", "_"));
            host.parse(new JSONObject(readText(host.open(CONFIG_FILE))));
            return host;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    void parse(JSONObject json) throws JSONException, IOException {
        faceWidth = json.optInt("faceWidth", 200);
        JSONObject layerJson = json.optJSONObject("layers");
        if (layerJson != null) {
            for (String layer : LAYERS) {
                JSONObject config = layerJson.optJSONObject(layer);
                if (config != null) {
                    layers.put(layer, StickerConfig.fromJson(resourceDir + "/" + layer, config));
                }
            }
        }
        String sound = json.optString("sound", null);
        if (!TextUtils.isEmpty(sound)) {
            soundResource = new StickerResource();
            soundResource.audioPath = toFile(sound);
        }
        JSONObject camera = json.optJSONObject("camera");
        if (camera != null) {
            cameraSticker = new StickerResource();
            cameraSticker.imagePath = toFile(camera.getString("image"));
            JSONArray type = camera.optJSONArray("type");
            if (type != null) {
                cameraSticker.type = new int[type.length()];
                for (int i = 0; i < type.length(); i++) {
                    cameraSticker.type[i] = type.getInt(i);
                }
            }
            cameraSticker.left = camera.optDouble("left", 0);
            cameraSticker.top = camera.optDouble("top", 0);
            cameraSticker.right = camera.optDouble("right", 1);
            cameraSticker.bottom = camera.optDouble("bottom", 1);
        }
    }

    private InputStream open(String name) throws IOException {
        return source != null ? source.open(resourceDir + "/" + name) : new FileInputStream(new File(resourceDir, name));
    }

    /**
     * A path for the players and decoders that only take files: a package in assets has the file
     * copied to the cache folder once.
     */
    private String toFile(String name) throws IOException {
        if (source == null) {
            return new File(resourceDir, name).getPath();
        }
        File file = new File(VelviTraApp.getAppContext().getCacheDir(), "sticker_" + cachePrefix + "_" + name);
        if (!file.exists()) {
            InputStream in = open(name);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
        }
        return file.getPath();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public String getResourceDir() {
        return resourceDir;
    }

    /**
     * The assets the images are read from, or null for a package on disk.
     */
    public AssetManager getSource() {
        return source;
    }

    /**
     * The face width, in camera frame pixels, the images are drawn for; a face of that width
     * shows them at their own size.
     */
    public int getFaceWidth() {
        return faceWidth;
    }

    public StickerResource getSoundResource() {
        return soundResource;
    }

    public StickerResource getCameraSticker() {
        return cameraSticker;
    }

    public StickerConfig getBackgroundConfig() {
        return layers.get("background");
    }

    public StickerConfig getFullScreenConfig() {
        return layers.get("fullScreen");
    }

    public StickerConfig getScaledFaceConfig() {
        return layers.get("scaledFace");
    }

    public StickerConfig getMidFaceConfig() {
        return layers.get("midFace");
    }

    public StickerConfig getChinConfig() {
        return layers.get("chin");
    }

    public StickerConfig getLeftEyeConfig() {
        return layers.get("leftEye");
    }

    public StickerConfig getRightEyeConfig() {
        return layers.get("rightEye");
    }

    public StickerConfig getLeftCheekConfig() {
        return layers.get("leftCheek");
    }

    public StickerConfig getRightCheekConfig() {
        return layers.get("rightCheek");
    }

    public StickerConfig getLeftAnchorConfig() {
        return layers.get("leftAnchor");
    }

    public StickerConfig getRightAnchorConfig() {
        return layers.get("rightAnchor");
    }

    public StickerConfig getTopAnchorConfig() {
        return layers.get("topAnchor");
    }

    public StickerConfig getUpperFaceConfig() {
        return layers.get("upperFace");
    }

    public StickerConfig getFaceCenterConfig() {
        return layers.get("faceCenter");
    }

    public StickerConfig getJawConfig() {
        return layers.get("jaw");
    }

    public StickerConfig getForeheadConfig() {
        return layers.get("forehead");
    }
}

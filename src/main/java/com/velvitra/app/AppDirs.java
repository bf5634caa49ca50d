/*
 * Builds the app's folder paths and creates any missing folders. Storage paths sit under a folder
 * on shared external storage, and video and loose files sit under the cache folder, so callers get
 * paths they can write under.
 */
package com.velvitra.app;

import android.os.Environment;

import com.velvitra.utils.CacheDirUtils;
import com.velvitra.utils.FileUtils;

import java.io.File;

public class AppDirs {
	public static String getStorageDir() {
		String storageDir = Environment.getExternalStorageDirectory().getPath()
				+ "/velvitra/";
		File file = new File(storageDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return storageDir;
	}

	public static String getCacheDir() {
		return CacheDirUtils.getCacheDirectory(VelviTraApp.getAppContext(), true).getAbsolutePath();
	}

	/**
	 * Each millisecond gives a new name, e.g. time 1234 gives <cache>/video/tmp1234.mp4; only the
	 * folder is created, not the file.
	 */
	public static String newVideoFilePath() {
		return getVideoDir() + "/tmp" + System.currentTimeMillis() + ".mp4";
	}

	public static String getVideoDir() {
		String dir = getCacheDir() + "/video";
		FileUtils.createDirectory(dir);
		return dir;
	}

	/**
	 * getStorageDir ends in "/", so this yields ".../velvitra/album"; when external storage is not
	 * mounted the cache folder is returned instead.
	 */
	public static String getAlbumDir() {
		String parentDir;
		if (isExternalStorageMounted()) {
			parentDir = getStorageDir() + "album";
			File file = new File(parentDir);
			if (!file.exists()) {
				file.mkdirs();
			}
		} else {
			parentDir = getCacheDir();
		}
		return parentDir;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static String getFilePath(String filename) {
		return getCacheDir() + File.separator + filename;
	}
}

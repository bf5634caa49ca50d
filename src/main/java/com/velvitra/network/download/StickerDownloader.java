/*
 * Downloads sticker zip packages and unpacks each into the folder named after the entry. download
 * records a task under a new id in a shared map, then starts an OkHttp call; on a response, the
 * zip is extracted into a ".part" folder beside the target, the old folder is emptied and removed,
 * and the ".part" folder is renamed into place. finish stores the result, drops the task from the
 * map, and on the main thread updates the entry and tells listeners. The map is guarded by locking
 * on it, and the listener list tolerates changes while it is being iterated.
 */
package com.velvitra.network.download;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velvitra.app.AppDirs;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.sticker.transform.ZipUtils;
import com.velvitra.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads sticker packages over HTTP and unpacks each into AppDirs.getFilePath(name). Task
 * states are DownloadManager's status constants; listeners are told on the main thread.
 */
public class StickerDownloader {

    /**
     * Created eagerly, so getInstance needs no lock.
     */
    private static final StickerDownloader instance = new StickerDownloader();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * finish iterates this list on the main thread while add or remove may run elsewhere;
     * copy-on-write iteration sees a fixed snapshot.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion order keeps getTasks oldest first; every access locks on this map.
     */
    private final Map<Long, DownloadTask> tasks = new LinkedHashMap<>();
    private long nextId;

    public static StickerDownloader getInstance() {
        return instance;
    }

    public void download(Uri uri, StickerDetailEntity entity) {
        final DownloadTask task;
        synchronized (tasks) {
            // Ids start at 1 and grow under the lock.
            task = new DownloadTask(++nextId, uri.toString(), entity);
            tasks.put(task.id, task);
        }
        task.call = client.newCall(new Request.Builder().url(task.url).build());
        task.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A call cancelled by cancelAll also arrives here and ends as failed.
                finish(task, DownloadManager.STATUS_FAILED);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A task stays pending until the response headers arrive.
                task.status = DownloadManager.STATUS_RUNNING;
                String target = AppDirs.getFilePath(task.entity.getN());
                // Unpacked beside the target first, so a broken download never looks installed.
                File tmp = new File(target + ".part");
                // The body is closed on every path, including the thrown ones.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    tmp.mkdirs();
                    ZipUtils.extractZip(body.byteStream(), tmp.getPath());
                    // A finished download replaces the folder of an earlier one.
                    FileUtils.deleteDirectoryContents(target);
                    // File.delete removes a directory only when it is empty, hence the contents
                    // are deleted first.
                    new File(target).delete();
                    // A failed rename counts as a failed download.
                    if (!tmp.renameTo(new File(target))) {
                        throw new IOException("cannot move " + tmp);
                    }
                    finish(task, DownloadManager.STATUS_SUCCESSFUL);
                } catch (IOException e) {
                    e.printStackTrace();
                    finish(task, DownloadManager.STATUS_FAILED);
                }
            }
        });
    }

    private void finish(final DownloadTask task, final int status) {
        // Once removed, the task no longer appears in getTasks or cancelAll.
        task.status = status;
        synchronized (tasks) {
            tasks.remove(task.id);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // task.entity is read here, so an entry set by updateEntity before this runs
                    // receives the result.
                    task.entity.setDownStatus(StickerDetailEntity.DOWNLOADED);
                    // A sticker pushed with only its link and name shows the package's own icon.
                    if (TextUtils.isEmpty(task.entity.getIc())) {
                        // For the name "cat", the icon becomes the file URI of icon.png inside
                        // getFilePath("cat").
                        task.entity.setIc(Uri.fromFile(new File(AppDirs.getFilePath(task.entity.getN()), "icon.png")).toString());
                    }
                    for (DownloadListener listener : listeners) {
                        listener.onStickerDownloaded(task.entity);
                    }
                } else {
                    // Back to "not downloaded", so another tap tries again.
                    task.entity.setDownStatus(StickerDetailEntity.DEFAULT_STATUS);
                }
            }
        });
    }

    /**
     * The running tasks whose status is one of the given DownloadManager status constants.
     */
    public List<DownloadTask> getTasks(int[] statuses) {
        List<DownloadTask> result = new ArrayList<>();
        synchronized (tasks) {
            for (DownloadTask task : tasks.values()) {
                for (int status : statuses) {
                    if (task.status == status) {
                        result.add(task);
                        // The break lists a task once even if its status appears twice in the
                        // array; an empty array gives an empty list.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Points a running task at another entry, which then receives its completion.
     */
    public void updateEntity(long id, StickerDetailEntity entity) {
        synchronized (tasks) {
            // Unknown or already finished ids are ignored.
            DownloadTask task = tasks.get(id);
            if (task != null) {
                task.entity = entity;
            }
        }
    }

    public void addListener(DownloadListener listener) {
        // Adding the same listener twice leaves one registration.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void cancelAll() {
        List<DownloadTask> running;
        synchronized (tasks) {
            // Cancelled calls end in finish, which removes from the map on another thread, so the
            // loop runs over a copy taken under the lock.
            running = new ArrayList<>(tasks.values());
        }
        for (DownloadTask task : running) {
            task.call.cancel();
        }
    }

    public static class DownloadTask {
        public final long id;
        public final String url;
        volatile int status = DownloadManager.STATUS_PENDING;
        /**
         * Written by updateEntity on the caller's thread and read on the network and main threads.
         */
        volatile StickerDetailEntity entity;
        Call call;

        DownloadTask(long id, String url, StickerDetailEntity entity) {
            this.id = id;
            this.url = url;
            this.entity = entity;
        }
    }

    public interface DownloadListener {
        void onStickerDownloaded(StickerDetailEntity entity);
    }
}

/*
 * Lazily created single manager that owns the in-memory download tasks, one caller listener per
 * task id, and the set of url-plus-file keys that are currently live. Callers must call init
 * first, because every public task operation except setDownPath throws IllegalStateException
 * otherwise. Each task gets one shared internal listener that forwards events to the caller's
 * listener and then updates state. Completion, cancellation and errors drop the cached snapshot
 * and forget the task, which frees its key. Pause and intercept keep the task and store a
 * snapshot, so a later createDownload with the same url and file name can rebuild the task from
 * cache.
 */
package com.garmerex.common.downloader;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.collection.ArraySet;

import com.garmerex.common.common.TLog;
import com.garmerex.common.utils.PathUtils;

import java.util.Map;
import java.util.Set;

/**
 * Description: 提供创建、开始、取消下载功能
 * 执行顺序：
 * 1、init方法:初始化类；
 * 2、createDownload方法: 创建下载任务。同一个地址同一个文件名的任务已存在时返回null,
 * 不会重新创建任务并且覆盖现有的任务；
 * 3、startDownload方法：开始下载；
 * 4、cancelDownload方法：取消下载任务，不管当前下载是什么状态，都会取消并且调用删除任务方法。
 * <p>
 * 删除任务说明：当前会缓存ID和primaryKey，当执行删除任务列表里面的任务数据会被删除，
 * 入参ID的primaryKey被删除，cache数据被清理；
 * <p>
 * 缓存说明，最多缓存25条数据，缓存主要功能是用于下载失败、暂停任务保持状态，用于文件断点续传使用；
 */
public class DownLoadManager {
    private static final String TAG = "DownLoadManager";
    /**
     * Keyed by task id. An id stays here from creation until its completion, cancellation or error
     * callback.
     */
    private Map<String, DownloadTask> tasks;
    private Map<String, DownloadWrapperListener> listeners;
    /**
     * Primary keys of live tasks, used to refuse a second task for the same url and file name.
     */
    private Set<String> primaryKeys;
    /**
     * volatile so that a flag set by init on one thread is seen by checkInit on another.
     */
    private volatile boolean isInit;
    private Cache cache;
    private DownLoadListener downLoadListener;

    private DownLoadManager() {
    }

    public static DownLoadManager getInstance() {
        return DownLoadManagerInstance.INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Later calls are ignored, so the first context passed in is the one that sets up the
        // cache.
        if (!isInit) {
            isInit = true;
            _init(context);
        }
    }

    /**
     * 创建下载任务
     */
    public String createDownload(String url, String fileName, Map<String, String> headers, DownloadWrapperListener downloadWrapperListener) {
        // A timeout of 0 is passed through to the task unchanged.
        return createDownload(url, fileName, headers, 0, downloadWrapperListener);
    }

    /**
     * 创建下载任务
     * 同一个地址同一个文件名的任务已存在时返回null,不会重新创建任务并且覆盖现有的任务
     */
    public String createDownload(String url, String fileName, Map<String, String> headers, int timeout, DownloadWrapperListener downloadWrapperListener) {
        checkInit();

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        String primaryKey = DownloadTask.makePrimaryKey(url, fileName);
        // A url and file name pair that already has a live task gives null instead of a second
        // task. The pair becomes free again once that task finishes, is cancelled or fails.
        if (primaryKeys.contains(primaryKey)) {
            return null;
        }

        DownloadTask task;
        Cache.TaskData cacheData = getCacheData(primaryKey);
        // A stored snapshot for this key is left by an earlier pause or intercept. The task is
        // rebuilt from it with the new timeout. The headers argument is not used on this path
        // because snapshots carry none, and nothing new is written to the cache.
        if (cacheData != null) {
            cacheData.timeout = timeout;
            task = DownloadTask.createBy(cacheData, downLoadListener);
            tasks.put(task.getId(), task);
            listeners.put(task.getId(), downloadWrapperListener);
            primaryKeys.add(primaryKey);

            return task.getId();
        }

        // The new task must be put in tasks before addCacheData, because that method looks the
        // task up by id to build its snapshot.
        task = new DownloadTask(url, fileName, headers, timeout, downLoadListener);
        String id = task.getId();
        tasks.put(id, task);
        listeners.put(id, downloadWrapperListener);
        primaryKeys.add(primaryKey);
        addCacheData(id);

        return id;
    }

    /**
     * 开始下载
     */
    public void startDownLoad(String id) {
        checkInit();
        // Unknown ids are ignored without error, here and in cancel, pause and getTaskTmpFilePath.
        if (tasks.containsKey(id)) {
            DownloadTask task = tasks.get(id);
            if (task != null) {
                task.start();
            }
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownLoad(String id) {
        checkInit();
        if (tasks.containsKey(id)) {
            DownloadTask task = tasks.get(id);
            if (task != null) {
                // The task, its key and its cache entry are cleaned up later, in the internal
                // onCancel callback, not here.
                task.cancel();
            }
        }
    }

    /**
     * 暂停下载
     */
    public void pauseDownLoad(String id) {
        checkInit();
        if (tasks.containsKey(id)) {
            DownloadTask task = tasks.get(id);
            if (task != null) {
                task.pause();
            }
        }
    }

    /**
     * 获取任务的临时文件路径
     */
    public String getTaskTmpFilePath(String id) {
        checkInit();
        if (tasks.containsKey(id)) {
            DownloadTask task = tasks.get(id);
            if (task != null) {
                return task.getTmpFilePath();
            }
        }

        return null;
    }

    /**
     * 设置文件下载路径
     */
    public void setDownPath(Context ctx, String filePath) {
        // Needs no init, unlike the task operations.
        PathUtils.setDownLoadPath(ctx, filePath);
    }

    /**
     * 清除所有的监听
     */
    public void clearAllListener() {
        checkInit();
        // Tasks keep running and their events are no longer forwarded. Finishing events still
        // clear the tasks, keys and cache.
        listeners.clear();
    }

    private void checkInit() {
        if (!isInit) {
            throw new IllegalStateException("please call init before!");
        }
    }

    private Cache.TaskData getCacheData(String primaryKey) {
        return cache.getCacheData(primaryKey);
    }

    /**
     * 移除缓存数据
     */
    private void removeCacheData(String id) {
        // Must run before deleteTask, because the primary key is found through the task that is
        // still live.
        if (tasks.containsKey(id)) {
            DownloadTask task = tasks.get(id);
            if (task != null) {
                cache.removeCacheData(task.getPrimaryKey());
            }
        }
    }

    /**
     * 添加缓存数据
     */
    private void addCacheData(String id) {
        if (tasks.containsKey(id)) {
            DownloadTask task = tasks.get(id);
            if (task != null) {
                Cache.TaskData data = new Cache.TaskData(task);
                cache.addCacheData(task.getPrimaryKey(), data);
            }
        }
    }

    /**
     * 删除Task
     */
    private void deleteTask(String id) {
        // Removes the task and frees its primary key so the same url and file name can be created
        // again. The listener is dropped even when the id is unknown.
        if (tasks.containsKey(id)) {
            DownloadTask task = tasks.get(id);
            tasks.remove(id);
            if (task != null) {
                deletePrimaryKey(task.getPrimaryKey());
            }
        }
        removeListener(id);
    }

    private void deletePrimaryKey(String primaryKey) {
        primaryKeys.remove(primaryKey);
    }

    /**
     * 移除监听
     */
    private void removeListener(String id) {
        listeners.remove(id);
    }

    /**
     * 初始化
     */
    private void _init(Context context) {
        tasks = new ArrayMap<>();
        primaryKeys = new ArraySet<>();
        listeners = new ArrayMap<>();
        cache = new Cache(context);

        // One instance is shared by every task. Each callback forwards to the caller's listener
        // for that id if one is still registered, then updates the manager state.
        downLoadListener = new DownLoadListener() {
            @Override
            public void onStart(String id) {
                if (listeners.containsKey(id)) {
                    DownloadWrapperListener wrapperListener = listeners.get(id);
                    if (wrapperListener != null) {
                        Log.i(TLog.LOG_TAG, "DownLoadManager onStart=> taskId:" + id);
                        wrapperListener.onStart(id);
                    }
                }
            }

            @Override
            public void onCompleted(String id, String filePath) {
                if (listeners.containsKey(id)) {
                    DownloadWrapperListener wrapperListener = listeners.get(id);
                    if (wrapperListener != null) {
                        Log.i(TLog.LOG_TAG, "DownLoadManager onCompleted=> taskId:" + id + " path:" + filePath);
                        wrapperListener.onCompleted(id, filePath);
                    }
                }

                // Cache removal comes first because it needs the task still present in tasks; in
                // the other order the snapshot would be left behind.
                removeCacheData(id);
                deleteTask(id);
            }

            @Override
            public void onProcess(String id, int progress) {
                TLog.log(TAG, "onProcess=>taskId:" + id + " progress:" + progress);
                if (listeners.containsKey(id)) {
                    DownloadWrapperListener wrapperListener = listeners.get(id);
                    if (wrapperListener != null) {
                        wrapperListener.onProcess(id, progress);
                    }
                }
            }

            @Override
            public void onCancel(String id) {
                if (listeners.containsKey(id)) {
                    DownloadWrapperListener wrapperListener = listeners.get(id);
                    if (wrapperListener != null) {
                        Log.i(TLog.LOG_TAG, "DownLoadManager onCancel=> taskId:" + id);
                        wrapperListener.onCancel(id);
                    }
                }
                removeCacheData(id);
                deleteTask(id);
            }

            @Override
            public void onPause(String id) {
                if (listeners.containsKey(id)) {
                    DownloadWrapperListener wrapperListener = listeners.get(id);
                    if (wrapperListener != null) {
                        Log.i(TLog.LOG_TAG, "DownLoadManager onPause=> taskId:" + id);
                        wrapperListener.onPause(id);
                    }
                }
                // Keeps the task and its key live. Because Cache.addCacheData keeps existing keys,
                // this writes a snapshot only when none is stored yet.
                addCacheData(id);
            }

            @Override
            public void onIntercept(String id, int code, String errorMsg) {
                if (listeners.containsKey(id)) {
                    DownloadWrapperListener wrapperListener = listeners.get(id);
                    if (wrapperListener != null) {
                        Log.i(TLog.LOG_TAG, "DownLoadManager onIntercept=> taskId:" + id + " code:" + code + " errorMsg:" + errorMsg);
                        // Intercepts reach the caller as onError, but unlike a real error the task
                        // stays live and its snapshot is kept.
                        wrapperListener.onError(id, code, errorMsg);
                    }
                }
                addCacheData(id);
            }

            @Override
            public void onError(String id, int code, String errorMsg) {
                if (listeners.containsKey(id)) {
                    DownloadWrapperListener wrapperListener = listeners.get(id);
                    if (wrapperListener != null) {
                        Log.i(TLog.LOG_TAG, "DownLoadManager onError=> taskId:" + id + " code:" + code + " errorMsg:" + errorMsg);
                        wrapperListener.onError(id, code, errorMsg);
                    }
                }
                removeCacheData(id);
                deleteTask(id);
            }
        };

    }

    /**
     * Holder class: INSTANCE is created when the holder is first used, on the first getInstance
     * call.
     */
    private static class DownLoadManagerInstance {
        static DownLoadManager INSTANCE = new DownLoadManager();
    }
}

/*
 * Persists download task snapshots in a private SharedPreferences file as one JSON map from
 * primary key to TaskData, and the whole map is read and rewritten on each call. Gson writes map
 * entries in iteration order and reads them back into a LinkedHashMap, so insertion order survives
 * the round trip. That order lets the oldest entry be dropped once there are more than MAX_CACHE
 * entries. Any kind of read failure comes back as null rather than an exception.
 */
package com.garmerex.common.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garmerex.common.common.TLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * @Description: 任务数据缓存
 */
class Cache {

    private static final String SP_FILE_NAME = "downTask$$sp";
    private static final String SP_KEY = "TaskDataMap";
    private static final String TAG = "DownLoadManager.Cache";
    /**
     * Upper bound on stored entries: adding the 26th distinct key drops the earliest inserted one.
     */
    private static final int MAX_CACHE = 25;

    private SharedPreferences sp;
    private Gson gson;
    private Type type;

    Cache(Context context) {
        initSp(context);
    }

    private void initSp(Context context) {
        gson = new Gson();
        // The TypeToken keeps the full generic map type, so Gson rebuilds TaskData values instead
        // of generic maps.
        type = new TypeToken<LinkedHashMap<String, TaskData>>() {
        }.getType();

        sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    TaskData getCacheData(String primaryKey) {
        LinkedHashMap<String, TaskData> result = getObject(SP_KEY, type);
        if (result != null && result.containsKey(primaryKey)) {
            return result.get(primaryKey);
        }

        return null;
    }

    void removeCacheData(String primaryKey) {
        LinkedHashMap<String, TaskData> result = getObject(SP_KEY, type);
        if (result != null && result.containsKey(primaryKey)) {
            result.remove(primaryKey);
            saveObject(SP_KEY, result);
        }
    }

    /**
     * An entry that already exists for the key is kept unchanged, so calling again with newer task
     * data does not update the stored snapshot. When nothing is stored yet, a fresh one-entry map
     * is written.
     */
    void addCacheData(String primaryKey, TaskData taskData) {
        LinkedHashMap<String, TaskData> result = getObject(SP_KEY, type);
        if (result == null) {
            result = new LinkedHashMap<>();
            result.put(primaryKey, taskData);
            saveObject(SP_KEY, result);
            return;
        }

        if (!result.containsKey(primaryKey)) {
            result.put(primaryKey, taskData);
            if (result.size() > MAX_CACHE) {
                Set<String> keys = result.keySet();
                if (TLog.DEBUG) {
                    Iterator<String> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        TLog.log(TAG, "key:" + iterator.next());
                    }
                }
                // The first key in iteration order is the earliest inserted one still present.
                // keys is a live view of the map, so removing it brings the size back down to
                // MAX_CACHE.
                String deleteKey = keys.iterator().next();
                result.remove(deleteKey);
            }
            saveObject(SP_KEY, result);
        }
    }

    /**
     * An empty key, missing or empty stored text, and any parsing exception all give null, which
     * callers treat as an empty cache.
     */
    private <T> T getObject(String key, Type type) {
        if (!TextUtils.isEmpty(key)) {
            try {
                String json = sp.getString(key, null);
                if (TextUtils.isEmpty(json)) {
                    return null;
                }
                return gson.fromJson(json, type);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private <T> void saveObject(String key, T object) {
        if (object != null) {
            try {
                String json = gson.toJson(object);
                sp.edit().putString(key, json).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A null object is stored as an empty string, which getObject reads back as null.
            sp.edit().putString(key, "").apply();
        }
    }

    /**
     * Serializable snapshot of the task fields needed to rebuild a task later. Request headers are
     * not part of it.
     */
    protected static class TaskData implements Serializable {
        public String id;
        public String fileName;
        public String tmpFilePath;
        public String url;
        public int status;
        public int timeout;

        public TaskData(DownloadTask task) {
            this.id = task.getId();
            this.fileName = task.getFileName();
            this.tmpFilePath = task.getTmpFilePath();
            this.url = task.getUrl();
            this.timeout = task.getTimeout();
            this.status = task.getStatus();
        }
    }
}

/*
 * Static file helpers: deleting paths given as a JSON array, summing file or directory sizes
 * recursively, copying in the background with callbacks, and reading a video's duration. Copying
 * runs on an RxJava io thread and reports back on the Android main thread through
 * OnCopyFileListener. The other methods are synchronous, print caught exceptions and return
 * quietly.
 */
package com.garmerex.common.facade;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.garmerex.common.common.ObserverAdapter;
import com.garmerex.common.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FileManager {
    /**
     * Expects a JSON array string of paths, such as ["/a.txt","/b"]. Every path is collected
     * before any deletion starts, so text that is not a JSON array deletes nothing. An exception
     * from FileUtils.delFile skips the remaining paths.
     */
    public static void deleteFiles(String filesArrayStr){
        try {
            List<String> paths = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(filesArrayStr);
            for (int i = 0; i<jsonArray.length(); i++){
                String path = jsonArray.getString(i);
                paths.add(path);
            }
            if (paths.isEmpty() == false){
                for (String item: paths) {
                    FileUtils.delFile(new File(item));
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * 计算单个文件或者单个目录的大小，单位byte
     *
     * @param path 文件或者目录的路径
     * @return 返回文件或者目录的大小
     */
    public static long getFileSize(String path) {
        long size = 0;
        // A null, empty or nonexistent path yields 0.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    // listFiles gives null for a directory that cannot be read; it counts as empty.
                    File[] files = file.listFiles();
                    for (File item : files != null ? files : new File[0]) {
                        // Recurses through subdirectories, so only regular file lengths are summed
                        // and directories add nothing themselves.
                        size += getFileSize(item.getAbsolutePath());
                    }
                } else {
                    size += file.length();
                }
            } else {
                size = 0;
            }
        }
        return size;
    }

    public static void copyFile(String oldPath, String newPath, OnCopyFileListener listener){
        // The copy runs inside map on an io thread, so the caller returns at once; observeOn moves
        // the result to the main thread before the listener is called.
        Observable observable = Observable.just(true).subscribeOn(Schedulers.io()).map(new Function<Boolean, Object>() {
            @Override
            public Object apply(Boolean aBoolean) throws Exception {
                FileUtils.copyFileOrFolder(oldPath,newPath);
                // RxJava rejects null values from map, so emit a non-null result
                return aBoolean;
            }
        }).observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new ObserverAdapter<Object>(){
            @Override
            public void onNext(Object value) {
                super.onNext(value);
                // The listener may be null; the copy still runs.
                if (listener != null){
                    listener.onComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                // An exception from copyFileOrFolder ends the stream here instead of onNext, so
                // the listener gets onError rather than onComplete.
                super.onError(e);
                if (listener !=null){
                    listener.onError();
                }
            }
        });
    }

    public interface OnCopyFileListener{
        public void onComplete();
        public void onError();
    }

    public static long getVideoDuration(String path) {
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // The value is the retriever's duration in milliseconds. A missing value makes
                // Long.valueOf throw; that, like an unreadable source, is caught, and the method
                // returns 0.
                return Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs after success and failure alike, so the retriever's resources are
                    // always freed.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public static String getAppDirPath(Context context) {
        return FileUtils.getAppRootDirPath(context);
    }
}

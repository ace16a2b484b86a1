/*
 * Downloads one URL to a local file, splitting it into byte ranges fetched in parallel when the
 * server honours Range requests. startDownLoad probes the size on an IO thread and picks a thread
 * count. download then builds one DownLoadTask per range and subscribes one Observable per task;
 * each writes its range to a temporary file on the JobExecutor pool and reports byte counts to
 * observers on the Android main thread. Those observers sum progress, turn the first error or
 * cancel into one listener call, and when the last task completes merge the temporary files in
 * range order into the path from getSavePath.
 */
package com.garmerex.pdf.utils;

import android.content.Context;
import android.text.TextUtils;

import com.garmerex.common.common.ObserverAdapter;
import com.garmerex.common.common.TLog;
import com.garmerex.common.executor.JobExecutor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 文件下载工具类
 */
public abstract class FileDownLoader {
    /**
     * Tag for TLog output from the range requests and task planning.
     */
    private static final String TAG = "FileDownLoader";
    //下载默认线程数
    private int threadCount = 3;
    private Context context;
    //下载地址
    private String url;
    //下载回调接口
    private OnDownLoadListener listener;
    //文件大小
    private int contentLength;
    //是否支持分块下载
    private boolean isSupportBlock;
    //每个线程的下载任务
    private List<DownLoadTask> downLoadTasks = new ArrayList();
    //输出文件路径
    private String outFilePath;
    //下载的总进度
    private int total = 0;
    //完成下载的线程数
    private int completeCount = 0;
    //是否取消了下载
    private volatile boolean isCancel;
    //是否产生了异常
    private boolean isError;

    /**
     * Size thresholds used in startDownLoad: below 1 MB two tasks, above 10 MB four, otherwise
     * three.
     */
    private static final int MB = 1024 * 1024;

    /**
     * Only stores the arguments; nothing is fetched until startDownLoad is called.
     */
    public FileDownLoader(Context context, String url, OnDownLoadListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    /**
     * 开启下载
     */
    public void startDownLoad() {
        // Checks run in order: an empty URL or an empty save path ends with one onError on the
        // caller's thread and no network access.
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        outFilePath = getSavePath(context);
        if (TextUtils.isEmpty(outFilePath)) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // The probe result arrives on the main thread, and isSupportBlock is set by the probe
        // itself, so it is read only inside this callback.
        getContentLength(url, new ObserverAdapter<Integer>() {
            @Override
            public void onNext(Integer length) {
                super.onNext(length);
                contentLength = length;
                // -1 covers a failed request, a reply other than 200 or 206, an unparsable
                // Content-Range, and a 200 reply whose length is unknown.
                if (contentLength == -1) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                //根据文件的大小计算启动的线程数
                if (isSupportBlock) {
                    // Example: a 5 MB file with range support gets three tasks, while a server
                    // that answers the probe with 200 always gets one task whatever the size.
                    if (contentLength < MB) {
                        threadCount = 2;
                    } else if (contentLength > MB * 10) {
                        threadCount = 4;
                    } else {
                        threadCount = 3;
                    }
                } else {
                    //不支持分块下载的情况下用一个线程
                    threadCount = 1;
                }
                download();
            }
        });
    }

    /**
     * 获取保存路径, 保存的路径必须是能获取到写权限的
     *
     * @return
     */
    public abstract String getSavePath(Context context);

    /**
     * 取消下载
     */
    public void cancelDownLoad() {
        // Only raises the volatile flag; each running task notices it after writing its next chunk
        // and fails with CancelException, which the observer reports as onCancel.
        isCancel = true;
    }

    /**
     * 开始下载
     */
    private void download() {
        //分块下载,创建每个子线程的下载任务
        downLoadTasks = createTasks(threadCount, contentLength, outFilePath);
        // Each task gets its own Observer instance, but all of them update the same outer fields
        // total, completeCount and isError.
        for (DownLoadTask task : downLoadTasks) {
            createDownObservable(url, task).subscribe(createObserver());
        }
    }

    /**
     * 下载进度观察者
     *
     * @return
     */
    private Observer<Integer> createObserver() {
        return new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Integer bytesRead) {
                //更新下载的进度
                total += bytesRead;
                if (listener != null) {
                    // Percent of the whole file across all tasks, e.g. 512 bytes summed out of
                    // 2048 gives 25.
                    listener.onLoading(Math.round(total / (float) contentLength * 100));
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only the first failure reaches the listener; later errors, including the
                // CancelException each sibling task raises once isCancel is set below, are
                // swallowed here.
                if (!isError) {
                    isError = true;
                    if (e instanceof CancelException) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    } else {
                        //取消其他下载
                        isCancel = true;
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                // With threadCount 3, the first two completions only raise completeCount to 1 and
                // 2, and the third finds it equal to 2 and merges; all callbacks run on the main
                // thread, so the count needs no lock.
                if (completeCount < (threadCount - 1)) {
                    completeCount++;
                    return;
                }
                //最后完成
                boolean isSuccess = mergeFiles(downLoadTasks, outFilePath);
                // The merge just above ran on the main thread; a missing temporary file or an I/O
                // error during it ends in onError.
                if (listener != null) {
                    if (isSuccess) {
                        listener.onComplete(outFilePath);
                    } else {
                        listener.onError();
                    }
                }
            }

        };
    }

    /**
     * 生成每个线程下载的被观察者
     *
     * @param url
     * @param task
     * @return
     */
    private Observable<Integer> createDownObservable(final String url, final DownLoadTask task) {
        // Nothing connects until download subscribes; the blocking I/O then runs on the
        // JobExecutor pool and every callback is delivered on the main thread.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                HttpURLConnection conn = null;
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setReadTimeout(10000);
                    // Range bounds are inclusive, so a task from 3 to 5 asks for exactly three
                    // bytes.
                    conn.setRequestProperty("Range", "bytes=" + task.start + "-" + task.end);
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    TLog.log(TAG, "thunk length:" + conn.getContentLength());
                    // 206 is the partial reply to the range, and 200 is also accepted; any other
                    // code throws, and the exception reaches the observer's onError.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        bis = new BufferedInputStream(conn.getInputStream());
                        bos = new BufferedOutputStream(new FileOutputStream(new File(task.tmpPath)));
                    } else {
                        throw new Exception();
                    }
                    byte buffer[] = new byte[1024];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                        // The check sits between writing and emitting, so a chunk read after
                        // cancellation is never counted in progress.
                        if (isCancel) {
                            throw new CancelException();
                        }
                        // Emits the size of this chunk, at most 1024, not a running total; the
                        // observer does the summing.
                        emitter.onNext(len);
                    }
                    bos.flush();
                    emitter.onComplete();
                } catch (InterruptedIOException interruptedIOException) {
                    interruptedIOException.printStackTrace();
                    TLog.log(TAG, "InterruptedIOException");
                    // A read timeout fails the task like any other error, so the observer hears
                    // of it.
                    throw interruptedIOException;
                } finally {
                    // Runs on success and failure alike, closing the connection and both streams
                    // each in its own try so one failing close does not skip the others.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }).subscribeOn(Schedulers.from(JobExecutor.getInstance()))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取下载文件的大小
     *
     * @param url
     * @param observerAdapter
     */
    private void getContentLength(String url, ObserverAdapter<Integer> observerAdapter) {
        // Asks for bytes 0-100: a 206 reply proves range support and carries the full size in
        // Content-Range, while a 200 reply means the whole body comes back, so the header length
        // is used and isSupportBlock is not set.
        Observable.just(url).subscribeOn(Schedulers.io())
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(String fileUrl) throws Exception {
                        HttpURLConnection conn = null;
                        try {
                            conn = (HttpURLConnection) new URL(fileUrl).openConnection();
                            conn.setRequestProperty("Range", "bytes=" + 0 + "-" + 100);
                            final int responseCode = conn.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                                    int contentLength = getRealContentLength(conn);
                                    if (contentLength != -1) {
                                        isSupportBlock = true;
                                        return contentLength;
                                    } else {
                                        return -1;
                                    }
                                } else {
                                    return conn.getContentLength();
                                }
                            } else {
                                throw new Exception();
                            }
                        } catch (Exception ex) {
                            // Any failure, including the exception thrown for other status codes,
                            // falls through to return -1, so the subscriber learns of it through
                            // the value rather than onError.
                            ex.printStackTrace();
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        return -1;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(observerAdapter);
    }

    /**
     * Example: "bytes 0-100/5000" yields 5000; a total written as "*" fails to parse and gives -1.
     */
    private int getRealContentLength(HttpURLConnection conn) {
        String contentRange = conn.getHeaderField("Content-Range");
        if (TextUtils.isEmpty(contentRange)) {
            return -1;
        }
        //"Content-Range: bytes x-y/z"的形式，取"/"之后的z作为文件总大小，解析失败返回-1
        try {
            return Integer.valueOf(contentRange.substring(contentRange.lastIndexOf("/") + 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 创建每个子线程的下载任务
     *
     * @param threadCount
     * @param contentLength
     * @param outFilePath
     */
    private static List<DownLoadTask> createTasks(final int threadCount, final int contentLength, final String outFilePath) {
        List<DownLoadTask> tasks = new ArrayList();
        // Example with contentLength 10 and threadCount 3: blockSize 3 gives ranges 0-2, 3-5 and
        // 6-9, written to outFilePath-tmp0, -tmp1 and -tmp2.
        int blockSize = contentLength / threadCount;  // 计算每个线程理论上下载的数量
        // 为每个线程配置并分配任务
        int end = -1;
        for (int threadId = 0; threadId < threadCount; threadId++) {
            int start = end + 1;
            end += blockSize;
            // Integer division can leave bytes over; forcing the last end to contentLength-1
            // covers them, and with one task it makes the range the whole file.
            if (threadId == (threadCount - 1)) {
                // 确保下载的文件大小正确性
                end = contentLength - 1;
            }
            // 存放分块下载文件的路径
            String filePath = outFilePath + "-tmp" + threadId;

            DownLoadTask task = new DownLoadTask();
            task.start = start;
            task.end = end;
            task.tmpPath = filePath;
            TLog.log(TAG, "DownLoadTask==contentLength:" + contentLength + " start:" + task.start + " end:" + task.end + " tmpPath:" + filePath);

            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Returns false before touching any file if a temporary file is missing; on success outPath
     * holds the blocks' bytes in list order and the temporary files are deleted.
     */
    private static final boolean mergeFiles(final List<DownLoadTask> blockList, final String outPath) {
        //块文件
        List<File> fileList = new ArrayList<>();
        //输出文件
        File outFile = null;
        // List order matches the range order from createTasks, which is what puts the bytes back
        // in sequence.
        for (DownLoadTask task : blockList) {
            //如果任一分块文件不存在，合并失败
            File file = new File(task.tmpPath);
            if (!file.exists()) {
                return false;
            }
            fileList.add(file);
        }

        //创建输出文件，如果已存在就删除一下
        outFile = new File(outPath);
        if (outFile.exists()) {
            outFile.delete();
        }
        // With one task the temporary file already holds the whole download, so a rename replaces
        // copying.
        if (fileList.size() == 1) {
            if (outFile.exists()) {
                outFile.delete();
            }
            fileList.get(0).renameTo(outFile);
            return true;
        }
        //合并文件
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(outFile, true).getChannel();
            for (int i = 0; i < fileList.size(); i++) {
                try (FileChannel inChannel = new FileInputStream(fileList.get(i)).getChannel()) {
                    // Each block is appended at the current end of the output, so after block i
                    // the output size equals the sum of blocks 0 to i.
                    outChannel.transferFrom(inChannel, outChannel.size(), inChannel.size());
                }
            }
            outChannel.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            //产生异常
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (Exception e) {
                }
            }
        }
        //删除分块文件
        for (File file : fileList) {
            // Reached only after every block was appended; an exception returns earlier and leaves
            // the temporary files in place.
            file.delete();
        }
        return true;
    }

    /**
     * One byte range of the download: start and end are inclusive offsets sent in the Range
     * header, and tmpPath is where that range is written.
     */
    private static class DownLoadTask {
        int start;
        int end;
        String tmpPath;
    }


    /**
     * Callbacks from running tasks arrive on the main thread; the early onError calls from
     * startDownLoad come on whatever thread called it.
     */
    public interface OnDownLoadListener {

        void onComplete(String filePath);

        void onLoading(int percent);

        void onError();

        void onCancel();
    }

    /**
     * Marks a stop caused by cancelDownLoad, so the observer's onError can tell it apart and call
     * onCancel instead.
     */
    private class CancelException extends Exception {
    }
}

/*
 * Downloads one URL into a ".tmp" file in the download directory. The HTTP read runs as an RxJava
 * stream on the io scheduler, and progress and results are delivered on the main thread. When the
 * download completes, the file is renamed to a free name based on fileName. start, pause and
 * cancel move the status field between the STATUS_ constants, and each start builds a new stream.
 * isContinue decides whether that stream resumes with a Range request from the file's current
 * length. Socket, SSL and unknown-host failures are retried after a delay. HTTP failures delete
 * the file and set STATUS_ERROR, while other failures keep it and set STATUS_INTERCEPT.
 */
package com.garmerex.common.downloader;

import android.text.TextUtils;
import android.util.Log;

import com.garmerex.common.common.ObserverAdapter;
import com.garmerex.common.common.TLog;
import com.garmerex.common.utils.MD5Util;
import com.garmerex.common.utils.PathUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

public class DownloadTask {

    private static final String TAG = "DownloadTask";

    private static final int NETWORK_INTERCEPT = -1005;

    public static final int NETWORK_ERROR = -1005;
    public static final int TIMEOUT_ERROR = -1006;

    private static final int RETRY_INTERVAL = 5; //重试时间(S)
    private static final int RETRY_COUNT = 3; //重试次数
    /**
     * Counts retries across resubscriptions of one stream. It is reset to 0 only when the retry
     * function gives up or meets an error type it does not retry.
     */
    private int retryCount;


    private String url;
    private String fileName;

    private File file;

    private Map<String, String> headers;

    private int timeout;
    /**
     * The last percentage reported to the listener. It is not reset between starts.
     */
    private int currentProgress = -1;

    private DownLoadListener listener;
    /**
     * Set by the observer's onSubscribe for the current run. pause and cancel dispose it to stop
     * the read loop.
     */
    private Disposable disposable;

    /**
     * Field initializers run before the constructor body, so this is already set when the public
     * constructor calls makeFile.
     */
    private final String dirPath = getDirPath();

    private String id;

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_INTERCEPT = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_CANCEL = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_ERROR = 6;
    private int status;

    /**
     * Read by the stream when it subscribes. When true and the file exists, the request carries a
     * Range header starting at the file's length.
     */
    private boolean isContinue;

    private Map<String, String> params;

    /**
     * Lazily filled by getPrimaryKey and reused afterwards.
     */
    private String primaryKey;

    /**
     * Restores a task from cached data with its existing temp path and status. headers stay null,
     * so such a task sends no extra request headers.
     */
    private DownloadTask(String taskId, String url, String fileName, int timeout, String tmpFilePath, int status, DownLoadListener listener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            throw new RuntimeException("the url or fileName is null!");
        }
        this.url = url;
        this.fileName = fileName;
        this.timeout = timeout;
        this.status = status;
        this.id = taskId;
        file = new File(tmpFilePath);
        this.listener = listener;
    }

    /**
     * makeFile creates an empty temp file right away. The first start therefore sees STATUS_IDLE
     * with an existing file and takes the Range path with "bytes=0-".
     */
    public DownloadTask(String url, String fileName, Map<String, String> headers, int timeout, DownLoadListener listener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            throw new RuntimeException("the url or fileName is null!");
        }
        this.url = url;
        this.fileName = fileName;
        this.headers = headers;
        this.timeout = timeout;
        status = STATUS_IDLE;
        this.id = makeId();

        file = makeFile();
        this.listener = listener;
    }

    /**
     * Only the cached id, url, fileName, timeout, temp path and status are carried over. The
     * listener is supplied fresh.
     */
    public static DownloadTask createBy(Cache.TaskData taskData, DownLoadListener listener) {
        return new DownloadTask(taskData.id, taskData.url, taskData.fileName,taskData.timeout, taskData.tmpFilePath, taskData.status, listener);
    }

    /**
     * A cancelled task cannot be restarted. A completed or running one is left as it is.
     */
    public void start() {
        if (status == STATUS_DOWNLOADING || status == STATUS_COMPLETED) {
            return;
        }
        if (status == STATUS_CANCEL) {
            return;
        }
        // This drops the previous run's handle so a pause before the new onSubscribe does not
        // dispose an old stream.
        disposable = null;
        // After STATUS_ERROR the file was deleted in onError, so isContinue is false and the
        // download starts from zero.
        isContinue = status == STATUS_PAUSE
                || (status == STATUS_INTERCEPT)
                || (status == STATUS_IDLE && file.exists());
        startDownLoad();

        // Because observer callbacks are posted to the main thread, they run after this assignment
        // when start is called on the main thread.
        status = STATUS_DOWNLOADING;

        if (listener != null) {
            listener.onStart(id);
        }
    }

    public void pause() {
        if (status == STATUS_DOWNLOADING) {
            // Disposing stops the io read loop after its current chunk. The partial file is kept
            // so start can resume.
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            status = STATUS_PAUSE;
            if (listener != null) {
                listener.onPause(id);
            }
        }
    }

    /**
     * Works from idle, paused, interrupted, error or downloading state. It deletes the partial
     * file, so nothing can be resumed.
     */
    public void cancel() {
        if (status == STATUS_COMPLETED || status == STATUS_CANCEL) {
            return;
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        if (file.exists()) {
            file.delete();
        }

        status = STATUS_CANCEL;

        if (listener != null) {
            listener.onCancel(id);
        }
    }


    /**
     * Gives the same value as makePrimaryKey for this task's url and fileName.
     */
    public String getPrimaryKey() {
        if (!TextUtils.isEmpty(primaryKey)) {
            return primaryKey;
        }
        primaryKey = MD5Util.encryptToMD5(url + fileName);
        return primaryKey;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null once the task has completed, because file then names the renamed final file. It
     * also returns null when the temp file does not exist.
     */
    public String getTmpFilePath() {
        if (status != STATUS_COMPLETED && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getStatus() {
        return status;
    }

    private String makeId() {
        // Produces ids of the form "down_" followed by a random UUID, so tasks made in the same
        // millisecond differ.
        return String.format("%s_%s", "down", UUID.randomUUID());
    }

    /**
     * For fileName "a.apk" this creates "a.apk.tmp", or "a.apk(1).tmp" if that name is taken. Any
     * failure from createNewFile becomes a RuntimeException.
     */
    private File makeFile() {
        String fileName = makeFileNameBy(this.fileName + ".tmp", 0);
        File file = new File(dirPath, fileName);

        try {
            file.createNewFile();
        } catch (Exception e) {
            throw new RuntimeException("create file is fail!");
        }
        return file;
    }

    /**
     * Recurses until it finds a name that does not exist in dirPath, and count grows with each
     * step. Example: "a.apk.tmp" is taken. The prefix before the last dot is "a.apk", which gives
     * "a.apk(1).tmp". If that is also taken, count 2 turns prefix "a.apk(1)" into "a.apk(2).tmp".
     * A name without a dot becomes "readme(1)".
     */
    private String makeFileNameBy(String fileName, int count) {
        File file = new File(dirPath, fileName);
        if (!file.exists()) {
            return fileName;
        }
        count++;
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            String prefix = fileName.substring(0, index);
            fileName = fileName.replace(prefix, newName(prefix, count));
        } else {
            fileName=newName(fileName,count);
        }
        return makeFileNameBy(fileName, count);
    }

    /**
     * Cuts the name at the last "(" when both parentheses are present, then appends "(count)". So
     * "x(1)" with count 2 gives "x(2)", and "x" with count 1 gives "x(1)".
     */
    private String newName(String name, int count) {
        int startIndex = name.lastIndexOf("(");
        int endIndex = name.lastIndexOf(")");
        if (startIndex != -1 && endIndex != -1) {
            return String.format("%s(%s)", name.substring(0, startIndex), count);
        } else {
            return String.format("%s(%s)", name, count);
        }
    }

    private String getDirPath() {
        return PathUtils.getDownLoadDirPath();
    }

    /**
     * retryWhen sits directly on the source, so each retry resubscribes createObservable and
     * repeats the whole HTTP request. subscribeOn puts that work on an io thread. observeOn puts
     * the observer, and with it every status and listener update, on the main thread.
     */
    private void startDownLoad() {
        createObservable()
                .retryWhen(createRetry())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver());
    }

    /**
     * 出现SSL,socket,以及unknowhostException需要重试，当重试3次之后才提示失败,
     *
     * @return 重试
     */
    private Function<Observable<Throwable>, ObservableSource<?>> createRetry() {
        return new Function<Observable<Throwable>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Observable<Throwable> upstream) throws Exception {
                return upstream.flatMap(new Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Throwable throwable) throws Exception {
                        // The check comes before the type test. Failures one to three each
                        // schedule a retry and raise retryCount to 1, 2 and 3, and the fourth
                        // failure is passed on to onError.
                        if (retryCount >= RETRY_COUNT) {
                            retryCount = 0;
                            return Observable.error(throwable);
                        }
                        // Setting isContinue makes the retried request resume from the bytes
                        // already written.
                        if (throwable instanceof SocketException) {
                            //危险需要重新链接
                            isContinue = true;
                            return retry();
                        }
                        if (throwable instanceof SSLException) {
                            isContinue = true;
                            //危险需要重新链接
                            return retry();
                        }
                        if (throwable instanceof UnknownHostException) {
                            isContinue = true;
                            return retry();
                        }
                        // Any other exception, including HttpException and IOExceptions outside
                        // these three types, fails immediately without a retry.
                        retryCount = 0;
                        return Observable.error(throwable);
                    }
                });
            }
        };
    }

    private ObservableSource<?> retry() {
        retryCount++;
        Log.i("scannerlib","DownloadTask retry=>taskId:"+id+" retryCount:"+retryCount);
        // The timer's single emission after RETRY_INTERVAL seconds is what triggers the
        // resubscription.
        return Observable.timer(RETRY_INTERVAL, TimeUnit.SECONDS);
    }

    private Observable<Progress> createObservable() {
        return Observable.create(new ObservableOnSubscribe<Progress>() {
            @Override
            public void subscribe(ObservableEmitter<Progress> emitter) throws Exception {
                // These are declared outside the try so the finally block can release whatever was
                // opened.
                HttpURLConnection connection = null;
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;

                Progress progress = new Progress();
                try {
                    URL url = new URL(DownloadTask.this.url);
                    connection = (HttpURLConnection) url.openConnection();
                    // 设置连接超时，默认15秒
                    connection.setConnectTimeout(timeout > 0 ? timeout : 15000);
                    //设置读取超时
                    connection.setReadTimeout(timeout > 0 ? timeout : 15000);
                    //设置头信息
                    if (headers != null && !headers.isEmpty()) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    long total = 0;
                    //使用64位变量保存长度
                    long contentLength;
                    // The Range path is taken only when resuming and the partial file is still
                    // present. Otherwise a plain request is sent.
                    if (isContinue && file.exists()) {
                        long length = file.length();
                        // A 1000-byte file sends "bytes=1000-". An empty file sends "bytes=0-".
                        connection.setRequestProperty("Range", "bytes=" + length + "-");

                        connection.connect();
                        int code = connection.getResponseCode();
                        TLog.log(TAG, "task:" + id + " responseCode:" + code);
                        // A server that ignores Range answers 200. That case restarts from zero
                        // rather than failing.
                        if (code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK) {
                            //断点续传，继续写入已有文件
                            if (code == HttpURLConnection.HTTP_PARTIAL) {
                                // For a 206 response, total starts at the size already on disk.
                                // contentLength is the full size after the slash in Content-Range,
                                // so "bytes 1000-4095/4096" gives 4096.
                                total = file.length();
                                contentLength = getRealContentLength(connection);
                                if (contentLength <= 0) {
                                    //根本就没有数据
                                    String errorMsg = getErrorMsg(connection);
                                    throw new HttpException(HttpURLConnection.HTTP_NOT_FOUND, errorMsg);
                                }
                            } else {
                                //请求断点但返回的是全部数据，重新下载
                                file.delete();
                                // The file was just deleted and total stays 0, so the append
                                // stream opened below recreates it and writes the whole body.
                                // getContentLengthLong returns -1 when the length is unknown,
                                // which ends in the 404 HttpException.
                                contentLength = connection.getContentLengthLong();
                                if (contentLength <= 0) {
                                    //根本就没有数据
                                    String errorMsg = getErrorMsg(connection);
                                    throw new HttpException(HttpURLConnection.HTTP_NOT_FOUND, errorMsg);
                                }
                            }
                        } else {
                            String errorMsg = getErrorMsg(connection);
                            throw new HttpException(code, errorMsg);
                        }
                    } else {
                        connection.connect();
                        int code = connection.getResponseCode();
                        TLog.log(TAG, "task:" + id + " responseCode:" + code);
                        if (code != HttpURLConnection.HTTP_OK) {
                            String errorMsg = getErrorMsg(connection);
                            throw new HttpException(code, errorMsg);
                        }
                        // A response without a known length, such as a chunked one, is rejected
                        // with HTTP_NOT_FOUND rather than downloaded.
                        contentLength = connection.getContentLengthLong();
                        if (contentLength <= 0) {
                            //根本就没有数据
                            String errorMsg = getErrorMsg(connection);
                            throw new HttpException(HttpURLConnection.HTTP_NOT_FOUND, errorMsg);
                        }
                        //清空已下载
                        if (file.exists()) {
                            // Any bytes left from a previous run are discarded, so the append
                            // stream starts from an empty file.
                            file.delete();
                        }
                    }
                    TLog.log(TAG, "task:" + id + " total:" + total + " contentLength:" + contentLength);
                    bis = new BufferedInputStream(connection.getInputStream());
                    // Append mode is what makes a 206 resume continue after the existing bytes. In
                    // the other paths the file was deleted first, so appending starts from empty.
                    bos = new BufferedOutputStream(new FileOutputStream(file, true));
                    // A socket read does not stop on interrupt, so dispose (pause or cancel) flushes
                    // and closes the file at once: what a blocked read still brings is not written
                    // after the bytes of a resumed download, and the loop checks for dispose.
                    emitter.setCancellable(bos::close);
                    byte[] buff = new byte[1024];
                    int len;
                    // Reads in 1024-byte chunks and emits progress after every chunk. The dispose
                    // check ends the loop after the chunk in progress.
                    while (!emitter.isDisposed() && (len = bis.read(buff)) != -1) {
                        bos.write(buff, 0, len);
                        total = total + len;
                        // The same Progress instance is emitted every time, so the main thread may
                        // see values that have already moved on.
                        progress.contentLength = contentLength;
                        progress.total = total;
                        emitter.onNext(progress);
                    }
                    bos.flush();
                    // After a dispose this call has no effect, so a paused or cancelled run
                    // reports nothing.
                    emitter.onComplete();
                } catch (Exception e) {
                    // A failure after pause or cancel disposed the stream (the closed file, a cut
                    // read) ends it with neither onError nor onComplete. A timeout is an error like
                    // any other.
                    if (emitter.isDisposed()) {
                       //用户中断了
                    } else {
                        throw e;
                    }
                } finally {
                    // Runs on success, failure and dispose alike. Close errors are only printed,
                    // so they never reach the stream.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                        if (bos != null) {
                            bos.flush();
                            bos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    private ObserverAdapter<Progress> createObserver() {
        return new ObserverAdapter<Progress>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // This is the handle pause and cancel use for this run.
                disposable = d;
            }

            @Override
            public void onNext(Progress progress) {
                super.onNext(progress);
                if (listener != null) {
                    // Example: total 2048 of contentLength 4096 gives 0.5 × 100 = 50. On a resume
                    // total starts at the file size, so 1000 of 4096 first reports 24.
                    int percent = Math.round((float) progress.total / progress.contentLength * 100f);
                    // Only changed percentages reach the listener. currentProgress starts at -1, so
                    // the first value is always reported.
                    if (currentProgress != percent) {
                        currentProgress = percent;
                        listener.onProcess(id, currentProgress);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // HttpException covers both non-success response codes and missing or unreadable
                // lengths, which use HTTP_NOT_FOUND.
                if (e instanceof HttpException) {
                    int code = ((HttpException) e).code;
                    String msg = ((HttpException) e).errorMsg;
                    if (file.exists()) {
                        file.delete();
                    }
                    // With STATUS_ERROR and the file gone, a later start downloads from scratch.
                    status = STATUS_ERROR;
                    if (listener != null) {
                        listener.onError(id, code, msg);
                    }
                } else {
                    int code;
                    String message;
                    if (e instanceof TimeoutException) {
                        code = TIMEOUT_ERROR;
                        message = "Network timeout!";
                    } else {
                        code = NETWORK_ERROR;
                        message = "Network error!";
                    }
                    // Network failures keep the partial file. STATUS_INTERCEPT makes the next start
                    // resume with a Range request.
                    status = STATUS_INTERCEPT;
                    if (listener != null) {
                        listener.onIntercept(id, code, message);
                    }
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // The status is set before the rename, so from here on getTmpFilePath returns
                // null.
                status = STATUS_COMPLETED;
                // This must run before onCompleted so that file.getAbsolutePath() gives the final
                // name.
                reNameToRealFile();
                if (listener != null) {
                    listener.onCompleted(id, file.getAbsolutePath());
                }
            }
        };
    }

    /**
     * 真实的文件名
     */
    private void reNameToRealFile() {
        // The search uses fileName without ".tmp". If "a.apk" already exists, the result is
        // "a(1).apk".
        String fileName = makeFileNameBy(this.fileName, 0);
        File file = new File(dirPath, fileName);
        // this.file is switched to the target name on the next line, and that path is what
        // onCompleted reports.
        this.file.renameTo(file);
        this.file = file;
    }

    private String getErrorMsg(HttpURLConnection connection) {
        try {
            // If there is no error stream, getErrorResponse catches the failure and returns empty,
            // so the normal input stream is tried instead. Any exception thrown here yields an
            // empty message.
            String error = getErrorResponse(connection.getErrorStream());
            if (TextUtils.isEmpty(error)) {
                return getErrorResponse(connection.getInputStream());
            }
            return error;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String getErrorResponse(InputStream stream) {
        StringBuilder builder = new StringBuilder();

        BufferedReader reader = null;
        try {
            String line;
            // Lines are joined without separators and decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    private long getRealContentLength(HttpURLConnection connection) {
        String contentRange = connection.getHeaderField("Content-Range");
        if (TextUtils.isEmpty(contentRange)) {
            return -1;
        }
        try {
            // Takes the text after the last slash, so "bytes 1000-4095/4096" gives 4096. A "*"
            // total fails to parse and yields -1, which the caller turns into HTTP_NOT_FOUND.
            String size = contentRange.substring(contentRange.lastIndexOf("/") + 1);
            return Long.valueOf(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String makePrimaryKey(String url, String fileName) {
        return MD5Util.encryptToMD5(url + fileName);
    }

    /**
     * Holds the running byte count and the full size that onNext uses for the percentage.
     */
    private static class Progress {
        public long contentLength;
        public long total;
    }

    /**
     * code is either the server's response code or HTTP_NOT_FOUND for an empty or unknown length.
     * errorMsg is the response body text, or empty.
     */
    private static class HttpException extends Exception {

        int code;
        String errorMsg;

        public HttpException(int code, String errorMsg) {
            this.code = code;
            this.errorMsg = errorMsg;
        }
    }
}

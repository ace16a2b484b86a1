/*
 * Uploads one file, read from a path or a content uri, to a URL as a multipart/form-data POST, and
 * reports progress, completion, failure and cancellation to a listener by task id. A constructor
 * checks the source and fixes the name, field, mime type and byte length. start() then subscribes
 * an Observable that writes the request body on the JobExecutor and delivers byte counts and the
 * end result on the Android main thread. retryWhen resubscribes that Observable after a failure,
 * so a retry sends the whole request again. total, retryCount, status, response and disposable are
 * shared between the worker and main threads through these callbacks.
 */
package com.garmerex.common.uploader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.garmerex.common.common.ObserverAdapter;
import com.garmerex.common.executor.JobExecutor;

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
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UploadTask {
    private static final String TAG = "UploadTask";

    /**
     * start() moves IDLE to UPLOADING, the observer sets FAIL or COMPLETED, and cancel() sets
     * CANCEL from IDLE or UPLOADING; start() acts only from IDLE, so a task that has ended is not
     * started again.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_CANCEL = 3;
    public static final int STATUS_COMPLETED = 4;

    private static final String CHARSET_UTF_8 = "UTF-8";
    private static final String CONTENT_TYPE = "multipart/form-data";
    /**
     * One boundary is generated per process and shared by every task; it opens each part in the
     * header bytes and closes the body in the footer.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString();
    private static final String PREFIX = "--";
    private static final String CRLF = "\r\n";
    private static final String DEFAULT_FORM_NAME = "upload_file";
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    /**
     * Negative codes passed to listener.onError for failures that carry no HTTP status, so they
     * cannot clash with real statuses; the retry config's ignore codes may list them to stop
     * retries of such failures.
     */
    private static final int NETWORK_ERROR = -1005;
    private static final int TIMEOUT_ERROR = -1006;

    private String id;
    private String url;
    private File file;
    private InputStream inputStream;
    /**
     * True only after the uri constructor; createObservable then reads from inputStream or the
     * resolver instead of from file.
     */
    private boolean useInputStream;
    private Uri uri;
    private ContentResolver resolver;
    private String fileName;
    private String fieldName = DEFAULT_FORM_NAME;
    private String mimeType = DEFAULT_CONTENT_TYPE;
    private Map<String, String> params;
    private Map<String, String> headers;
    // 毫秒
    private int timeout;
    private RetryConfig retryConfig;
    /**
     * Retries made so far; raised in retry() and set back to 0 whenever the retry handler gives
     * up, so a later failure run counts from zero.
     */
    private int retryCount;
    private volatile boolean isCancel;
    private int status;

    private UpLoadListener listener;

    /**
     * fileLength is the number of source bytes the body must carry; total sums bytes written in
     * the current attempt and is reset on retry and cancel; currentProgress starts at -1 so the
     * first byte count always reaches the listener.
     */
    private long fileLength;
    private long total = 0;
    private int currentProgress = -1;

    /**
     * Holds the body of a 200 reply, set on the worker thread just before onComplete hands it to
     * the listener.
     */
    private String response;
    private Disposable disposable;

    /**
     * Rejects a missing path, a directory or an empty url with a RuntimeException. A blank
     * fileName falls back to the path's last segment, and a blank fieldName or mimeType keeps
     * upload_file or application/octet-stream. The length is read once here and becomes the fixed
     * body length, so the file must keep that size until the upload ends.
     */
    public UploadTask(String url, String filePath, String fieldName, String fileName, String mimeType,
                      Map<String, String> params, Map<String, String> headers, int timeout,
                      RetryConfig retryConfig, UpLoadListener listener) {
        File targetFile = new File(filePath);
        if (!targetFile.exists() || !targetFile.isFile() || TextUtils.isEmpty(url)) {
            throw new RuntimeException("the file is not exists or the url is null");
        }
        this.file = targetFile;
        this.id = makeId();
        this.url = url;

        if (TextUtils.isEmpty(fileName)) {
            this.fileName = getFileName(filePath);
        } else {
            this.fileName = fileName;
        }
        if (!TextUtils.isEmpty(fieldName)) {
            this.fieldName = fieldName;
        }
        if (!TextUtils.isEmpty(mimeType)) {
            this.mimeType = mimeType;
        }

        this.params = params;
        this.headers = headers;
        this.timeout = timeout;
        this.retryConfig = retryConfig;
        this.listener = listener;
        this.status = STATUS_IDLE;
        this.fileLength = file.length();
    }

    /**
     * Reads from a content resolver instead of a file; an empty url or uriPath, or any failure to
     * open or measure the uri, ends in a RuntimeException. A blank fileName comes from the
     * provider's display name or the uri's last segment; fieldName and mimeType defaults match the
     * file constructor.
     */
    public UploadTask(String url, String uriPath, String fieldName, String fileName, String mimeType,
                      Map<String, String> params,
                      Map<String, String> headers,
                      int timeout, RetryConfig retryConfig,UpLoadListener listener, ContentResolver resolver) {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(uriPath)) {
            throw new RuntimeException("url or uri is null");
        }
        this.id = makeId();
        this.url = url;

        if (TextUtils.isEmpty(fileName)) {
            this.fileName = getFileNameFromUri(uriPath, resolver);
        } else {
            this.fileName = fileName;
        }
        if (!TextUtils.isEmpty(fieldName)) {
            this.fieldName = fieldName;
        }
        if (!TextUtils.isEmpty(mimeType)) {
            this.mimeType = mimeType;
        }

        this.params = params;
        this.headers = headers;
        this.timeout = timeout;
        this.retryConfig = retryConfig;
        this.listener = listener;
        
        // 初始化输入流和获取文件长度
        try {
            Uri uri = Uri.parse(uriPath);
            // The stream is opened here for the first attempt, and the length is read from the
            // provider's SIZE column when that column is present.
            this.inputStream = resolver.openInputStream(uri);
            this.uri = uri;
            this.resolver = resolver;
            
            // 获取文件长度
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex != -1) {
                        this.fileLength = cursor.getLong(sizeIndex);
                    }
                }
            }
            
            if (this.inputStream == null) {
                throw new RuntimeException("Cannot open input stream for URI: " + uriPath);
            }
            // Without a size from the provider, the bytes are counted from a stream of their own.
            if (this.fileLength <= 0) {
                try (InputStream counted = resolver.openInputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Example: a 20000-byte stream reads as 8192, 8192 and 3616 bytes, so
                    // fileLength ends at 20000.
                    for (int n; (n = counted.read(buffer)) != -1; ) {
                        this.fileLength += n;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to open URI: " + uriPath, e);
        }
        
        this.status = STATUS_IDLE;
        this.useInputStream = true;
    }

    private String getFileNameFromUri(String uriPath, ContentResolver resolver) {
        Uri uri = Uri.parse(uriPath);
        String result = null;
        
        // 如果是content URI，尝试获取实际文件名
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        result = cursor.getString(nameIndex);
                    }
                }
            }
        }
        
        // 如果上面的方法失败或者是file URI，使用最后一段路径作为文件名
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        
        // 如果还是为空，使用一个默认名称
        if (result == null) {
            result = "unknown_file";
        }
        
        return result;
    }

    public String getId() {
        return id;
    }

    /**
     * The upload runs on the executor, so progress and the end result reach the listener later, on
     * the main thread, after this method has set UPLOADING and called onStart.
     */
    public void start() {
        if (status == STATUS_IDLE) {
            disposable = null;
            isCancel = false;
            startUpLoad();
            status = STATUS_UPLOADING;
            if (listener != null) {
                listener.onStart(id);
            }
        }
    }

    /**
     * Disposing the chain stops the write loop and ends the worker without emitting, so onCancel
     * here is the only report of the cancel. Cancelling a task that was never started also marks
     * it CANCEL, after which start() does nothing.
     */
    public void cancel() {
        if (status == STATUS_UPLOADING || status == STATUS_IDLE) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            status = STATUS_CANCEL;
            total = 0;
            if (listener != null) {
                listener.onCancel(id);
            }
        }
    }

    /**
     * Retry is added only when the config allows at least one retry; subscribeOn puts the blocking
     * HTTP work on JobExecutor threads, and observeOn moves every callback to the main thread.
     */
    private void startUpLoad() {
        Observable<Integer> observable = createObservable();
        if (retryConfig != null && retryConfig.getRetryCount() > 0) {
            observable = observable.retryWhen(createRetry());
        }
        observable.subscribeOn(Schedulers.from(JobExecutor.getInstance())).observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver());
    }

    /**
     * Called for each failure that may be retried; the item it returns makes retryWhen
     * resubscribe, so the request is sent again from its first byte, after getRetryInterval
     * seconds when that is positive and at once otherwise.
     */
    private ObservableSource<?> retry() {
        retryCount++;
        // 上传进度重置
        total = 0;
        Log.i("scannerlib", "UploadTask retry=>taskId:" + id + " retryCount:" + retryCount);
        if (retryConfig.getRetryInterval() > 0) {
            return Observable.timer(retryConfig.getRetryInterval(), TimeUnit.SECONDS);
        } else {
            return Observable.just(true);
        }
    }

    /**
     * Decides per failure whether to resubscribe or pass the error on to onError. Example with
     * getRetryCount 2: the first two failures run retry() and raise retryCount to 1 and 2; the
     * third sees 2 >= 2, resets the count and errors, giving three attempts in all.
     */
    private Function<Observable<Throwable>, ObservableSource<?>> createRetry() {
        return new Function<Observable<Throwable>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Observable<Throwable> observable) throws Exception {
                return observable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Throwable e) throws Exception {
                        if (retryCount >= retryConfig.getRetryCount()) {
                            retryCount = 0;
                            return Observable.error(e);
                        }
                        // An HTTP status listed in the ignore codes ends the task at once; any
                        // other status is retried.
                        if (e instanceof HttpRespException) {
                            HttpRespException httpRespException = (HttpRespException) e;
                            if (retryConfig.getIgnoreCodes().contains(httpRespException.code)) {
                                Log.i("scannerlib", "UploadTask retryIgnore=>taskId:" + id + " IgnoreCode:" + httpRespException.code);
                                retryCount = 0;
                                return Observable.error(e);
                            }
                            return retry();
                        }
                        // Every failure without an HTTP status takes this branch, so listing
                        // either NETWORK_ERROR or TIMEOUT_ERROR stops retries for all of them.
                        if (retryConfig.getIgnoreCodes().contains(NETWORK_ERROR) || retryConfig.getIgnoreCodes().contains(TIMEOUT_ERROR)) {
                            Log.i("scannerlib", "UploadTask retryIgnore=>taskId:" + id + " IgnoreCode:" + NETWORK_ERROR);
                            retryCount = 0;
                            return Observable.error(e);
                        }
                        return retry();
                    }
                });
            }
        };
    }

    /**
     * All callbacks arrive on the main thread, and the stored disposable is what cancel()
     * disposes.
     */
    private ObserverAdapter<Integer> createObserver() {
        return new ObserverAdapter<Integer>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                UploadTask.this.disposable = disposable;
            }

            @Override
            public void onNext(Integer byteCount) {
                super.onNext(byteCount);
                total += byteCount;
                if (listener != null) {
                    // Percent of the source sent in this attempt, rounded; 1024 of 4096 bytes
                    // gives 25. The listener hears only when the whole percent changes, so many
                    // 1024-byte chunks of a large file report once per percent.
                    int progress = Math.round(total * 1F / fileLength * 100F);
                    if (currentProgress != progress) {
                        currentProgress = progress;
                        listener.onProcess(id, currentProgress);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                status = STATUS_FAIL;
                if (e instanceof HttpRespException) {
                    HttpRespException httpRespException = (HttpRespException) e;
                    if (listener != null) {
                        listener.onError(id, httpRespException.code, httpRespException.errorMsg);
                    }
                } else {
                    int errorCode = e instanceof TimeoutException ? TIMEOUT_ERROR : NETWORK_ERROR;
                    if (listener != null) {
                        listener.onError(id, errorCode, "Network error!");
                    }
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                status = STATUS_COMPLETED;
                if (listener != null) {
                    listener.onCompleted(id, response);
                }
            }
        };
    }

    /**
     * Each subscription makes one full attempt: it builds the multipart header and footer, opens a
     * fixed-length POST, streams the source in 1 KB chunks while emitting each chunk size, and
     * then reads the reply. Exceptions thrown here reach the chain as onError through
     * Observable.create.
     */
    private Observable<Integer> createObservable() {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                HttpURLConnection conn = null;
                BufferedOutputStream outputStream = null;
                BufferedInputStream bufInputStream = null;

                try {
                    // 构建Multipart请求体
                    StringBuilder requestBody = new StringBuilder();

                    // 添加表单参数
                    requestBody.append(CRLF);
                    // Each param becomes its own text/plain part placed before the file part; a
                    // null or empty map adds none.
                    if (params != null && !params.isEmpty()) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            requestBody.append(PREFIX).append(BOUNDARY).append(CRLF);
                            requestBody.append("Content-Disposition: form-data; name=\"" +
                                    entry.getKey() + "\"" + CRLF);
                            requestBody.append("Content-Type: text/plain; charset=" + CHARSET_UTF_8 + CRLF);
                            requestBody.append(CRLF);
                            requestBody.append(entry.getValue());
                            requestBody.append(CRLF);
                        }
                    }

                    // 添加文件头信息
                    requestBody.append(PREFIX).append(BOUNDARY).append(CRLF);
                    requestBody.append("Content-Disposition: form-data; name=\"" +
                            fieldName + "\"; filename=\"" + fileName + "\"" + CRLF);

                    requestBody.append("Content-Type: " + mimeType + CRLF);
                    requestBody.append("Content-Transfer-Encoding: binary" + CRLF);
                    requestBody.append(CRLF);

                    byte[] headerBytes = requestBody.toString().getBytes();

                    // 添加文件尾部边界
                    StringBuilder footerBuilder = new StringBuilder();
                    footerBuilder.append(CRLF).append(PREFIX).append(BOUNDARY).append(PREFIX).append(CRLF);
                    byte[] footerBytes = footerBuilder.toString().getBytes();


                    // 计算总长度
                    long totalLength = headerBytes.length + footerBytes.length + fileLength;

                    URL requestUrl = new URL(url);
                    conn = (HttpURLConnection) requestUrl.openConnection();
                    // timeout is in milliseconds; zero or less falls back to 15 seconds for both
                    // connecting and reading.
                    conn.setConnectTimeout(timeout > 0 ? timeout : 15 * 1000);
                    conn.setReadTimeout(timeout > 0 ? timeout : 15 * 1000);
                    conn.setFixedLengthStreamingMode(totalLength); // 设置固定长度
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setAllowUserInteraction(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Charset", CHARSET_UTF_8);
                    conn.setRequestProperty("Content-Type", CONTENT_TYPE + "; boundary=" + BOUNDARY);
                    conn.setRequestProperty("Content-Length", String.valueOf(totalLength));

                    // 添加自定义header
                    if (headers != null && !headers.isEmpty()) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            conn.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }

                    conn.connect();

                    // 写入请求体
                    OutputStream connOutputStream = conn.getOutputStream();
                    outputStream = new BufferedOutputStream(connOutputStream);

                    // 写入头部信息
                    outputStream.write(headerBytes);
                    outputStream.flush();

                    // A retry opens the uri again, since the attempt before read and closed its stream.
                    bufInputStream = useInputStream ? new BufferedInputStream(inputStream != null ? inputStream : resolver.openInputStream(uri)) :
                            new BufferedInputStream(new FileInputStream(file));
                    inputStream = null;
                    int bytesRead;
                    byte[] buffer = new byte[1024];

                    // A socket write does not stop on dispose, so the loop checks for it.
                    while (!emitter.isDisposed() && (bytesRead = bufInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        // Each chunk size goes to onNext, which adds it to total for the progress
                        // percentage.
                        emitter.onNext(bytesRead);
                    }
                    
                    outputStream.flush();
                    // 写入尾部边界
                    outputStream.write(footerBytes);
                    outputStream.flush();

                    bufInputStream.close();
                    outputStream.close();

                    // inputStream为空不会抛异常，直接使用来判断请求结果
                    int code = conn.getResponseCode();
                    // Only 200 counts as success; any other status, 201 included, is thrown with
                    // the server's message for the retry handler to judge.
                    if (code != HttpURLConnection.HTTP_OK) {
                        String errorMsg = getErrorMsg(conn);
                        throw new HttpRespException(code, errorMsg);
                    }

                    // 读取响应
                    response = getResponse(conn.getInputStream());
                    emitter.onComplete();
                } catch (Exception e) {
                    // A disposed task, whose body was cut short, ends silently here: neither
                    // onError nor onComplete is emitted, and cancel() has already reported the
                    // cancel to the listener. A timeout is an error like any other.
                    if (emitter.isDisposed()) {
                        //取消退出
                    } else {
                        throw e;
                    }
                } finally {
                    // Releases the connection and any streams still open when an exception cut the
                    // attempt short; errors while closing are only printed.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    try {
                        if (bufInputStream != null) {
                            bufInputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Prefers the error stream, and when that yields nothing tries the normal stream; an empty
     * string comes back if that throws, as HttpURLConnection's input stream does for a status of
     * 400 or more.
     */
    private String getErrorMsg(HttpURLConnection conn) {
        try {
            String error = getResponse(conn.getErrorStream());
            if (TextUtils.isEmpty(error)) {
                error = getResponse(conn.getInputStream());
            }
            return error;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Joins the lines without their separators, so a reply of a and b on two lines becomes ab;
     * returns an empty string when reading fails, a null stream included.
     */
    private String getResponse(InputStream inputStream) {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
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

    private String getFileName(String filePath) {
        // Example: /sdcard/a/b.jpg gives b.jpg; a path without a separator is returned whole,
        // since lastIndexOf gives -1.
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    private String makeId() {
        // Ids read upload_ followed by a random UUID, which tells tasks apart in every listener
        // callback.
        return String.format("%s_%s", "upload", UUID.randomUUID());
    }

    /**
     * Carries a non-200 status and the server's message; createRetry checks code against the
     * ignore codes, and onError passes both to the listener.
     */
    private static class HttpRespException extends Exception {
        int code;
        String errorMsg;

        public HttpRespException(int code, String errorMsg) {
            this.code = code;
            this.errorMsg = errorMsg;
        }
    }
}

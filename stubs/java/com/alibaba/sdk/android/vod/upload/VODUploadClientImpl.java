/*
 * Unlike the Aliyun VOD SDK, which retries after a network failure and reports this through
 * onUploadRetry and onUploadRetryResume, this class never calls either callback; every failure
 * goes straight to onUploadFailed.
 */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Stands for the uploader of the Aliyun VOD upload SDK, which no registry serves: a small working
 * replacement written from this project's calls.
 * <p>
 * start() reports onUploadStarted for the next added file, and the callback hands over the file's
 * UploadAuth and UploadAddress as the VOD service gives them out: Base64 JSON, the address naming
 * Endpoint, Bucket and FileName, the auth AccessKeyId, AccessKeySecret, SecurityToken and
 * Expiration (UTC, yyyy-MM-dd'T'HH:mm:ss'Z'). An expired auth reports onUploadTokenExpired; else
 * the file's bytes go in an HTTP PUT to Endpoint/Bucket/FileName, signed with the STS key as OSS
 * expects, reporting onUploadProgress as they go, then onUploadSucceed, or onUploadFailed with the
 * HTTP status and message ("-1" and the exception when no answer came). All callbacks run on one
 * worker thread. pause and stop abort the running PUT; resume, and resumeWithAuth with a new auth,
 * send the file again from its first byte, since a plain PUT cannot go on from the middle.
 */
public class VODUploadClientImpl implements VODUploadClient {
    private static final int CHUNK = 64 * 1024;
    /**
     * With connection retries turned off, a dropped connection ends the PUT with an IOException,
     * which put reports as onUploadFailed at once.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VODUpload");
        t.setDaemon(true);
        return t;
    });
    private final List<UploadFileInfo> files = new ArrayList<>();
    private VODUploadCallback callback;
    private int current;
    private JSONObject auth;
    private boolean paused;
    private boolean stopped;
    /** Bumped whenever a PUT is sent or abandoned; a PUT whose number is stale stops quietly. */
    private volatile int run;
    private Call call;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        UploadFileInfo info = new UploadFileInfo();
        info.setFilePath(filePath);
        info.setFileType(URLConnection.guessContentTypeFromName(filePath));
        info.setVodInfo(vodInfo);
        files.add(info);
    }

    @Override
    public synchronized void start() {
        stopped = false;
        paused = false;
        startCurrent();
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        abandon();
    }

    @Override
    public synchronized void pause() {
        if (stopped || paused) {
            return;
        }
        paused = true;
        abandon();
    }

    @Override
    public synchronized void resume() {
        if (!paused || stopped) {
            return;
        }
        paused = false;
        if (auth != null && current < files.size()) {
            send(files.get(current));
        }
    }

    @Override
    public synchronized void resumeWithAuth(String uploadAuth) {
        if (stopped || current >= files.size() || files.get(current).getEndpoint() == null) {
            return;
        }
        UploadFileInfo info = files.get(current);
        try {
            auth = decode(uploadAuth);
        } catch (JSONException | IllegalArgumentException e) {
            worker.execute(() -> callback.onUploadFailed(info, "-1", e.toString()));
            return;
        }
        send(info);
    }

    @Override
    public synchronized void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        try {
            JSONObject address = decode(uploadAddress);
            info.setEndpoint(address.getString("Endpoint"));
            info.setBucket(address.getString("Bucket"));
            info.setObject(address.getString("FileName"));
            auth = decode(uploadAuth);
        } catch (JSONException | IllegalArgumentException e) {
            worker.execute(() -> callback.onUploadFailed(info, "-1", e.toString()));
            return;
        }
        send(info);
    }

    private void startCurrent() {
        if (current < files.size()) {
            UploadFileInfo info = files.get(current);
            worker.execute(() -> callback.onUploadStarted(info));
        }
    }

    private void abandon() {
        run++;
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    private void send(UploadFileInfo info) {
        if (paused || stopped) {
            return;
        }
        if (expired(auth)) {
            worker.execute(() -> callback.onUploadTokenExpired());
            return;
        }
        int mine = ++run;
        worker.execute(() -> put(info, mine));
    }

    private void put(UploadFileInfo info, int mine) {
        Call c;
        synchronized (this) {
            if (mine != run) {
                return;
            }
            try {
                c = HTTP.newCall(request(info, mine));
            } catch (IllegalArgumentException e) {
                c = null;
            }
            call = c;
        }
        if (c == null) {
            callback.onUploadFailed(info, "-1", "bad upload address " + info.getEndpoint());
            return;
        }
        try (Response response = c.execute()) {
            if (response.isSuccessful()) {
                synchronized (this) {
                    call = null;
                    current++;
                    startCurrent();
                }
                callback.onUploadSucceed(info);
            } else {
                callback.onUploadFailed(info, String.valueOf(response.code()), response.message());
            }
        } catch (IOException e) {
            if (mine == run) {
                callback.onUploadFailed(info, "-1", e.toString());
            }
        }
    }

    private Request request(UploadFileInfo info, int mine) {
        File file = new File(info.getFilePath());
        String type = info.getFileType() != null ? info.getFileType() : "application/octet-stream";
        String endpoint = info.getEndpoint().contains("://") ? info.getEndpoint() : "https://" + info.getEndpoint();
        String resource = "/" + info.getBucket() + "/" + info.getObject();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String token = auth.optString("SecurityToken");
        Request.Builder builder = new Request.Builder().url(endpoint + resource).header("Date", date);
        StringBuilder toSign = new StringBuilder("PUT\n\n").append(type).append('\n').append(date).append('\n');
        if (!token.isEmpty()) {
            builder.header("x-oss-security-token", token);
            toSign.append("x-oss-security-token:").append(token).append('\n');
        }
        toSign.append(resource);
        builder.header("Authorization", OSSUtils.sign(auth.optString("AccessKeyId"), auth.optString("AccessKeySecret"), toSign.toString()));
        return builder.put(new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(type);
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = file.length();
                long sent = 0;
                byte[] buffer = new byte[CHUNK];
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (mine != run) {
                            throw new IOException("Canceled");
                        }
                        sink.write(buffer, 0, n);
                        sent += n;
                        callback.onUploadProgress(info, sent, total);
                    }
                }
            }
        }).build();
    }

    private static JSONObject decode(String value) throws JSONException {
        return new JSONObject(new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    private static boolean expired(JSONObject auth) {
        String expiration = auth.optString("Expiration");
        if (expiration.isEmpty()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(expiration).getTime() <= System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }
}

/*
 * Asynchronous JSON HTTP helper built on one shared OkHttpClient. get, post, put and delete turn
 * JSONObject params and headers into an OkHttp request and enqueue it, and OkHttp calls back on
 * its own worker thread. Each reply is converted by getJsonFromResponse into an envelope with
 * data, headers, code, message and url, which goes to HttpClientListener.onSuccess. Transport
 * errors and bodies that cannot be parsed become a -999 envelope sent to onError. An empty url, or
 * null params for post, put and delete, is only logged and never reaches the listener.
 */
package com.garmerex.common.http;

import com.garmerex.common.common.TLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * Content type of every JSON request body, including the optional DELETE payload.
     */
    private static final MediaType JsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Shared by all requests so connections are pooled. A connect must finish within 10 seconds,
     * and each read may wait up to 60.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();


    /**
     * Lets the caller choose whether params also travel as the DELETE body; the shorter overload
     * passes false.
     */
    public static void delete(String url, JSONObject params, JSONObject headers, HttpClientListener httpClientListener, boolean addPayLoad) throws Exception {
        postOrPutOrDelete(url, "delete", params, headers, httpClientListener,addPayLoad);
    }
    public static void delete(String url, JSONObject params, JSONObject headers, HttpClientListener httpClientListener) throws Exception {
        postOrPutOrDelete(url, "delete", params, headers, httpClientListener);
    }

    /**
     * params.toString() is sent as the JSON body; null params turns the call into a logged no-op.
     */
    public static void post(String url, JSONObject params, JSONObject headers, HttpClientListener httpClientListener) throws Exception {
        postOrPutOrDelete(url, "post", params, headers, httpClientListener);
    }

    public static void put(String url, JSONObject params, JSONObject headers, HttpClientListener httpClientListener) throws Exception {
        postOrPutOrDelete(url, "put", params, headers, httpClientListener);
    }

    /**
     * Unlike the body verbs, null params are accepted here and simply add no query string. Header
     * values go through toString, so {"X-Id":5} becomes the header X-Id: 5.
     */
    public static void get(final String url, JSONObject params, JSONObject headers, final HttpClientListener listener) throws Exception {
        if (url != null && url.length() != 0) {
            Request.Builder getBuilder = new Request.Builder();
            // HttpUrl.parse returns null for a string it cannot read as an http or https URL, so
            // newBuilder throws and the exception reaches the caller before any request is sent.
            HttpUrl requestUrl = addQueryParamsToUrl(url, params);
            getBuilder.url(requestUrl);

            if (headers != null && headers.length() > 0) {
                for (int i = 0; i < headers.names().length(); i++) {
                    getBuilder.addHeader(headers.names().getString(i), headers.get(headers.names().getString(i)).toString());
                }
            }

            Request request = getBuilder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println("get request onFailure ex=" + e.getCause());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // The listener receives code -999, which no HTTP status uses, with
                        // message, url and an empty data, but no headers key.
                        jsonObject.put("code", -999);
                        jsonObject.put("message", "network error");
                        jsonObject.put("url", url);
                        jsonObject.put("data", "");
                        if (listener != null) {
                            listener.onError(jsonObject);
                        }
                    } catch (JSONException ex) {
                        System.out.println("get request onFailure create JSONObject ex =" + e.getCause());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status, including 404 or 500, arrives through onSuccess with its number
                    // in code. Only an exception while building the envelope goes to onError.
                    try {
                        System.out.println("HttpClient getOrDelete onResponse response.message()= " + response.message());
                        System.out.println("HttpClient getOrDelete onResponse response= " + response);
                        JSONObject resultObject = getJsonFromResponse(response, url);
                        if (listener != null) {
                            listener.onSuccess(resultObject);
                        }
                    } catch (Exception e) {
                        System.out.println("HttpClient getOrDelete error = " + e.getMessage());
                        // A body that is no JSON object is reported as a failure.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        } else {
            TLog.log(TAG, "HttpClient getOrDelete params url is not allow null");
        }
    }

    private static void postOrPutOrDelete(final String url, String method, JSONObject params, JSONObject headers, final HttpClientListener listener) throws Exception {
        // Overload used by post, put and the shorter delete, with addPayLoad set to false.
        postOrPutOrDelete(url,method,params,headers,listener,false);
    }
    private static void postOrPutOrDelete(final String url, String method, JSONObject params, JSONObject headers, final HttpClientListener listener,boolean addPayLoad) throws Exception {
        if (url != null && url.length() != 0) {
            // Checked for all three verbs, so even a DELETE with nothing to send needs an empty
            // JSONObject.
            if (params == null) {
                TLog.log(TAG, "HttpClient post params  is not allow null");
                return;
            }
            Request.Builder requestBuilder = new Request.Builder();

            // The method is matched case-insensitively; anything other than post or put falls
            // through to the DELETE branch.
            if (method.toLowerCase().equals("post") || method.toLowerCase().equals("put")) {
                RequestBody body = RequestBody.create(JsonMediaType, params.toString());
                if (method.toLowerCase().equals("post")) {
                    requestBuilder.url(url).post(body);
                } else if (method.toLowerCase().equals("put")) {
                    requestBuilder.url(url).put(body);
                }
            } else {
                // DELETE carries params as query parameters and, with addPayLoad, once more as
                // the JSON body.
                RequestBody body = RequestBody.create(JsonMediaType, params.toString());
                // Example: params {"id":7} with addPayLoad false gives a DELETE to url?id=7 with
                // no body. With true, the body {"id":7} is sent as well.
                requestBuilder.url(addQueryParamsToUrl(url,params)).delete(addPayLoad ? body : null);

            }

            if (headers != null && headers.length() > 0) {
                for (int i = 0; i < headers.names().length(); i++) {
                    requestBuilder.addHeader(headers.names().getString(i), headers.get(headers.names().getString(i)).toString());
                }
            }

            Request request = requestBuilder.build();
            // Same contract as in get: envelopes on a response and -999 envelopes on failure, both
            // delivered on OkHttp's worker thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println("postOrPutOrDelete onFailure ex=" + e.getCause());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", -999);
                        jsonObject.put("message", "network error");
                        jsonObject.put("url", url);
                        jsonObject.put("data", "");
                        if (listener != null) {
                            listener.onError(jsonObject);
                        }
                    } catch (JSONException ex) {
                        System.out.println("postOrPutOrDelete onFailure create JSONObject ex =" + e.getCause());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject resultObject = getJsonFromResponse(response, url);
                        if (listener != null) {
                            listener.onSuccess(resultObject);
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        // A body that is no JSON object is reported as a failure.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        } else {
            TLog.log(TAG, "HttpClient post url is not allow null");
        }
    }

    /**
     * Appends each param as a query parameter that HttpUrl percent-encodes, keeping any query
     * already in url. JSON nulls are skipped, arrays expand into repeated keys, and other values
     * use toString. For example, {"tag":["a",null,"b"],"n":3,"x":null} adds tag=a, tag=b and n=3.
     */
    private static HttpUrl addQueryParamsToUrl(String url, JSONObject params) throws JSONException {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null && params.length() > 0) {
            for (int i = 0; i < params.names().length(); i++) {
                String urlParamKey = params.names().getString(i);
                Object value = params.get(urlParamKey);
                System.out.println("request getOrDelete params key=" + urlParamKey);
                System.out.println("request getOrDelete params value=" + value);

                // params.get yields JSONObject.NULL rather than Java null for a JSON null, so
                // isNull is the check that filters those values out.
                if (value != null && params.isNull(urlParamKey) == false) {
                    if(value instanceof JSONArray){
                        JSONArray jsonArray = (JSONArray) value;
                        for (int j = 0; j<jsonArray.length(); j++){
                            if (jsonArray.isNull(j) == false){
                                urlBuilder.addQueryParameter(urlParamKey, jsonArray.get(j).toString());
                            }
                        }
                    }else{
                        urlBuilder.addQueryParameter(urlParamKey, value.toString());
                    }
                }

            }
        }
        return urlBuilder.build();
    }






    /**
     * Builds an object with data, headers, code, message and url. data is the parsed JSON object,
     * or "" when the body is empty or starts with "<" (an HTML page). A body that is a JSON array
     * or plain text throws, and the caller reports it to the listener's onError.
     */
    private static JSONObject getJsonFromResponse(Response response, String url) throws Exception {
        // A 502 is only logged; its body is still parsed like any other.
        if (response.code() == HttpURLConnection.HTTP_BAD_GATEWAY) {
            System.out.println("getJsonFromResponse response code is 502");
        }
        // string() reads the whole body into memory and closes it, so the body cannot be read
        // again afterwards.
        String responseBodyStr = response.body().string();
        System.out.println("getJsonFromResponse responseBodyStr \uff1d " + responseBodyStr);
        JSONObject result = new JSONObject();
        boolean isStartWithHtmlTag = false;
        if(responseBodyStr.startsWith("<")){
            isStartWithHtmlTag = true;
        }
        System.out.println("getJsonFromResponse isStartWithHtmlTag \uff1d " + isStartWithHtmlTag);
        if (responseBodyStr != null && responseBodyStr.length() > 0 && isStartWithHtmlTag == false) {
            JSONObject responseBodyJson = new JSONObject(responseBodyStr);
            result.put("data", responseBodyJson);
        } else {
            result.put("data", "");
        }

        // Header names are lowercased, so readers need not match the server's casing. A header
        // sent twice, such as two Set-Cookie lines, keeps only its last value because put
        // overwrites.
        Map<String, String> headersMap = new HashMap<>();
        Headers headers = response.headers();
        int length = headers.size();
        for (int i = 0; i < length; i++) {
            System.out.println(headers.name(i) + ": " + headers.value(i));
            headersMap.put(headers.name(i).toLowerCase(), headers.value(i));
        }
        if (headers != null) {
            JSONObject headersJson = new JSONObject(headersMap);
            result.put("headers", headersJson);
        }
        result.put("code", response.code());
        result.put("message", response.message());
        // url is the string the caller passed, not the final URL after added query parameters or
        // redirects.
        result.put("url", url);
        return result;
    }
}

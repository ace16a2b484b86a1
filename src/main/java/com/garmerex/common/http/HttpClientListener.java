package com.garmerex.common.http;

import org.json.JSONObject;

/**
 * Callbacks for HttpClient. onError fires only on transport failures, and HTTP error statuses
 * arrive through onSuccess.
 */
public interface HttpClientListener {
    public void onSuccess(JSONObject data);
    public void onError(JSONObject error);
}

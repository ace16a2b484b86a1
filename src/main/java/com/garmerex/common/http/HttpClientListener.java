package com.garmerex.common.http;

import org.json.JSONObject;

/**
 * Callbacks for HttpClient. onError fires on transport failures and on a body that is no JSON
 * object, and HTTP error statuses arrive through onSuccess.
 */
public interface HttpClientListener {
    public void onSuccess(JSONObject data);
    public void onError(JSONObject error);
}

/*
 * Callbacks that receive the data of a clicked notification, one for each notification kind.
 */
package com.garmerex.common.push;

import org.json.JSONObject;

public interface PushMessageListener {
    void onClickNotification(JSONObject data);
    void onClickMessageNotification(JSONObject data);
}

/*
 * Receives a clicked notification's JSON; the manager calls only onClickNotification.
 */
package com.garmerex.alipush;

import org.json.JSONObject;

public interface PushMessageListener {
  void onClickNotification(JSONObject jsonObject);

  void onClickMessageNotification(JSONObject jsonObject);
}

/*
 * Exposes the inherited entry activity under this package without adding any behavior.
 */
package com.garmerex.malimalihome.wxapi;

import com.garmerex.wechatlib.WechatBaseEntryActivity;

public class WXEntryActivity extends WechatBaseEntryActivity {
}

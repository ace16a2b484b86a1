/*
 * Empty subclass of the SDK's VodInfo, used as the metadata passed to addFile.
 */
package com.garmerex.alivod;

import com.alibaba.sdk.android.vod.upload.model.VodInfo;

public class CubeVodInfo extends VodInfo {
}

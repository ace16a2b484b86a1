/*
 * Holds the options for a take-picture session: a cap on selected pictures, a cap on pictures
 * taken, a capture scale kept in 0..1, compression on or off, sync or async result delivery, crop
 * on or off, and a crop aspect ratio. It is Serializable so the whole object can be passed around,
 * and every setter except setAspectRatio returns this so calls can be chained.
 */
package com.garmerex.cubepictureselectorlib;

import java.io.Serializable;

public class CubeTakePictureConfig implements Serializable {

    /**
     * 最多选择图片数量
     */
    private int selectPicMaxSize = 0;
    /**
     * 拍摄照片的压缩比例 0~1
     */
    private float takePicScale = 0.5f;
    /**
     * 是否开启压缩
     */
    private boolean isCompress = true;
    /**
     * 最多拍摄多少张图片
     */
    private int picNum = 0;
    /**
     * true:同步返回
     * false:异步返回
     */
    private boolean isSync = false;
    /**
     * false:不用裁剪
     * true:拍摄后裁剪
     */
    private boolean enableCrop = false;

    /** 裁剪框比例 */
    /** 裁剪框X */
    public int aspectRatioX = 0;
    /** 裁剪框Y */
    public int aspectRatioY = 0;

    public int getSelectPicMaxSize() {
        return selectPicMaxSize;
    }

    /**
     * Stored without checks: zero is the default, and negative values are kept exactly as given.
     */
    public CubeTakePictureConfig setSelectPicMaxSize(int selectPicMaxSize) {
        this.selectPicMaxSize = selectPicMaxSize;
        return this;
    }

    /**
     * 获取拍摄照片的压缩比例
     * @return 0-1
     */
    public float getTakePicScale() {
        return takePicScale;
    }

    /**
     * 设置拍摄照片的压缩比例
     * @param compressQuality 压缩比例范围为 0-1，默认0.5
     */
    public CubeTakePictureConfig setTakePicScale(float compressQuality) {
        // Clamps to 0..1 rather than rejecting: 1.5 becomes 1.0, -0.2 becomes 0.0, and 0.7 is
        // kept; NaN fails both comparisons and is stored unchanged.
        if (compressQuality > 1.0f) {
            takePicScale = 1.0f;
        } else if (compressQuality < 0.0f) {
            takePicScale = 0.0f;
        } else {
            takePicScale = compressQuality;
        }
        return this;
    }

    public boolean isCompress() {
        return isCompress;
    }

    public CubeTakePictureConfig setCompress(boolean compress) {
        isCompress = compress;
        return this;
    }

    public int getPicNum() {
        return picNum;
    }

    public CubeTakePictureConfig setPicNum(int picNum) {
        this.picNum = picNum;
        return this;
    }

    public boolean isSync() {
        return isSync;
    }

    public CubeTakePictureConfig setSync(boolean sync) {
        isSync = sync;
        return this;
    }

    public boolean isEnableCrop() {
        return enableCrop;
    }

    public CubeTakePictureConfig setEnableCrop(boolean enableCrop) {
        this.enableCrop = enableCrop;
        return this;
    }

    /**
     * Sets both axes together and, unlike the other setters, returns nothing, so it ends a chain;
     * a zero for either axis is the default and is stored as is.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }


}

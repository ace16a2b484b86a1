/*
 * Serializable holder for picker settings, built by chaining setters that each return the same
 * object. CubePictureInterface reads the video flag, the crop flag, the aspect ratio fields and
 * the maximum picture size. For example, setSelectVideo(true) makes the picker offer only videos
 * and skips cropping.
 */
package com.garmerex.cubepictureselectorlib;

import java.io.Serializable;

/**
 * 相册选择配置项
 */
public class CubeSelectPictureConfig implements Serializable {
    //选取的最大尺寸
    private int selectPicMaxSize = 0;
    //是否需要压缩
    private boolean isCompress = true;
    //最多支持多少相片
    private int picNum = 0;
    //底部相册是否需要拍照按钮
    private boolean isCamera = true;
    //是否开启原图选择按钮
    private boolean isOpenOriginalSelect = false;
    //是否启用视频选择
    private boolean isSelectVideo = false;
    //视频录制最大允许时间
    private int recordVideoSecond = 15;
    //拍照获取单张限制
    private boolean isTakeOnlyOne;
    //是否启用裁剪。目前只限于一张图片的时候才能启用裁剪
    private boolean enableCrop = false;
    //最大文件长度
    private long maxFileLength = 0;
    //最大选取时长
    private int selectVideoMaxSecond = 0;
    /**
     * 裁剪框X轴比例
     */
    public int aspectRatioX = 0;

    /**
     * 裁剪框Y轴比例
     */
    public int aspectRatioY = 0;


    public int getSelectPicMaxSize() {
        return selectPicMaxSize;
    }

    /**
     * Negative values are stored as 0, which turns scaling off. For example, -5 becomes 0, while
     * 1080 bounds the longer side of each picked or cropped image to 1080 pixels.
     */
    public CubeSelectPictureConfig setSelectPicMaxSize(int selectPicMaxSize) {
        if (selectPicMaxSize < 0) {
            this.selectPicMaxSize = 0;
            return this;
        }
        this.selectPicMaxSize = selectPicMaxSize;
        return this;
    }

    public boolean isCompress() {
        return isCompress;
    }

    public CubeSelectPictureConfig setCompress(boolean compress) {
        isCompress = compress;
        return this;
    }

    public int getPicNum() {
        return picNum;
    }

    public CubeSelectPictureConfig setPicNum(int picNum) {
        this.picNum = picNum;
        return this;
    }

    public boolean isOpenOriginalSelect() {
        return isOpenOriginalSelect;
    }

    public CubeSelectPictureConfig setOpenOriginalSelect(boolean openOriginalSelect) {
        isOpenOriginalSelect = openOriginalSelect;
        return this;
    }

    public boolean isSelectVideo() {
        return isSelectVideo;
    }

    public CubeSelectPictureConfig setSelectVideo(boolean selectVideo) {
        isSelectVideo = selectVideo;
        return this;
    }

    public boolean isEnableCrop() {
        return enableCrop;
    }

    /**
     * Takes effect only while isSelectVideo is false; a single-image pick then opens the crop
     * screen instead of being saved directly.
     */
    public CubeSelectPictureConfig setEnableCrop(boolean enableCrop) {
        this.enableCrop = enableCrop;
        return this;
    }

    public long getMaxFileLength() {
        return maxFileLength;
    }

    public CubeSelectPictureConfig setMaxFileLength(long maxFileLength) {
        this.maxFileLength = maxFileLength;
        return this;
    }

    public int getRecordVideoSecond() {
        return recordVideoSecond;
    }

    public CubeSelectPictureConfig setRecordVideoSecond(int recordVideoSecond) {
        this.recordVideoSecond = recordVideoSecond;
        return this;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public CubeSelectPictureConfig setCamera(boolean camera) {
        isCamera = camera;
        return this;
    }

    public boolean isTakeOnlyOne() {
        return isTakeOnlyOne;
    }

    public CubeSelectPictureConfig setTakeOnlyOne(boolean takeOnlyOne) {
        isTakeOnlyOne = takeOnlyOne;
        return this;
    }

    public int getSelectVideoMaxSecond() {
        return selectVideoMaxSecond;
    }

    public CubeSelectPictureConfig setSelectVideoMaxSecond(int selectVideoMaxSecond) {
        this.selectVideoMaxSecond = selectVideoMaxSecond;
        return this;
    }

    /**
     * 裁剪比例（两者均大于0时按比例裁剪，否则启用自由裁剪）
     * @param ax 裁剪框X轴比例
     * @param ay 裁剪框Y轴比例
     */
    public CubeSelectPictureConfig setAspectRatio(int ax, int ay) {
        // Values are stored without checks. For example, (1, 1) gives a square crop frame, while
        // (4, 0) or negative values make startCrop fall back to free-style cropping.
        this.aspectRatioX = ax;
        this.aspectRatioY = ay;
        return this;
    }
}

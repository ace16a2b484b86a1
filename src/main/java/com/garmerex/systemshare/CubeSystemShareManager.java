/*
 * Passes file paths received from other apps to a single listener, and holds the latest path while
 * no listener is registered so that it is delivered when one registers. One process-wide instance
 * is created lazily by the holder class on the first getInstance call. It also opens the system
 * share sheet to send a text link to another app.
 */
package com.garmerex.systemshare;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class CubeSystemShareManager {
    public static String TAG = "CubeSystemShareManager";

    /**
     * Only one pending path is kept: a second arrival before registration replaces the first, and
     * delivery clears it.
     */
    private String filePath;

    private CubeSystemShareListener listener;


    //构造函数
    private CubeSystemShareManager() {}
    //静态内部类创建实例
    private static class CubeSystemShareManagerInstance {
        static CubeSystemShareManager Instance = new CubeSystemShareManager();
    }
    //提供获取单例的静态方法
    public static CubeSystemShareManager getInstance() {
        return CubeSystemShareManagerInstance.Instance;
    }

    public void registerReceiveShareFileListener(CubeSystemShareListener  listener) {
        Log.w(TAG,"registerReceiveShareFileListener");
        this.listener = listener;

        if (this.filePath != null) {
            Log.i(TAG,"registerReceiveShareFileListener this.filePath != null");
            this.listener.onReceiveShareFile(this.filePath);
            Log.i(TAG,"registerReceiveShareFileListener after this.listener.onReceiveShareFile, clear this.filePath");
            this.filePath = null;
        }
    }

    public void onReceiveShareFile(String filePath) {
        Log.w(TAG,"onReceiveShareFile");

        if (this.listener != null) {
            Log.w(TAG,"onReceiveShareFile listener != null");
            this.listener.onReceiveShareFile(filePath);
            Log.i(TAG,"onReceiveShareFile after this.listener.onReceiveShareFile, clear this.filePath");
            this.filePath = null;
        } else {
            Log.w(TAG,"onReceiveShareFile this.filePath = filePath");
            this.filePath = filePath;
        }
    }

    public void shareLinkToSystemApp(String sharedLink, Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedLink);
        Intent shareIntent = Intent.createChooser(sendIntent, "分享链接到");

        // 检查是否有应用可以处理这个Intent
        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(shareIntent);
        } else {
            // 如果没有应用可以处理，显示一个提示信息
            Toast.makeText(context, "没有可用的分享应用", Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Callback that is given the path of a file received from another app.
 */
package com.garmerex.systemshare;

public interface CubeSystemShareListener {
    public void onReceiveShareFile(String filePath);
}

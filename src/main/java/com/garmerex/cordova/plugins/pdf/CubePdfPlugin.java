/*
 * Forwards PDF and image preview and print requests from Cordova to the PdfInterface singleton,
 * reading arguments by position from the JSON array. Missing arguments become empty strings
 * through optString rather than errors. Only coolMethod answers through callbackContext. The
 * preview and print actions return true without sending a result, and print progress, completion
 * and errors go only to the Android log.
 */
package com.garmerex.cordova.plugins.pdf;

import android.util.Log;

import com.garmerex.pdf.interfac.OnPdfLoadingListener;
import com.garmerex.pdf.interfac.OnPrintPdfWithPicPathsListener;
import com.garmerex.pdf.interfac.PdfInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CubePdfPlugin extends CordovaPlugin{
    /**
     * An unknown action returns false, which Cordova reports to JavaScript as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("previewPdf")) {
            this.previewPdf(args);
            return true;
        } else if (action.equals("previewImage")) {
            this.previewImage(args);
            return true;
        } else if (action.equals("printPdf")) {
            this.printPdf(args, callbackContext);
            return true;
        } else if (action.equals("printPdfWithPicPaths")) {
            this.printPdfWithPicPaths(args, callbackContext);
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Arguments arrive in the order url, type, title, but PdfInterface takes type before url, so
     * the first two change places in the call.
     */
    private void previewPdf(JSONArray args) throws JSONException {
        String pdfUrl = args.optString(0);
        String type = args.optString(1);
        String title = args.optString(2);
        PdfInterface.getInstance().previewPdf(cordova.getActivity(), type, pdfUrl, title);
    }

    /**
     * Reads the same argument order as previewPdf and hands the values to the picture-based
     * preview instead.
     */
    private void previewImage(JSONArray args) throws JSONException {
        String pdfUrl = args.optString(0);
        String type = args.optString(1);
        String title = args.optString(2);
        PdfInterface.getInstance().previewPdfWithPic(cordova.getActivity(), type, pdfUrl, title);
    }

    private void printPdf(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String pdfUrl = args.optString(0);
        // The listener only logs, so the JavaScript caller is told neither of completion nor of
        // failure.
        PdfInterface.getInstance().printWithPdfPath(cordova.getActivity(), pdfUrl, new OnPdfLoadingListener() {
            @Override
            public void onLoading(int progress) {
                Log.i("CommonUtilsPlugin","printPdf progress="+progress);
            }

            @Override
            public void onComplete(String localPath) {
                 Log.i("CommonUtilsPlugin","printPdf onComplete localPath="+localPath);
            }

            @Override
            public void onError() {
                Log.i("CommonUtilsPlugin","printPdf onError");
            }
        });
    }

    private void printPdfWithPicPaths(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[0] is passed unchanged to PdfInterface as one string.
        String picPaths = args.optString(0);
        PdfInterface.getInstance().printWithPicPaths(cordova.getActivity(), picPaths, new OnPrintPdfWithPicPathsListener() {
            @Override
            public void onComplete() {
                Log.i("CommonUtilsPlugin","printWithPicPaths onComplete");
            }

            @Override
            public void onError() {
                Log.i("CommonUtilsPlugin","printWithPicPaths onError");
            }
        });
    }
}

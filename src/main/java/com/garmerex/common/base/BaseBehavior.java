/*
 * Declares the shared UI actions that screens need: toasts, a modal wait dialog, launching another
 * screen with or without a result, and hiding the soft keyboard. SimpleBehavior is the one
 * implementation and wraps either an activity or a fragment. Resource-id and no-argument overloads
 * turn into text through the captured context and then call the string version. Screen launches
 * build an explicit Intent and send it through whichever host is set. Actions that need the
 * context do nothing when it is null.
 */
package com.garmerex.common.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garmerex.common.R;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;

public interface BaseBehavior {
    void showToast(int resId);

    void showToast(String msg);

    void showWaitDialog();

    void showWaitDialog(int resId);

    void showWaitDialog(String msg);

    void hideWaitDialog();

    void startActivity(Class<?> clazz);

    void startActivity(Class<?> clazz, Bundle bundle);

    void startActivityForResult(Class<?> clazz, int requestCode);

    void startActivityForResult(Class<?> clazz, int requestCode, Bundle bundle);

    void hideKeyboard();

    class SimpleBehavior implements BaseBehavior{

        /**
         * Only one of activity and fragment is non-null, chosen by the constructor used. The
         * context comes from whichever one is set.
         */
        private Activity activity;
        private Fragment fragment;
        private Context context;
        private BaseDialog materialDialog = null;

        public SimpleBehavior(Activity activity) {
            this.fragment = null;
            this.activity = activity;
            this.context = activity;
        }

        public SimpleBehavior(Fragment fragment) {
            this.activity = null;
            this.fragment = fragment;
            // The context is read once here. If the fragment is not yet attached it is null, and
            // every context-guarded action below stays a no-op for this helper's whole life, even
            // after the fragment attaches.
            this.context = fragment.getContext();

        }

        @Override
        public void showToast(int resId) {
            if (context != null) {
                showToast(context.getString(resId));
            }
        }

        @Override
        public void showToast(String msg) {
            if (context != null) {
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                // Centered instead of the default bottom position, with zero x and y offsets.
                toast.setGravity(Gravity.CENTER, 0, 0); // 显示在屏幕中间
                toast.show();
            }
        }

        @Override
        public void showWaitDialog() {
            if (context != null) {
                showWaitDialog(context.getString(R.string.common_common_loading_hint));
            }
        }

        @Override
        public void showWaitDialog(int resId) {
            if (context != null) {
                showWaitDialog(context.getString(resId));
            }
        }

        /**
         * Not guarded by the context, because the dialog library shows the wait dialog through a
         * static call. The no-argument overload reaches here with the common loading hint string.
         */
        @Override
        public void showWaitDialog(String msg) {

            WaitDialog.show(msg);
        }

        @Override
        public void hideWaitDialog() {
            WaitDialog.dismiss();
        }

        @Override
        public void startActivity(Class<?> clazz) {
            startActivity(clazz, null);
        }

        @Override
        public void startActivity(Class<?> clazz, Bundle bundle) {
            // Bundle extras are copied into the Intent only when a bundle is given; the
            // single-argument overload passes null. The activity host is preferred, and the
            // fragment is used only when no activity was passed in.
            if (context != null) {
                Intent intent = new Intent(context, clazz);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                if (activity != null) {
                    activity.startActivity(intent);
                } else if (fragment != null) {
                    fragment.startActivity(intent);
                }
            }
        }

        @Override
        public void startActivityForResult(Class<?> clazz, int requestCode) {
            startActivityForResult(clazz, requestCode, null);
        }

        @Override
        public void startActivityForResult(Class<?> clazz, int requestCode, Bundle bundle) {
            // Same host choice as startActivity. The requestCode comes back in the host's result
            // callback, so hosts tell results apart by it.
            if (context != null) {
                Intent intent = new Intent(context, clazz);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                if (activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                } else if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode);
                }
            }
        }

        @Override
        public void hideKeyboard() {
            // A fragment-based helper looks up its host activity at call time, so this works once
            // the fragment is attached, even if it was detached when the helper was built.
            Activity act = this.activity;
            if (act == null && fragment != null) {
                act = fragment.getActivity();
            }

            // Skipped when the window's soft input mode equals exactly the always-hidden state, or
            // when no view has focus, because the window token comes from the focused view.
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with the forced flag on screen.
            if (act != null && act.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                if (act.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(act.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }
}

/*
 * Base fragment that registers itself on Gato's event bus in onCreate and unregisters in
 * onDestroy. It gives subclasses a network check that explains a failure in a toast, a toast
 * helper and one reusable progress dialog. Each helper checks getActivity() first, so it does
 * nothing while the fragment is detached.
 */
package com.cyvenia.security;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvenia.utils.Utility;

public class BaseFragment extends Fragment {

    private Dialog mProgressDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus does not keep the destroyed
        // fragment.
        Gato.getBus().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gato.getBus().register(this);
    }

    /**
     * True only when attached and connected. Attached but offline shows the network toast and
     * returns false; detached returns false without a toast.
     */
    protected boolean isNetConneted() {
        if (getActivity() != null) {
            if (Utility.isNetworkConnected(getContext())) {
                return true;
            } else {
                showToast(getString(R.string.network_not_connected));
            }
        }
        return false;
    }

    /**
     * Null or empty text is ignored.
     */
    protected void showToast(String toast) {
        if (getActivity() != null && !TextUtils.isEmpty(toast)) {
            Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One dialog per fragment, built on first use with the progress layout and reused after that.
     */
    protected void showDialog() {// 显示数据获取的提示
        if (getActivity() != null) {
            if (mProgressDialog == null) {
                mProgressDialog = new Dialog(getActivity(), R.style.gjjProgressDialog);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setContentView(R.layout.progress_dialog_content);
            }
            mProgressDialog.show();
        }
    }

    /**
     * Has no effect until showDialog has built the dialog.
     */
    protected void setProgressDialogCancelable(boolean cancelable) {
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelable);
        }
    }

    /**
     * Does nothing if the dialog was never built or is not showing.
     */
    protected void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}

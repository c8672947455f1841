/*
 * Base for the app's screens. Each activity is registered with the shared event bus for its whole
 * life, gets an up button that finishes it, and can use helpers for toasts, network checks and a
 * progress dialog. The mStopped flag is set in onStop and cleared in onStart. Together with
 * isFinishing, it lets subclasses skip UI work once the screen is no longer visible.
 */
package com.cyvenia.security;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.cyvenia.utils.Utility;

public class BaseActivity extends AppCompatActivity {

    private Dialog mProgressDialog;
    private boolean mStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so a subclass's @Subscribe methods get
        // bus events from creation to destruction, even while the activity is stopped.
        Gato.getBus().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity is destroyed, so a dialog that is still showing does not
        // outlive its window.
        dismissDialog();
        super.onDestroy();
        Gato.getBus().unregister(this);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isNetConneted() {
        if (Utility.isNetworkConnected(this)) {
            return true;
        }
        // Tells the user why the action is skipped, so callers only need to check the return
        // value.
        showToast(R.string.network_not_connected);
        return false;
    }

    protected void showToast(String toast) {
        if (!TextUtils.isEmpty(toast)) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    protected void showErrorToast(String desc) {
        // A null or empty desc falls back to the generic error string.
        showToast(TextUtils.isEmpty(desc) ? getString(R.string.friendly_error_toast) : desc);
    }

    protected void showDialog() {// 显示数据获取的提示
        if (mProgressDialog == null) {
            // Created once and reused, so later calls only show it again.
            mProgressDialog = new Dialog(this, R.style.gjjProgressDialog);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setContentView(R.layout.progress_dialog_content);
        }
        mProgressDialog.show();
    }

    protected void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected boolean isStop() {
        // True after onStop or once finish has been called; use it, for example, to ignore a
        // network reply that arrives after the user has left.
        return mStopped || isFinishing();
    }
}

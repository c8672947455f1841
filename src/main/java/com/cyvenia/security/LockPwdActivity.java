/*
 * Runs a gesture-pattern lock screen in one of three modes, chosen by an Intent extra: check the
 * stored pattern, set a new one (draw, then draw again), or reset (check the old pattern, then
 * draw a new one twice). The static factory methods build the launching Intent, and onCreate reads
 * the mode from it and picks the first drawing step. LockPwdView then hands each finished pattern
 * to onCheckLockPwd, which advances mShowType and refreshes the hint through updateShowType. The
 * pattern is kept in shared preferences under "LOCK_PWD" plus the current USER_OPEN_ID, stored as
 * a digest from encryptLockPwd. On success an optional follow-up Intent is started and the
 * activity finishes.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cyvenia.eventbus.HeaderimgChangeEvent;
import com.cyvenia.ui.LockPwdView;
import com.cyvenia.ui.ViewHolder;
import com.cyvenia.utils.Utility;
import com.squareup.otto.Subscribe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 确认密码 ，设置新的密码
 */
public class LockPwdActivity extends BaseActivity implements LockPwdView.ILockPwdCallback, View.OnClickListener {
    private static final String TAG = "LockPwdActivity";
    // 解锁或设置完成后要跳转的 Intent
    private static final String PARAM_AFTER_SETUP = "PARAM_AFTER_SETUP";
    /**
     * Key of the int extra that selects the mode; onCreate throws if it is missing or holds an
     * unknown value.
     */
    private static final String PARAM_SETUP_TYPE = "PARAM_SETUP_TYPE";
    // 更新密码时，因为需要验证旧密码，操作新密码，需要设置为不同的状态
    private static final int SETUP_TYPE_NEW_SET = 0;
    private static final int SETUP_TYPE_RESET_PWD = 1;
    private static final int SETUP_TYPE_CHECK_PWD = 2;
    /**
     * Source-only marker with no value list attached, so it labels the int fields without limiting
     * what they may hold.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface SETUP_TYPE {
    }

    /**
     * Drawing steps use 11 to 13, so they never overlap the mode values 0 to 2.
     */
    private static final int SHOW_TYPE_OLD_PWD = 11;
    private static final int SHOW_TYPE_NEW_PWD = 12;
    private static final int SHOW_TYPE_RE_NEW_PWD = 13;
    @Retention(RetentionPolicy.SOURCE)
    private @interface SHOW_TYPE {
    }
    @SETUP_TYPE
    private int mSetupType;
    /**
     * Set mode moves NEW_PWD to RE_NEW_PWD; reset mode moves OLD_PWD to NEW_PWD to RE_NEW_PWD; a
     * mismatched repeat drops back to NEW_PWD.
     */
    @SHOW_TYPE
    private int mShowType;
    /**
     * First drawing of the new pattern, held until checkRNewPwd compares the repeat against it.
     */
    private String mNewPwd;
    private View mRootView;
    private SimpleDraweeView mDraweeView;
    /**
     * Check mode with no follow-up Intent, so a correct pattern only finishes this activity.
     */
    public static Intent getCheckPwdIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_CHECK_PWD);
        return intent;
    }

    /**
     * Check mode; after a correct pattern the wrapped intent is started. LoginActivity uses this
     * when the user already has a stored pattern.
     */
    public static Intent getCheckPwdIntent(Context context, Intent intent) {
        Intent lockIntent = new Intent(context, LockPwdActivity.class);
        lockIntent.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_CHECK_PWD);
        lockIntent.putExtra(PARAM_AFTER_SETUP,intent);
        return lockIntent;
    }

    /**
     * Set mode; the wrapped intent is started once the new pattern has been saved.
     */
    public static Intent getSetupPwdIntent(Context context, Intent intent) {
        Intent lockIntent = new Intent(context, LockPwdActivity.class);
        lockIntent.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_NEW_SET);
        lockIntent.putExtra(PARAM_AFTER_SETUP, intent);
        return lockIntent;
    }

    /**
     * Reset mode carries no follow-up, so a successful save just finishes.
     */
    public static Intent getResetPwdIntent(Context context) {
        Intent lockIntent = new Intent(context, LockPwdActivity.class);
        lockIntent.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_RESET_PWD);
        return lockIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);
        // initView needs the layout inflated above, and the two update calls below need the
        // mRootView it assigns.
        initView();

        // The default of -1 matches no mode, so a launch without the extra reaches the throw.
        int type = getIntent().getIntExtra(PARAM_SETUP_TYPE, -1);
        if (type == SETUP_TYPE_CHECK_PWD) {
            mSetupType = SETUP_TYPE_CHECK_PWD;
            mShowType = SHOW_TYPE_OLD_PWD;
        } else if (type == SETUP_TYPE_NEW_SET) {
            mSetupType = SETUP_TYPE_NEW_SET;
            mShowType = SHOW_TYPE_NEW_PWD;
        } else if (type == SETUP_TYPE_RESET_PWD) {
            mSetupType = SETUP_TYPE_RESET_PWD;
            mShowType = SHOW_TYPE_OLD_PWD;
        } else {
            throw new RuntimeException("参数异常！");
        }

        updateSetupType();
        updateShowType();
    }

    private void initView() {
        mRootView = findViewById(R.id.rootView);
        LockPwdView lpv = (LockPwdView) mRootView.findViewById(R.id.lock_pwd);
        // Registering here routes every completed pattern into onCheckLockPwd.
        lpv.setPwdCallback(this);
        findViewById(R.id.forget_lock_pwd).setOnClickListener(this);
        findViewById(R.id.use_other_account).setOnClickListener(this);
        mDraweeView = (SimpleDraweeView) findViewById(R.id.user_image);
        updateUserImage();
    }

    private void updateUserImage(){
        Log.i(TAG,"更新用户头像~");
        // The avatar URL is read from preferences here and again whenever a HeaderimgChangeEvent
        // arrives.
        String url = Utility.getSpData(this,"USER_IMG_URL");
        // When the URL is empty or missing, the image from the layout is left unchanged.
        if (!TextUtils.isEmpty(url))
        mDraweeView.setImageURI(Uri.parse(url));
    }

    private void updateSetupType() {
        // Only check mode leaves lock_pwd_extra visible; INVISIBLE keeps its space, so the layout
        // does not shift between modes.
        switch (mSetupType) {
            case SETUP_TYPE_NEW_SET:
                ViewHolder.get(mRootView,R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
            case SETUP_TYPE_RESET_PWD:
                ViewHolder.get(mRootView,R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
            case SETUP_TYPE_CHECK_PWD:
                break;
        }
    }

    private void updateShowType() {
        TextView mLockHint = (TextView) ViewHolder.get(mRootView, R.id.lock_hint);
        String hintMsg = null;

        // The hint depends on both fields; for example, reset mode with NEW_PWD shows the "draw
        // new pattern" text.
        if (mSetupType == SETUP_TYPE_CHECK_PWD) {
            hintMsg = "请输入手势密码";
        } else if (mSetupType == SETUP_TYPE_NEW_SET) {
            if (mShowType == SHOW_TYPE_NEW_PWD) {
                hintMsg = "绘制解锁图案";
            } else {
                hintMsg = "请再次绘制解锁图案";
            }
        } else if (mSetupType == SETUP_TYPE_RESET_PWD) {
            if (mShowType == SHOW_TYPE_OLD_PWD) {
                hintMsg = "绘制旧解锁图案";
            } else if (mShowType == SHOW_TYPE_NEW_PWD) {
                hintMsg = "绘制新解锁图案";
            } else {
                hintMsg = "请再次绘制解锁图案";
            }
        }
        mLockHint.setText(hintMsg);
    }

    @Override
    public void onClick(View v) {
        // 忘记手势密码 / 使用其他账号: 回到账号密码登录, 忘记时清除该用户的手势密码以便登录后重新设置
        if (v.getId() == R.id.forget_lock_pwd) {
            // The key is built the same way as in checkUserPwd and setupNewPwd, so writing null
            // clears this user's pattern and the next login routes to set mode.
            Utility.setSpData(getApplicationContext(), "LOCK_PWD" + Utility.getSpData(this, "USER_OPEN_ID"), null);
        }
        // Both buttons clear the token and return to password login; only the forget button also
        // drops the stored pattern.
        Utility.setUserToken(getApplicationContext(), null);
        LoginActivity.startLogin(this);
        finish();
    }

    // 检测锁屏密码是否正确
    @Override
    public boolean onCheckLockPwd(int pointCount, String split, String pwd) {
        // The boolean goes back to LockPwdView: false for a short, wrong or mismatched pattern,
        // true when the step is accepted.
        boolean flag = true;

        // A pattern of fewer than 3 points is rejected before any mode logic runs.
        if (pwd == null || pointCount < 3) {
            showToast("密码长度过短！");
            flag = false;
        } else if (flag) {
            if (mSetupType == SETUP_TYPE_CHECK_PWD) {
                flag = checkUserPwd(pwd);
                if (flag) {
                    showToast("解锁成功！");
                    // Present only when launched through the two-argument getCheckPwdIntent;
                    // otherwise null.
                    Intent intent = getIntent().getParcelableExtra(PARAM_AFTER_SETUP);
                    if (intent != null) {
                        startActivity(intent);
                    }
                    finish();
                } else {
                    showToast("密码错误！");
                }
            } else if (mSetupType == SETUP_TYPE_NEW_SET) {
                if (mShowType == SHOW_TYPE_NEW_PWD) {
                    // The first drawing is kept in memory only; nothing is saved until the repeat
                    // matches.
                    mNewPwd = pwd;
                    mShowType = SHOW_TYPE_RE_NEW_PWD;
                    updateShowType();
                } else {
                    flag = checkRNewPwd(pwd);
                }
            } else {
                if (mShowType == SHOW_TYPE_OLD_PWD) {
                    flag = checkUserPwd(pwd);
                    if (flag) {
                        showToast("绘制新的解锁图案");
                        mShowType = SHOW_TYPE_NEW_PWD;
                        updateShowType();
                    } else {
                        showToast("解锁图案错误！");
                    }
                } else if (mShowType == SHOW_TYPE_NEW_PWD) {
                    mNewPwd = pwd;
                    mShowType = SHOW_TYPE_RE_NEW_PWD;
                    updateShowType();
                } else {
                    flag = checkRNewPwd(pwd);
                }
            }
        }
        return flag;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In check mode the back key is consumed, so the lock screen cannot be dismissed with
        // back; other keys and other modes behave as normal.
        if (mSetupType == SETUP_TYPE_CHECK_PWD && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * If mNewPwd is empty, this drawing becomes the first one and true is returned. A mismatch
     * returns false and goes back to NEW_PWD, where the next drawing overwrites mNewPwd. A match
     * saves the pattern and finishes.
     */
    private boolean checkRNewPwd(String pwd) {
        boolean flag = true;
        if (TextUtils.isEmpty(mNewPwd)) {
            Log.e(TAG, "SETUP_TYPE_NEW_SET  SHOW_TYPE_RE_NEW_PWD  mNewPwd = null !");
            mNewPwd = pwd;
            mShowType = SHOW_TYPE_RE_NEW_PWD;
            updateShowType();
        } else {
            if (!mNewPwd.equals(pwd)) {
                flag = false;
                showToast("绘制解锁图案不匹配，请重新输入");
                mShowType = SHOW_TYPE_NEW_PWD;
                updateShowType();
            } else {
                setupNewPwd(pwd);
            }
        }
        return flag;
    }

    /**
     * With no stored pattern, oldPwd is null, so both comparisons fail and false is returned.
     */
    private boolean checkUserPwd(String pwd) {
        boolean flag = true;
        String key = "LOCK_PWD"+Utility.getSpData(this,"USER_OPEN_ID");
        String oldPwd = Utility.getSpData(this,key);
        // The digest has to be produced exactly as setupNewPwd produced it, or no stored pattern
        // will match.
        flag = encryptLockPwd(pwd).equals(oldPwd);
        if (!flag && pwd.equals(oldPwd)) {
            // 旧版本以明文保存的图案，校验通过后改存为摘要
            Utility.setSpData(getApplicationContext(),key,encryptLockPwd(pwd));
            flag = true;
        }
        return flag;
    }

    private void setupNewPwd(String pwd) {
        // Writes the digest under this user's key, then continues to the follow-up Intent, if any,
        // and closes.
        Utility.setSpData(getApplicationContext(),"LOCK_PWD"+Utility.getSpData(this,"USER_OPEN_ID"),encryptLockPwd(pwd));
        showToast("设置锁屏密码成功!");
        Intent intent = getIntent().getParcelableExtra(PARAM_AFTER_SETUP);
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    private String encryptLockPwd(String pwd) {
        // Appends a fixed suffix before hashing with Utility.getMd5; changing either the suffix or
        // the call makes every stored pattern fail checkUserPwd.
        return Utility.getMd5(pwd + "gato", false);
    }

    /**
     * Called through the Otto bus when a HeaderimgChangeEvent is posted; it reloads the avatar
     * from preferences.
     */
    @Subscribe
    public void onHeaderimgChangeEvent(HeaderimgChangeEvent event) {
        updateUserImage();
    }
}

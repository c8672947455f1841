/*
 * Hosts four tabs on one screen and swaps a device, alarm, collection and personal fragment inside
 * the R.id.fragment container. initView builds the toolbar, sends tab and toolbar clicks to
 * onClick, creates all four fragments once and adds the device fragment first. A tab click goes
 * through switchTab, which recolours every tab label and icon, sets the toolbar title and the
 * toolbar's action view, then calls showFragment to add or reveal the chosen fragment and hide the
 * rest in one transaction. The alarm filter label keeps its text in mCurrentState and announces
 * each change on the Gato bus.
 */
package com.cyvenia.security;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvenia.eventbus.AlarmFilterChange;

import java.util.List;

/**
 * The activity is its own click listener, so one onClick handles the four tabs and both toolbar
 * controls by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTabOne;
    private TextView mTabAlarm;
    private TextView mTabCollect;
    private TextView mTabMe;

    private Toolbar mToolBar;

    /**
     * Each fragment is created once in initView and then reused. Switching tabs hides fragments
     * rather than removing them, so a fragment's state survives tab changes.
     */
    private FragmentDevice mFragmentDevice;
    private FragmentAlarm mFragmentAlarm;
    private FragmentCollection mFragmentCollection;
    private FragmentMe mFragmentMe;

    /**
     * Text of the alarm filter label, flipped between "未处理" and "全部" by onClick. It is kept here
     * so the label shows the last choice each time the alarm tab is reopened.
     */
    private String mCurrentState = "未处理";

    private ImageView mAddDevice;
    private TextView mAlarmState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs start again on the device tab, so no fragment is restored under it.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        initView();
    }

    /**
     * This must run after setContentView, because every view is looked up in the activity's
     * layout. The toolbar is set as the support action bar before the getSupportActionBar calls,
     * so those calls act on it.
     */
    private void initView() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("设备");
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mTabOne = (TextView) findViewById(R.id.tab_one);
        mTabAlarm = (TextView) findViewById(R.id.tab_two);
        mTabCollect = (TextView) findViewById(R.id.tab_three);
        mTabMe = (TextView) findViewById(R.id.tab_four);

        mTabOne.setOnClickListener(this);
        mTabAlarm.setOnClickListener(this);
        mTabCollect.setOnClickListener(this);
        mTabMe.setOnClickListener(this);

        mFragmentAlarm = new FragmentAlarm();
        mFragmentCollection = new FragmentCollection();
        mFragmentDevice = new FragmentDevice();
        mFragmentMe = new FragmentMe();

        // Only the device fragment is added at start; showFragment adds each other fragment the
        // first time its tab is chosen. No switchTab call is made here, so the first tab colours
        // and the toolbar buttons' visibility come from the layout.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment, mFragmentDevice).commit();

        mAddDevice = (ImageView) findViewById(R.id.add_device);
        mAddDevice.setOnClickListener(this);
        mAlarmState = (TextView) findViewById(R.id.alarm_state);
        mAlarmState.setOnClickListener(this);
    }

    /**
     * Positions 0 to 3 match tabs one to four; any other value matches no case and changes
     * nothing. Each case sets all four tabs explicitly, so the result never depends on which tab
     * was selected before.
     */
    private void switchTab(int position) {
        int selectColor = ContextCompat.getColor(this, R.color.tab_selected);
        int tabNonSelected = ContextCompat.getColor(this, R.color.tab_non_selected);

        switch (position) {
            case 0:
                mToolBar.setTitle("设备");
                mTabOne.setTextColor(selectColor);
                mTabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_one_selected, 0, 0);
                mTabAlarm.setTextColor(tabNonSelected);
                mTabAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_two, 0, 0);
                mTabCollect.setTextColor(tabNonSelected);
                mTabCollect.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_three, 0, 0);
                mTabMe.setTextColor(tabNonSelected);
                mTabMe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_four, 0, 0);
                showFragment(getSupportFragmentManager().beginTransaction(), mFragmentDevice);
                // Only the device tab shows the add-device button and only the alarm tab shows the
                // filter label; the other tabs hide both.
                mAddDevice.setVisibility(View.VISIBLE);
                mAlarmState.setVisibility(View.GONE);
                break;
            case 1:
                mToolBar.setTitle("报警");
                mTabOne.setTextColor(tabNonSelected);
                mTabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_one, 0, 0);
                mTabAlarm.setTextColor(selectColor);
                mTabAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_two_selected, 0, 0);
                mTabCollect.setTextColor(tabNonSelected);
                mTabCollect.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_three, 0, 0);
                mTabMe.setTextColor(tabNonSelected);
                mTabMe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_four, 0, 0);
                showFragment(getSupportFragmentManager().beginTransaction(), mFragmentAlarm);
                mAddDevice.setVisibility(View.GONE);
                mAlarmState.setVisibility(View.VISIBLE);
                // The label is restored from mCurrentState, so a filter chosen earlier is still
                // shown after visiting other tabs.
                mAlarmState.setText(mCurrentState);
                break;
            case 2:
                mToolBar.setTitle("收藏");
                mTabOne.setTextColor(tabNonSelected);
                mTabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_one, 0, 0);
                mTabAlarm.setTextColor(tabNonSelected);
                mTabAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_two, 0, 0);
                mTabCollect.setTextColor(selectColor);
                mTabCollect.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_three_selected, 0, 0);
                mTabMe.setTextColor(tabNonSelected);
                mTabMe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_four, 0, 0);
                showFragment(getSupportFragmentManager().beginTransaction(), mFragmentCollection);
                mAddDevice.setVisibility(View.GONE);
                mAlarmState.setVisibility(View.GONE);
                break;
            case 3:
                mToolBar.setTitle("我");
                mTabOne.setTextColor(tabNonSelected);
                mTabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_one, 0, 0);
                mTabAlarm.setTextColor(tabNonSelected);
                mTabAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_two, 0, 0);
                mTabCollect.setTextColor(tabNonSelected);
                mTabCollect.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_three, 0, 0);
                mTabMe.setTextColor(selectColor);
                mTabMe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_four_selected, 0, 0);
                showFragment(getSupportFragmentManager().beginTransaction(), mFragmentMe);
                mAddDevice.setVisibility(View.GONE);
                mAlarmState.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The whole switch is built in the caller's transaction and committed once, so the chosen
     * fragment appears and the others disappear together. A fragment that is not yet added is
     * placed in the container, and every other fragment in the manager's list is hidden, skipping
     * null entries. An added fragment is shown and the rest are hidden. For example, the first tap
     * on the alarm tab adds mFragmentAlarm and hides mFragmentDevice; a later tap only shows it
     * again.
     */
    private void showFragment(FragmentTransaction transaction, BaseFragment fragment) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        if (!fragment.isAdded()) {
            transaction.add(R.id.fragment, fragment);
            for (Fragment f : fragmentList) {
                if (f != null && f != fragment)
                    transaction.hide(f);
            }
        } else {
            for (Fragment f : fragmentList) {
                if (f != fragment)
                    transaction.hide(f);
                else if (!fragment.isAdded())
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment, mFragmentMe);
                else
                    transaction.show(fragment);
            }
        }

        transaction.commit();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_one:
                switchTab(0);
                break;
            case R.id.tab_two:
                switchTab(1);
                break;
            case R.id.tab_three:
                switchTab(2);
                break;
            case R.id.tab_four:
                switchTab(3);
                break;
            case R.id.add_device:
                AddDeviceActivity.startAddPage(this);
                break;
            case R.id.alarm_state:
                // Each tap flips the label and posts the matching AlarmFilterChange. From "未处理" it
                // posts 0 and shows "全部"; from "全部" it posts 1 and shows "未处理". The post happens
                // before the label text changes.
                if (mCurrentState.equals("未处理")) {
                    Gato.getBus().post(new AlarmFilterChange(0));
                    mCurrentState = "全部";
                    mAlarmState.setText(mCurrentState);
                } else {
                    Gato.getBus().post(new AlarmFilterChange(1));
                    mCurrentState = "未处理";
                    mAlarmState.setText(mCurrentState);
                }
                break;
        }
    }
}

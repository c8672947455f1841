/*
 * Shows the device-management screen with a toolbar and a FragmentDevice in its container. The add
 * button opens the add-device page, and startDevicePage is the static entry point for opening this
 * activity.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class GalaxyDeviceActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galaxy_device);
        Toolbar mToolBar= (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("中心设备管理");
        setSupportActionBar(mToolBar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);

        FragmentManager manager=getSupportFragmentManager();
        // The fragment is added only when the container is empty, so a recreated activity keeps
        // the restored fragment instead of adding a second one.
        if(manager.findFragmentById(R.id.container)==null){
            FragmentTransaction transaction=manager.beginTransaction();
            transaction.add(R.id.container,new FragmentDevice());
            transaction.commit();
        }
        findViewById(R.id.add_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDeviceActivity.startAddPage(GalaxyDeviceActivity.this);
            }
        });
    }

    /**
     * Starts this activity with no extras from any context.
     */
    public static void startDevicePage(Context context){
        Intent intent=new Intent(context,GalaxyDeviceActivity.class);
        context.startActivity(intent);
    }
}

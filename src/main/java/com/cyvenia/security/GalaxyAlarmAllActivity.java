/*
 * Hosts the alarm-list fragment under a toolbar and offers search options from a popup menu. The
 * integer ALARM_TYPE extra is read before the title is chosen. It sets the title to alarm records
 * for -1 and alarm handling for any other value, and is passed to FragmentGalaxyAlarm as its
 * argument. Each popup menu item opens AlarmSearchActivity with a matching search type.
 */
package com.cyvenia.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

public class GalaxyAlarmAllActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private static final String TAG="GalaxyAlarmAllActivity";
    private PopupMenu mTypeWindow;
    /**
     * Defaults to -1, the value also used when the intent has no ALARM_TYPE extra.
     */
    private int mType=-1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galaxy_alarm_all);
        dealIntent(getIntent());
        Log.v(TAG,"TYPE:"+mType);
        Toolbar mToolBar= (Toolbar) findViewById(R.id.toolbar);
        if(mType==-1){
            mToolBar.setTitle("报警记录");
        }else{
            mToolBar.setTitle("报警处理");
        }
        setSupportActionBar(mToolBar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);


        FragmentGalaxyAlarm mFragment=new FragmentGalaxyAlarm();

        Bundle bundle=new Bundle();
        // The fragment reads this as its state, and 0 limits the list to unhandled alarms.
        bundle.putInt(FragmentGalaxyAlarm.ALARM_TYPE,mType);
        mFragment.setArguments(bundle);

        FragmentManager manager=getSupportFragmentManager();
        // Adds the fragment only when the container is empty. When the activity is recreated, the
        // restored fragment stays and the one built above is not used.
        if(manager.findFragmentById(R.id.container)==null){
            FragmentTransaction transaction=manager.beginTransaction();
            transaction.add(R.id.container,mFragment);
            transaction.commit();
        }

        findViewById(R.id.search).setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only mType changes here, while the title and fragment keep what onCreate set.
        dealIntent(intent);
    }

    public static void startAlarmPage(Context context,int type){
        Intent intent=new Intent(context,GalaxyAlarmAllActivity.class);
        // This key string matches FragmentGalaxyAlarm.ALARM_TYPE and the key dealIntent reads.
        intent.putExtra("ALARM_TYPE",type);
        context.startActivity(intent);
    }

    private void dealIntent(Intent intent){
        if(intent!=null){
            mType=intent.getIntExtra("ALARM_TYPE",-1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search:
                doSearch(v);
                break;
        }
    }

    private void doSearch(View view){
        if(mTypeWindow==null){
            // The menu is built once and stays anchored to the view from the first click.
            mTypeWindow=new PopupMenu(this,view);
            mTypeWindow.setOnMenuItemClickListener(this);
            mTypeWindow.inflate(R.menu.alarm_actions);
        }
        mTypeWindow.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.i(TAG,item.getTitle().toString());
        switch (item.getItemId()){
            case R.id.menu_undone:
                AlarmSearchActivity.startSearchPage(this,AlarmSearchActivity.SEARCH_TYPE_UNDEAL);
                break;
            case R.id.menu_searchbytime:
                AlarmSearchActivity.startSearchPage(this,AlarmSearchActivity.SEARCH_TYPE_BYTIME);
                break;
            case R.id.menu_searchbytype:
                AlarmSearchActivity.startSearchPage(this,AlarmSearchActivity.SEARCH_TYPE_BYALARMTYPE);
                break;
            case R.id.menu_searchbydevice:
                AlarmSearchActivity.startSearchPage(this,AlarmSearchActivity.SEARCH_TYPE_BY_DEVICENAME);
                break;
            case R.id.menu_searchbydefense:
                AlarmSearchActivity.startSearchPage(this,AlarmSearchActivity.SEARCH_TYPE_BY_DEFENSENAME);
                break;
        }
        // Returns false for every item, including the ones it handled.
        return false;
    }
}

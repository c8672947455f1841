/*
 * Shows the current user's avatar and nickname on a profile tab and opens the nickname or settings
 * screens on click. It first reads both values from shared preferences through Utility. @Subscribe
 * handlers then update the views from account info or a nickname change, and only a nickname
 * change is written back to preferences.
 */
package com.cyvenia.security;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cyvenia.data.WeChatUserData;
import com.cyvenia.eventbus.GetInfoEvent;
import com.cyvenia.eventbus.NickNameSuccessEvent;
import com.cyvenia.utils.Utility;
import com.squareup.otto.Subscribe;

public class FragmentMe extends BaseFragment implements View.OnClickListener {
    private static final String TAG="FragmentMe";
    private static final boolean DEBUG=true;
    private SimpleDraweeView mDrawView;
    private TextView mTitle;
    private SimpleDraweeView mUserImg;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_me,null);
        initViews(view);
        return view;
    }

    private void initViews(View view){
        view.findViewById(R.id.user_img).setOnClickListener(this);
        view.findViewById(R.id.user_name).setOnClickListener(this);
        view.findViewById(R.id.me_settings).setOnClickListener(this);
        mDrawView= (SimpleDraweeView) view.findViewById(R.id.user_headerimg);
        mTitle= (TextView) view.findViewById(R.id.me_title);

        // An empty stored URL leaves the avatar view unchanged.
        String headerUrl= Utility.getSpData(getContext(),"USER_IMG_URL");

        if(!TextUtils.isEmpty(headerUrl)){
            Log.i(TAG,"header img url:"+headerUrl);
            mDrawView.setImageURI(Uri.parse(headerUrl));
        }

        String nickName=Utility.getSpData(getContext(),"USER_NICK_NAME");

        if(!TextUtils.isEmpty(nickName)){
            mTitle.setText(nickName);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_name:
                // Passes the stored nickname so the edit screen can start from it.
                SetUserNameActivity.startSetUserPage(getContext(),Utility.getSpData(getContext(),"USER_NICK_NAME"));
                break;
            case R.id.me_settings:
                SettingsActivity.startSettingsActivity(getActivity());
                break;
        }
    }

    @Subscribe
    public void onGetInfoEvent(GetInfoEvent event){
        Log.i(TAG,"onGetInfoEvent");
        WeChatUserData data=event.getUserData();
        // Updates both avatar and title only when the head image URL is non-empty. This nickname
        // is not saved to preferences.
        if(data!=null&&!TextUtils.isEmpty(data.getHeadimgurl())){
            mDrawView.setImageURI(Uri.parse(data.getHeadimgurl()));
            mTitle.setText(data.getNickname());

        }
    }

    @Subscribe
    public void onNickNameSuccessEvent(NickNameSuccessEvent event){
        if(!TextUtils.isEmpty(event.getNickname())){
            mTitle.setText(event.getNickname());
            // Saves the new nickname so initViews shows it the next time the view is created.
            Utility.setSpData(getContext(),"USER_NICK_NAME",event.getNickname());
        }
    }
}

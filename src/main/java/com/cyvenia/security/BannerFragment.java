/*
 * One page of a banner carousel. It picks a BannerInfo by its position modulo the list size, shows
 * its image from a local resource or a URI, and on a tap opens WebActivity with the banner's link.
 * The list comes from the constructor or, when that left it null, from BannerControl in
 * onCreateView. The position always comes from the arguments.
 */
package com.cyvenia.security;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cyvenia.data.BannerInfo;
import com.cyvenia.db.BannerControl;

import java.util.ArrayList;

public class BannerFragment extends Fragment {

    private static final boolean DEBUG = true;
    private static final String TAG = "BannerFragment";
    private static final String ARG_POSITION = "position";

    private int position;

    private SimpleDraweeView imageView;

    private ProgressBar progressBar;

    private SharedPreferences mSp;
    private SharedPreferences.Editor mEditor;

    private BannerInfo mBanner;

    private ArrayList<BannerInfo> datas;

    /**
     * Leaves datas null, so onCreateView loads the banners from BannerControl.
     */
    public BannerFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    /**
     * pos is only logged here; the position used comes from the arguments that newInstance sets.
     */
    @SuppressLint("ValidFragment")
    public BannerFragment(int pos, ArrayList<BannerInfo> banners) {
        if (DEBUG) {
            Log.v(TAG, "POS:" + pos);
        }
        this.datas = banners;
    }

    public static BannerFragment newInstance(int position, ArrayList<BannerInfo> banners) {
        BannerFragment f = new BannerFragment(position, banners);
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the position from the arguments keeps it across recreation, where the
        // constructor's list is not kept.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.banner_item, container, false);
        imageView = (SimpleDraweeView) view.findViewById(R.id.banner_img);
        if (datas == null) {
            datas = BannerControl.getInstance(getActivity()).getBannerData();
        }
        setBannerData();
        return view;
    }

    private void setBannerData() {
        if (datas != null && datas.size() != 0) {
            // The modulo wraps positions, so a carousel with more pages than banners repeats them:
            // position 5 with 3 banners shows index 2.
            mBanner = datas.get(position % datas.size());
        } else {
            // An empty or null list gives a blank BannerInfo rather than failing.
            mBanner = new BannerInfo();
        }
        if (DEBUG) {
            Log.d(TAG, mBanner.toString());
        }
        // The local resource is used only when there is no image URL and the local id is not -1;
        // otherwise the URL is parsed.
        if (TextUtils.isEmpty(mBanner.getImageUrl())
                && mBanner.getBannerLocalId() != -1) {// 本地资源图片
            imageView.setImageResource(mBanner.getBannerLocalId());
        } else {
            imageView.setImageURI(Uri.parse(mBanner.getImageUrl()));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A banner with no link only logs on tap.
                if (TextUtils.isEmpty(mBanner.getBannerUrl())) {
                    Log.e(TAG, "null url to jump");
                } else {
                    WebActivity.startWebPage(getContext(), mBanner.getBannerUrl());
                }
            }
        });
    }

    /**
     * Must be called after onCreateView, since setBannerData writes to imageView.
     */
    public void updateBannerDatas(ArrayList<BannerInfo> datas) {
        this.datas = datas;
        setBannerData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

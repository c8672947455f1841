/*
 * Shows zones in an ExpandableListView backed by a ChannelAdapter, with a pull-to-refresh spinner.
 * Nothing is requested when the view is created: only a refresh pull calls loadData, which posts a
 * request for page 1 of the zones. The response is checked only for a non-success code, which is
 * shown as a toast.
 */
package com.cyvenia.security;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.cyvenia.adapter.ChannelAdapter;
import com.cyvenia.data.ResponseData;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.FormEncodingBuilder;

public class FragmentDefenseList extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "FragmentDefenseList";
    private static final boolean DEBUG = true;

    private ExpandableListView mList;
    private SwipeRefreshLayout mSwipe;

    private ChannelAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_defense_list, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mList = (ExpandableListView) view.findViewById(R.id.channel_list);
        mAdapter = new ChannelAdapter(getContext());
        mList.setAdapter(mAdapter);
        mSwipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        mSwipe.setOnRefreshListener(this);
        mSwipe.setColorSchemeResources(R.color.loading_progress_color_1,R.color.loading_progress_color_2,R.color.loading_progress_color_3);
    }

    /**
     * When offline nothing is sent and the spinner is not reset here.
     */
    private void loadData() {
        if (isNetConneted()) {
            mSwipe.setRefreshing(true);
            String url = "http://cloud.example:8088/queryZones.do";
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            formEncodingBuilder.add("pn", "1");
            OkhttpUtils.postRequest(getContext(), url, formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(final ResponseData result) {
                    // The spinner is stopped before the try block, so it stops even if handling
                    // the result throws.
                    mSwipe.setRefreshing(false);
                    try {
                        Log.i(TAG, result.toString());
                        // Any code other than 10000 shows the server's desc, or the generic error
                        // string when desc is empty.
                        if (result.getCode()!= 10000){
                            if (TextUtils.isEmpty(result.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(result.getDesc());
                            }
                        }

                    } catch (JsonSyntaxException e) {
                        Log.e(TAG, e.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Pulling is the only shown path that loads zones.
        loadData();
    }
}

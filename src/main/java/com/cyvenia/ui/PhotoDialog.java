/*
 * Shows a three-button dialog for shooting a photo, picking from the gallery or cancelling.
 * showDialog stores the callback in a static field, removes any dialog tagged "PhotoDialog" in the
 * same transaction, and shows a numbered new instance. The shot and gallery buttons call the
 * callback and then dismiss. onDestroy clears the callback only when the dialog being destroyed is
 * the one shown last.
 */
package com.cyvenia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvenia.security.R;

public class PhotoDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Static, so all instances share it, and each showDialog call replaces the callback for
     * whichever dialog is showing. The dialog shown last clears it when it goes.
     */
    private static DialogClick mDialogClick;
    /**
     * Counts showDialog calls; the latest count marks the dialog shown last.
     */
    private static int mShownCount;
    /**
     * This instance's place in that count, compared in onDestroy so a replaced older dialog leaves
     * the newer one's callback alone.
     */
    private int mShownNumber;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the enter/exit animation style on the dialog window before the content is built.
        getDialog().getWindow().setWindowAnimations(R.style.dialogEnter);
        View view=inflater.inflate(R.layout.user_headerset_layout,null);

        view.findViewById(R.id.header_shot).setOnClickListener(this);
        view.findViewById(R.id.header_cancel).setOnClickListener(this);
        view.findViewById(R.id.header_gallery).setOnClickListener(this);
        return view;
    }

    public static void showDialog(FragmentManager fragmentManager, DialogClick dialogClick)
    {
        mDialogClick=dialogClick;
        FragmentTransaction ft=fragmentManager.beginTransaction();
        Fragment prev=fragmentManager.findFragmentByTag("PhotoDialog");
        if(prev!=null)
        {
            ft.remove(prev);
        }
        PhotoDialog photoDialog=new PhotoDialog();
        photoDialog.mShownNumber=++mShownCount;
        photoDialog.show(ft,"PhotoDialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mShownNumber==mShownCount)
        {
            mDialogClick=null;
        }
    }


    @Override
    public void onClick(View v) {
        Log.i("dialog","onclick");
        switch (v.getId())
        {
            case R.id.header_shot:
                // With no callback set, shot and gallery do nothing and the dialog stays open;
                // only cancel dismisses unconditionally.
                if(mDialogClick!=null)
                {
                    mDialogClick.onShot();
                    this.dismiss();
                }
                break;
            case R.id.header_cancel:
                this.dismiss();
                break;
            case R.id.header_gallery:
                if(mDialogClick!=null)
                {
                    mDialogClick.onGallery();
                    this.dismiss();
                }
                break;
        }
    }
    public interface DialogClick
    {
        void onShot();
        void onGallery();
    }
}

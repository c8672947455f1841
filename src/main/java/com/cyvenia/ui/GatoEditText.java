/*
 * Links an optional clear button to the field through one TextWatcher kept in mClearWatcher, so
 * the button's visibility follows every text change. bindClearView keeps at most one watcher,
 * removing the earlier one before it adds a new one.
 */
package com.cyvenia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * EditText that can drive a clear button: the bound view shows while there is text, hides when
 * the field is empty, and empties the field when clicked.
 */
public class GatoEditText extends EditText {
    private TextWatcher mClearWatcher;

    public GatoEditText(Context context) {
        super(context);
    }

    public GatoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GatoEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * May be called before the text is set: the watcher follows later changes and the current
     * text is applied at once. Binding again replaces the earlier clear view.
     */
    public void bindClearView(final ImageView clear) {
        if (mClearWatcher != null) {
            removeTextChangedListener(mClearWatcher);
            // Passing null only unbinds: the earlier clear view keeps its click listener and its
            // last visibility.
            mClearWatcher = null;
        }
        if (clear == null) {
            return;
        }
        mClearWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the setText("") from the clear button, so
                // clearing the field also hides the button.
                clear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
            }
        };
        addTextChangedListener(mClearWatcher);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setText("");
            }
        });
        // With text such as "abc" already in the field, the button shows at once; an empty field
        // hides it with GONE, so it takes no space.
        clear.setVisibility(length() > 0 ? View.VISIBLE : View.GONE);
    }
}

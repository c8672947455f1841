/*
 * A final class with one static openShare method, taking a Context, whose body is empty.
 */
package com.cyvenia.ui;

import android.content.Context;

public final class ShareBoard {

    public static void openShare(Context context) {
    }
}

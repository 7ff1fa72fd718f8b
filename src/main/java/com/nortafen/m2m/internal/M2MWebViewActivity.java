package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.Context;

// SHELL (issue 3)
public class M2MWebViewActivity extends Activity {
    public static int slideUpId;
    public static int slideDownId;
    public static int close8Id;

    public static void launch(Context context, String url) {
    }
}

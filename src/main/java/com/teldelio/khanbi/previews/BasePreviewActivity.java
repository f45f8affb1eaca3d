/*
 * Holds the intent extra key from which each preview screen reads its link.
 */
package com.teldelio.khanbi.previews;

import com.teldelio.khanbi.base.BaseActivity;

public class BasePreviewActivity extends BaseActivity {

    public static final String KEY_PREVIEW_LINK = "KEY_PREVIEW_LINK";

}

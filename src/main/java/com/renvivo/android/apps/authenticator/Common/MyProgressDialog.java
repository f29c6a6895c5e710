/*
 * Builds a progress dialog that ignores outside touches and the back key, so only a dismiss call
 * from code closes it.
 */
package com.renvivo.android.apps.authenticator.Common;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false); //点击外部不可dismiss
        //如果要不可响应back按钮，添加此行
        this.setCancelable(false);
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }
}

/*
 * Handles the reply to an approval call; msg.obj is cast to the CallWebServiceAsyncTask, and a
 * result of "F" in any case shows the invalid-auth dialog for the requesting user.
 */
package com.renvivo.android.apps.authenticator;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.renvivo.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;

public class ApproveResponseHandler extends Handler {
	public final ApproveClickListener listener;
    @Override
    public void handleMessage(Message msg)
    {
    	String sResult = String.valueOf(((CallWebServiceAsyncTask) msg.obj).resultObject.retObj);
    	
		if(sResult.equalsIgnoreCase("F"))  {
			AuthenticatorActivity.showInvalidAuthDialogFor( listener.activity, listener.requestUser );
    	} else {

            // Any other result launches a fixed companion app, but only when the platform string
            // contains "Android" and that package is installed, since getLaunchIntentForPackage
            // returns null otherwise.
            if(listener.platform.contains("Android")) {
                Intent intent = listener.activity.getPackageManager().getLaunchIntentForPackage("com.hk.poems.poemsMobileFX");
                if (intent != null) {
                    listener.activity.startActivity(intent);
               }

            }

        }
    }
    public ApproveResponseHandler(ApproveClickListener listener) {
		this.listener = listener;
	}
}

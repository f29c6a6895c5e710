/*
 * Handles the reply to a denial; msg.obj is cast to the CallWebServiceAsyncTask, and a result of
 * "F" in any case shows the invalid-auth dialog for the user. Any other result, including "null"
 * from a missing value, does nothing.
 */
package com.renvivo.android.apps.authenticator;

import android.os.Handler;
import android.os.Message;

import com.renvivo.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;

public class DenyResponseHandler extends Handler {
	public final DenyClickListener listener;
    @Override
    public void handleMessage(Message msg)
    {
    	String sResult = String.valueOf(((CallWebServiceAsyncTask) msg.obj).resultObject.retObj);
    	
		if(sResult.equalsIgnoreCase("F"))  {
			AuthenticatorActivity.showInvalidAuthDialogFor( listener.activity, listener.requestUser );
		}
    }
    public DenyResponseHandler(DenyClickListener listener) {
		this.listener = listener;
	}
}

package com.renvivo.android.apps.authenticator;

import android.os.Handler;
import android.os.Message;

public class DenyResponseHandler extends Handler {
	public final DenyClickListener listener;
    @Override
    public void handleMessage(Message msg)
    {
    	String sResult = AuthenticatorActivity.getPendingTask( listener.activity ).resultObject.retObj.toString();
    	
		if(sResult.equalsIgnoreCase("F"))  {
			AuthenticatorActivity.showInvalidAuthDialogFor( listener.activity, listener.requestUser );
		}
    }
    public DenyResponseHandler(DenyClickListener listener) {
		this.listener = listener;
	}
}

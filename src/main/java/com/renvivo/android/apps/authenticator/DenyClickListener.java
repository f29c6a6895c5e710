/*
 * Sends a denial for one pending request when its dialog button is clicked: a "setUserApproval"
 * call with the user, the request id and "F", answered through DenyResponseHandler. The task is
 * stored as the activity's pending task before it runs, and notifications are cleared and the
 * dialog dismissed without waiting for the reply.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.renvivo.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;

public class DenyClickListener implements View.OnClickListener {

	public final AuthenticatorActivity activity;
	public final String requestUser;
	public final String requestId;
	public final Dialog dialog;
	public DenyClickListener(AuthenticatorActivity activity, String requestUser, String requestId, Dialog dialog)
	{
		this.activity = activity;
		this.requestUser = requestUser;
		this.requestId = requestId;
		this.dialog = dialog;
	}
	
	
	@Override
	public void onClick(View v)
	{
		DenyResponseHandler webHandler = new DenyResponseHandler(this);
    	CallWebServiceAsyncTask  task = new CallWebServiceAsyncTask("setUserApproval",(Activity) activity.activityContext,webHandler, true, requestUser, requestId, "F");
    	AuthenticatorActivity.setPendingTask(activity, task);
    	
    	AuthenticatorActivity.getPendingTask(activity).execute(0);
    	MyFirebaseMessagingService.clearNotifications(activity);
        dialog.dismiss();
		
	}

}

/*
 * Sends an approval for one pending request when its dialog button is clicked: a "setUserApproval"
 * call with the user, the request id and "T", answered through ApproveResponseHandler, which reads
 * this listener's fields. The task is stored as the activity's pending task before it runs.
 * Notifications are then cleared and the dialog dismissed without waiting for the reply.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.renvivo.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;

public class ApproveClickListener implements View.OnClickListener {

	public final AuthenticatorActivity activity;
	public final String requestUser;
	public final String platform;
	public final String requestId;
	public final Dialog dialog;
	public ApproveClickListener(AuthenticatorActivity activity, String requestUser, String platform,
            String requestId, Dialog dialog)
	{
		this.activity = activity;
		this.requestUser = requestUser;
		this.platform = platform;
		this.requestId = requestId;
		this.dialog = dialog;
	}
	
	
	@Override
	public void onClick(View v)
	{
		ApproveResponseHandler webHandler = new ApproveResponseHandler(this);
    	CallWebServiceAsyncTask  task = new CallWebServiceAsyncTask("setUserApproval",(Activity) activity.activityContext,webHandler, true, requestUser, requestId, "T");
    	AuthenticatorActivity.setPendingTask(activity, task);
    	
    	AuthenticatorActivity.getPendingTask(activity).execute(0);
    	MyFirebaseMessagingService.clearNotifications(activity);
        dialog.dismiss();
		
	}

}

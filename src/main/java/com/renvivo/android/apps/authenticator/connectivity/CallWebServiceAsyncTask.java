/*
 * Calls a WebServiceFunction method picked by name on a background thread, optionally behind a
 * modal spinner shown from the constructor. The constructor's arguments, prefixed with the
 * Activity as Context, decide which overload reflection looks up. After the call, the spinner is
 * dismissed and the task itself is posted to the handler, and onPostExecute later dismisses the
 * dialog again if needed and drops it.
 */
package com.renvivo.android.apps.authenticator.connectivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.renvivo.android.apps.authenticator.Common.MyProgressDialog;
import com.renvivo.android.apps.authenticator2.R;

import java.lang.reflect.Method;

/**
 * Runs a WebServiceFunction method chosen by name through reflection and sends a Message to the
 * handler when done. The result is in resultObject of the task that the Message carries as obj.
 */
public class CallWebServiceAsyncTask extends AsyncTask<Integer, Integer, String> {

    public Activity activity;
    public ProgressDialog pbM;
    public Handler handler;
    public String webMethodName;
    public Object[] methodArgs;
    public Method reflectedMethod;
    public boolean showProgress;

    public CallWebServiceAsyncTask(String webMethodName, Activity act,
                                   Handler handler, boolean showProgress, Object... args) {


        this.showProgress = showProgress;

        // The dialog is shown at construction, before execute is called, and a failure here is
        // only printed, which can leave pbM null or not showing.
        if (this.showProgress) {
            try {
                pbM = new MyProgressDialog(act);
                pbM.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pbM.setMessage(act.getString(R.string.Loading));
                pbM.setCancelable(false);
                pbM.setCanceledOnTouchOutside(false);

                pbM.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.activity = act;
        this.webMethodName = webMethodName;
        this.handler = handler;
        this.methodArgs = args;
    }

    public boolean isProgBarShowing() {
        boolean isShowing = false;
        try {
            // False when no dialog was asked for, when creating it failed, or after onPostExecute
            // has cleared pbM.
            isShowing = pbM != null && pbM.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isShowing;
    }

    public class ResultObject {
        public Object retObj;
        public String MethodName;
    }

    /**
     * Stays with retObj and MethodName null when the lookup or the call throws, since both are set
     * only after invoke returns.
     */
    public ResultObject resultObject = new ResultObject();

    @Override
    public String doInBackground(Integer... params) {

        if (methodArgs.length > 0) {
            WebServiceFunction wsFunc = new WebServiceFunction();
            try {
                // First parameter is always the Context, followed by the runtime types of the given arguments
                Class[] argTypes = new Class[methodArgs.length + 1];

                argTypes[0] = Context.class;

                for (int i = 1; i <= methodArgs.length; i++)
                    argTypes[i] = methodArgs[i - 1].getClass();

                reflectedMethod = WebServiceFunction.class.getMethod(webMethodName, argTypes);

                Object[] argValues = new Object[methodArgs.length + 1];

                argValues[0] = activity;

                for (int i = 1; i <= methodArgs.length; i++)
                    argValues[i] = methodArgs[i - 1];

                // An exception thrown by the called method arrives wrapped in
                // InvocationTargetException and is only printed, so the handler still receives the
                // task with an empty result.
                resultObject.retObj = reflectedMethod.invoke(wsFunc, argValues);
                resultObject.MethodName = webMethodName;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            WebServiceFunction wsFunc = new WebServiceFunction();
            try {

                // With no arguments, the target must take exactly one Context parameter.
                reflectedMethod = WebServiceFunction.class.getMethod(webMethodName, new Class[]{Context.class});

                resultObject.retObj = reflectedMethod.invoke(wsFunc, activity);
                resultObject.MethodName = webMethodName;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (showProgress) {
            try {
                if (pbM != null && pbM.isShowing()) {
                    pbM.dismiss();
                }
            } catch (Exception e) {
                System.out.print("doInBackground");
                e.printStackTrace();
            }
        }

        // The handler is called before onPostExecute, so the handler may run while the dialog is
        // still up. The message's obj is this task, whose resultObject holds the call's result.
        handler.sendMessage(handler.obtainMessage(0, this));

        return "finished";
    }


    @Override
    public void onPostExecute(String result) {
        if (showProgress) {
            try {
                if (pbM != null && pbM.isShowing()) {
                    pbM.dismiss();
                }
                // Clearing pbM makes isProgBarShowing report false from here on.
                pbM = null;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }


    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values[0]);

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

    }
}

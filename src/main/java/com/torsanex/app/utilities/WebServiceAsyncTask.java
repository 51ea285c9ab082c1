/*
 * Base task for web service calls that drives the owning activity's loading state from AsyncTask's
 * UI-thread callbacks while holding the activity only weakly. Work code calls showLoading when it
 * must reach the network, which publishes progress so onProgressUpdate starts loading, or cancels
 * the task if the activity is gone; onPostExecute hands the finished task back to the activity.
 */
package com.torsanex.app.utilities;

import android.os.AsyncTask;

import com.torsanex.app.activity.TorsaNexBaseActivity;

import java.lang.ref.WeakReference;

public abstract class WebServiceAsyncTask<T extends TorsaNexBaseActivity, W>
		extends AsyncTask<String, String, W> {
	public WeakReference<T> activityReference;
	private boolean showProgressDialog;
	
	/**
	 * Defaults to showing the progress dialog.
	 */
	public WebServiceAsyncTask(T activity) {
		this(activity, true);
	}
	
	public WebServiceAsyncTask(T activity, boolean showProgressDialog) {
		activityReference = new WeakReference<T>(activity);
		this.showProgressDialog = showProgressDialog;
	}
	
	/**
	 * Call this method to activate the loading animation.
	 */
	public void showLoading() {
		publishProgress();
	}
	
	@Override
	protected void onPreExecute() {
		if (showProgressDialog) {
			TorsaNexBaseActivity activity = activityReference.get();
			if (activity != null) {
				activity.blockEvents();
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		TorsaNexBaseActivity activity = activityReference.get();
		if (activity == null) {
			cancel(true);
		} else {
			activity.startLoading(showProgressDialog);
		}
	}
	
	@Override
	protected void onPostExecute(W result) {
		TorsaNexBaseActivity activity = activityReference.get();
		if (activity != null) {
			activity.finishAsyncTask(this);
		}
	}
}

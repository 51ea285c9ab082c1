/*
 * Base for the app's screens. It gets the shared web service and can wrap each layout under a
 * custom title bar. It also manages a progress dialog, a touch-blocking flag, an optional transfer
 * service binding and a list of running web service tasks. The first activity created in a process
 * checks the saved token in the background and passes the result to onTokenValidated. Subclasses
 * call setContentView and then linkUIElements after onCreate, because useCustomTitle is set in
 * onCreate and the title views are looked up in linkUIElements.
 */
package com.torsanex.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsanex.app.R;
import com.torsanex.app.transferutils.TransferService;
import com.torsanex.app.utilities.TorsaNexCredentials;
import com.torsanex.app.utilities.SavedCredentialsManager;
import com.torsanex.app.utilities.WebService;
import com.torsanex.app.utilities.WebServiceAsyncTask;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;

public abstract class TorsaNexBaseActivity extends Activity {
	/**
	 * Holds a title set before the custom title views exist; linkUIElements applies it later.
	 */
	private String windowTitle = null;
	
	// The saved token is validated only once per process, by the first activity created
	protected static boolean startingProcess = true;
	
	public static final int LEFT_BUTTON = 1;
	public static final int RIGHT_BUTTON = 2;
	
	protected static final String DEFAULT_PROGRESS_DIALOG_TEXT = "Loading. Please wait...";
	protected TransferService transferService;
	/**
	 * When true, dispatchTouchEvent swallows every touch; only blockEvents sets it, and
	 * startLoading and stopLoading clear it.
	 */
	protected boolean displayBlocked = false;
	protected WebService ws;
	protected String progressDialogText = DEFAULT_PROGRESS_DIALOG_TEXT;
	protected ProgressDialog progressDialog;
	protected boolean isStopped;
	/**
	 * Tasks started through executeAsyncTask; finishAsyncTask removes them and onStop cancels any
	 * still listed.
	 */
	protected ArrayList<WebServiceAsyncTask<?, ?>> executingTasks = new ArrayList<WebServiceAsyncTask<?, ?>>();
	/**
	 * Set by bindTransferService; onStart binds and onStop unbinds only while it is true, so a
	 * subclass must call bindTransferService before onStart.
	 */
	private boolean shouldBindTransferService = false;
	
	protected LinearLayout contentViewPlaceholder;
	protected View contentView;
	protected View titleView;
	protected TextView titleText;
	protected Button leftButton;
	protected Button rightButton;
	protected View logoView;
	/**
	 * True only when the no-title window feature was granted and the caller did not ask to hide
	 * the custom bar.
	 */
	boolean useCustomTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(false, savedInstanceState);
	}
	
	/**
	 * The window feature request at the end must come before any setContentView by the subclass,
	 * as Android requires.
	 */
	protected void onCreate(boolean hideCustomTitleBar, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ws = WebService.getInstance(getApplicationContext());
    	// startingProcess is static, so only the first activity of the process runs the check; it
    	// is cleared at once, before the task finishes.
    	if (startingProcess) {
    		startLoading();
    		new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(final String... args) {
					// Runs off the main thread because validateToken calls the web service.
					return validateToken();
				}

				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// onTokenValidated runs on the main thread, before the loading dialog is
					// dismissed.
					onTokenValidated(result);
					stopLoading();
				}
			}.execute();
	    	
    		Log.d("TorsaNexBaseActivity", "startingProcess");
    		startingProcess = false;
    	}
		ExceptionHandler.register(this, "http://crashreports.example/androidtrace/trace.php");
		
		// requestWindowFeature returns whether the feature was granted; if it was not, the plain
		// window title is used.
		useCustomTitle = requestWindowFeature(Window.FEATURE_NO_TITLE) && !hideCustomTitleBar;
	}
	
	protected void linkUIElements() {
		if (useCustomTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	        
			// Goes through super because contentView may already be set, and the override would
			// then search only inside it.
			titleView = super.findViewById(R.id.menuTitleView);
    		titleText = (TextView) super.findViewById(R.id.titleText);
    		leftButton = (Button) super.findViewById(R.id.leftButton);
    		rightButton = (Button) super.findViewById(R.id.rightButton);
    		logoView = super.findViewById(R.id.logoView);
    		
    		if (windowTitle != null) {
    			setTitle(windowTitle);
    		}
		}
	}
	
	@Override
	public View findViewById(int id) {
		// With a custom title, lookups stay inside the inflated content, so subclass ids never
		// match views in the title bar.
		return contentView != null ? contentView.findViewById(id) : super.findViewById(id);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		if (useCustomTitle) {
			super.setContentView(R.layout.custom_title);
			contentViewPlaceholder = (LinearLayout) super.findViewById(R.id.contentViewPlaceholder);
			
			// Inflate the requested layout into the placeholder
			LayoutInflater inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false so the inflated root itself is returned and kept as
			// contentView, then added explicitly.
			contentView = inflater.inflate(layoutResID, contentViewPlaceholder, false);
			contentViewPlaceholder.addView(contentView);
		}
		else {
			super.setContentView(layoutResID);
		}
	}
	
	@Override
	public void setTitle(int titleId) {
		setTitle(getResources().getString(titleId));
	}
	
	@Override
	public void setTitle(CharSequence title) {
		if (useCustomTitle) {
    		// The custom title view might not be initialized by now (e.g. onCreate), so it may be null.
			if (titleView != null) {
				// Hide logo so the title can be seen
				logoView.setVisibility(View.INVISIBLE);
				titleText.setVisibility(View.VISIBLE);
				
	    		titleText.setText(title);
			}
			else {
				// Save the title so it can be applied later (linkUIElements sets the custom title)
				windowTitle = title.toString();
			}
		}
		else {
			super.setTitle(title);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isStopped = false;
		if (shouldBindTransferService) {
			Intent transferServiceIntent = new Intent(this, TransferService.class);
			bindService(transferServiceIntent, transferServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onStop() {
		// Dismissed before isStopped is set, because dismissProgressDialog does nothing once the
		// activity counts as stopped.
		dismissProgressDialog();
		isStopped = true;
		for (WebServiceAsyncTask<?, ?> asyncTask : executingTasks) {
			// cancel(true) allows a running background thread to be interrupted; the list itself
			// is not cleared here.
			asyncTask.cancel(true);
		}
		if (shouldBindTransferService) {
			// onStart bound it, even if the connection has not come yet. onServiceDisconnected
			// is not called after an explicit unbind, so the field is cleared here.
			unbindService(transferServiceConnection);
			transferService = null;
		}
        super.onStop();
	}
	
	/*
	 * Called with the result of the token validation done when the process starts
	 */
	protected void onTokenValidated(boolean validated) {
		
	}
	
	protected void showProgressDialog() {
		if (!isStopped) {
			if (progressDialog == null) {
				// Created once and reused after that; the last argument makes the dialog
				// indeterminate.
				progressDialog = ProgressDialog.show(this, "", progressDialogText, true);
			}
			else {
				progressDialog.show();
			}
		}
	}
	
	protected void dismissProgressDialog() {
		if (!isStopped && progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	public void startLoading() {
		startLoading(true);
	}
	
	public void startLoading(boolean showProgressDialog) {
		if (showProgressDialog) {
			showProgressDialog();
		}
		displayBlocked = false;
	}
	
	/*
	 * Dismisses the progress dialog and lets the display receive touch events again
	 */
	protected void stopLoading() {
		dismissProgressDialog();
		displayBlocked = false;
	}
	
	protected void showConnectionProblemDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so the only way out is Ok, which finishes the activity that showed it.
	    builder.setMessage("There was an error connecting to TorsaNex.")
	       .setCancelable(false)
	       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                finish();
	           }
	       });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	protected void showTitleBarButton(int buttonId, String text, View.OnClickListener listener) {
		Button button = null;
		switch (buttonId) {
		case LEFT_BUTTON:
			button = leftButton;
			break;
		case RIGHT_BUTTON:
			button = rightButton;
			break;
		default:
			// Any other id throws; both valid ids map to the buttons found by linkUIElements,
			// which must have run first.
			throw new IllegalArgumentException("buttonId must equal LEFT_BUTTON or RIGHT_BUTTON.");
		}
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(listener);
	}
	
	public void executeAsyncTask(WebServiceAsyncTask<?, ?> asyncTask) {
		// Added before execute so the task is listed even if it completes right away;
		// finishAsyncTask removes it.
		executingTasks.add(asyncTask);
		asyncTask.execute();
	}
	
	public void finishAsyncTask(WebServiceAsyncTask<?, ?> asyncTask) {
		executingTasks.remove(asyncTask);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
	    // Returning true without dispatching consumes the touch, so a blocked screen ignores all
	    // input.
	    return displayBlocked || super.dispatchTouchEvent(me);
	}
	
	public void blockEvents() {
		displayBlocked = true;
	}
	
	/*
	 * Unbind drawables from the view and its children
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Looked up through super so the search covers the whole window, not just contentView.
		View rootView = super.findViewById(R.id.rootView);
		if (rootView != null) {
			unbindDrawables(rootView);
		}
	}
	
	/**
	 * Depth-first: children are visited before their group is emptied, so every background
	 * drawable in the tree loses its callback to its view.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			
			// AdapterView groups are skipped; any other group whose removeAllViews throws
			// UnsupportedOperationException is left as it is.
			if (!(view instanceof AdapterView<?>)) {
				try {
					((ViewGroup) view).removeAllViews();
				}
				catch (UnsupportedOperationException e) {
					// Do nothing
				}
			}
		}
	}
	
	private ServiceConnection transferServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to TransferService, cast the IBinder and get the TransferService instance
            TransferService.TransferBinder binder = (TransferService.TransferBinder) service;
            // Set here and cleared in onServiceDisconnected or onStop, so code outside
            // onTransferServiceBound may find it null.
            transferService = binder.getService();
            onTransferServiceBound();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            transferService = null;
        }
    };
	
    protected void bindTransferService() {
    	shouldBindTransferService = true;
    }
    
    protected void onTransferServiceBound() {
    	
    }
    
    public boolean onSearchRequested() {
    	// Opens the app's own search screen instead of the system search; returning true reports
    	// the request as handled.
    	Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
		startActivityForResult(searchIntent, 0);
    	return true;
    }
    
    /**
     * Uses the telephony device id when one is available. When the manager or the id is null, a
     * fixed string is returned instead, so the result is never null.
     */
    protected String calculateDeviceId() {
    	String deviceId = null;
    	
    	TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
        	deviceId = telManager.getDeviceId();
        }
        
        if(deviceId == null){
        	deviceId = "android_id";
        }
        
        return deviceId;
    }
    
    protected boolean validateToken() {
    	// The device id is set on the web service before any token check.
    	ws.setDeviceId(calculateDeviceId());
		
		SavedCredentialsManager credentialsManager = new SavedCredentialsManager(this);
		TorsaNexCredentials credentials = credentialsManager.getCredentials();
		// Without a saved token the result is false and no request is made.
		if (credentials.token != null) {
			return ws.validateToken(credentials.token);
		}
		
		return false;
    }
}

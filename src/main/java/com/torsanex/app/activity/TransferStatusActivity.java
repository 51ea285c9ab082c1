/*
 * Shows the transfer service's downloads and uploads in a list with three tabs: downloads, uploads
 * (labelled transfers) and entries with an error. While the screen is resumed, PercentageUpdater
 * calls updateTransfers every 250 ms; updateTransfers pulls the current list from transferService,
 * and TransferListAdapter.setList sorts it into three lists, of which the radio group picks the
 * one shown. Long-pressing a row builds a context menu from that entry's kind and state, and the
 * chosen action is forwarded to transferService. The start-uploads button checks the FTP status
 * first and either explains the problem in a dialog or starts the service with an upload-all
 * request.
 */
package com.torsanex.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsanex.app.R;
import com.torsanex.app.models.Track;
import com.torsanex.app.models.TrackVersion;
import com.torsanex.app.transferutils.TransferFile;
import com.torsanex.app.transferutils.TransferService;
import com.torsanex.app.utilities.ViewHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TransferStatusActivity extends TorsaNexBaseActivity {

    private View startUploadsButton;
    private View cancelDownloadButton;
    private View helpButton;
    private RadioGroup pageRadioGroup;
    private ListView transferListView;
    private Dialog errorDialog;
	
	/**
	 * Started in onCreate, cancelled and dropped in onPause, recreated in onResume; an AsyncTask
	 * can only be executed once, so each resume after a pause needs a new instance.
	 */
	private AsyncTask<String, String, String> percentageUpdater;
	
    /**
     * Context menu item ids; onContextItemSelected maps each one back to a transferService call.
     */
    private static final int REMOVE_ITEM = 1;
    private static final int REMOVE_DOWNLOADS = 2;
    private static final int REMOVE_UPLOADS = 3;
    private static final int REMOVE_ERRORS = 4;
    private static final int REMOVE_COMPLETED_UPLOADS = 5;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Until transferService is set, updateTransfers and the start-uploads button do nothing.
        bindTransferService();
        
        setTitle(R.string.transfer_status_title);
        setContentView(R.layout.transfer_status);
        
        percentageUpdater = new PercentageUpdater(this);
        
        linkUIElements();
        
        // Started after linkUIElements, so the adapter is attached to the list before the first
        // refresh. Its endless loop runs on the thread pool, so the serial executor stays free for
        // the transfers.
        percentageUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        setListeners();
    }
	
	@Override
    protected void onPause() {
		Log.d("TransferStatusActivity", "pausing activity");
		if(errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		
		// Cancelled and set to null so onResume knows to start a new one.
		percentageUpdater.cancel(true);
		percentageUpdater = null;
		
    	super.onPause();
    }
	
	@Override
    protected void onResume() {
		// On the first resume after onCreate the updater is already running, so no second one is
		// started; after a pause the field is null and a fresh one is made.
		if(percentageUpdater == null) {
			percentageUpdater = new PercentageUpdater(this);
			percentageUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	    super.onResume();
	}
    
    protected void linkUIElements() {
    	super.linkUIElements();
    	
    	showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }});
    	
    	startUploadsButton = findViewById(R.id.startUploads);
        helpButton = findViewById(R.id.helpButton);
        pageRadioGroup = (RadioGroup)findViewById(R.id.pageRadioGroup);
        transferListView = (ListView)findViewById(R.id.transferListView);

        // transferListAdapter is created by a field initializer when the activity is constructed,
        // so it already exists here.
        transferListView.setAdapter(transferListAdapter);
        // Fills the list straight away if the service is already set; otherwise the first updater
        // tick does it.
        updateTransfers();
        ViewHelpers.fixListViewHeaderFooter(transferListView);
        cancelDownloadButton = findViewById(R.id.cancelDownload);
    }
    
    private void setListeners() {
    	helpButton.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				// Opens the help URL from string resources in whatever app handles ACTION_VIEW for
				// it.
				Uri helpUri = Uri.parse(getResources().getString(R.string.torsanex_transfer_help_url));
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, helpUri);
			    startActivity(helpIntent);
			}
		});
    	
    	startUploadsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no service yet, the tap is ignored.
				if(transferService != null) {
					int res = transferService.getFtpStatus();
					// getFtpStatus returns SUCCESS when uploads can start. Only an empty host and an
					// unreachable one offer a shortcut to settings.
					if(res != TransferService.SUCCESS) {
						String errorMessage;
						boolean showSettingsButton = false;
						switch(res) {
							case TransferService.WIFI_DISCONNECTED:
								errorMessage = "You must be connected to Wifi to transfer tracks.";
								break;
							case TransferService.EMPTY_HOSTNAME:
								errorMessage = "Please set the FTP Host on the settings screen.";
								showSettingsButton = true;
								break;
							case TransferService.COULD_NOT_REACH_HOST:
								errorMessage = "Could not connect to server. Check your settings.";
								showSettingsButton = true;
								break;
							default:
								errorMessage = "Transfer error.";
								break;
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(TransferStatusActivity.this);
						// Cancel has no listener, so it only dismisses; setCancelable(true) also
						// lets Back close the dialog.
						builder.setMessage(errorMessage).setCancelable(true).setNegativeButton("Cancel", null);
						
						if(showSettingsButton) {
							builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
					            	Intent preferencesIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
					    	        startActivity(preferencesIntent);
					            }
					        });
						}
						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						Intent uploadIntent = new Intent(getApplicationContext(), TransferService.class);
						// The request is passed to TransferService as the "action" extra of the
						// service intent.
						uploadIntent.putExtra("action", "upload all");
						startService(uploadIntent);
					}
				}
			}
		});
    	
    	
    
    	pageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching tabs only changes which of the three lists the adapter reads; no new
				// data is fetched.
				if(checkedId == R.id.downloadsRadio) {
					transferListAdapter.showDownloads();
				}
				else if(checkedId == R.id.transfersRadio) {
					transferListAdapter.showTransfers();
				}
				else if(checkedId == R.id.errorsRadio) {
					transferListAdapter.showErrors();
				}
			}
    	});
    
    	// Long-pressing a row now calls onCreateContextMenu.
    	registerForContextMenu(transferListView);
    }
    
    private TreeSet<Integer> selectedTransfersPositions = new TreeSet<Integer>();
	/**
	 * Set by onCreateContextMenu so that REMOVE_ITEM in onContextItemSelected acts on the row that
	 * was long-pressed.
	 */
	private TransferFile selectedTransfer;
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if(v == transferListView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    		int position = info.position;
    		
    		// Reads through the adapter's current tab, so the position refers to the list on
    		// screen.
    		selectedTransfer = (TransferFile)transferListView.getAdapter().getItem(position);
    		
    		// An error takes priority over the entry's kind, matching setList, which puts errored
    		// entries only in the errors list. Errored uploads can be cancelled one at a time;
    		// errored downloads offer only clearing all errors.
    		if(selectedTransfer.getErrorMessage() != null) {
    			if(selectedTransfer instanceof TransferFile.TrackUpload) {
    				// Menu.NONE order puts the single-item action first; the bulk actions use
    				// orders 1 and 2.
    				menu.add(Menu.NONE, REMOVE_ITEM, Menu.NONE, "Cancel Transfer");
    			}
    			
    			menu.add(Menu.NONE, REMOVE_ERRORS, 1, "Clear All Errors");
    		}
    		else if(selectedTransfer instanceof TransferFile.TrackDownload) {
    			menu.add(Menu.NONE, REMOVE_ITEM, Menu.NONE, "Cancel Download");
    			menu.add(Menu.NONE, REMOVE_DOWNLOADS, 1, "Cancel All Downloads");
    		}
    		else if(selectedTransfer instanceof TransferFile.TrackUpload) {
    			TransferFile.TrackUpload upload = (TransferFile.TrackUpload)selectedTransfer;
    			// Completed and pending uploads get the same bulk actions; only the label of the
    			// single-item action differs.
    			if(upload.isUploaded()) {
    				menu.add(Menu.NONE, REMOVE_ITEM, Menu.NONE, "Clear Transfer");
    				menu.add(Menu.NONE, REMOVE_UPLOADS, 1, "Cancel All Transfers");
    				menu.add(Menu.NONE, REMOVE_COMPLETED_UPLOADS, 2, "Clear Completed Transfers");
    			}
    			else {
    				menu.add(Menu.NONE, REMOVE_ITEM, Menu.NONE, "Cancel Transfer");
    				menu.add(Menu.NONE, REMOVE_UPLOADS, 1, "Cancel All Transfers");
    				menu.add(Menu.NONE, REMOVE_COMPLETED_UPLOADS, 2, "Clear Completed Transfers");
    			}
    		}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Log.d("TransferStatusActivity", "menu item id: " + item.getItemId());
		boolean handled = false;
		// Ids not handled in this switch leave handled false, so the selection is reported as not
		// consumed.
		switch (item.getItemId()) {
		case REMOVE_ITEM:
			transferService.removeTransfer(selectedTransfer);
			handled =  true;
			break;
		case REMOVE_DOWNLOADS:
			transferService.removeDownloads();
			handled = true;
			break;
		case REMOVE_UPLOADS:
			transferService.removeAllUploads();
			handled = true;
			break;
		case REMOVE_ERRORS:
			transferService.removeErrors();
			handled = true;
			break;
		case REMOVE_COMPLETED_UPLOADS:
			transferService.removeCompletedUploads();
			handled = true;
			break;
		}
		
		return handled;
	}
    
    private void updateTransfers() {
    	// Null until the service is set; after that, the adapter is refilled from the service's
    	// full transfer list on every call.
    	if(transferService != null) {
    		transferListAdapter.setList(transferService.getTransfers());
    	}
    }
    
    // Refreshes the transfer list periodically while the activity is showing
    static class PercentageUpdater extends AsyncTask<String, String, String> {
    	
    	WeakReference<TransferStatusActivity> activityReference;
    	private static final int UPDATE_DELAY_MILLISECONDS = 250;
    	
    	public PercentageUpdater(TransferStatusActivity activity) {
    		this.activityReference = new WeakReference<TransferStatusActivity>(activity);
    	}
    	
    	@Override
    	protected String doInBackground(String... strings) {
			// publishProgress with no values makes onProgressUpdate run on the main thread and
			// refresh the list; at 250 ms per pass, that is about four refreshes a second.
			while(!isCancelled()) {
				publishProgress();
				try {
					// An interrupt from cancel(true) ends the sleep early; the loop condition then
					// sees the cancellation and the task returns.
					Thread.sleep(UPDATE_DELAY_MILLISECONDS);
				} catch (InterruptedException e) {}
			}
			return null;
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... strings) {
    		super.onProgressUpdate(strings);
    		TransferStatusActivity activity = activityReference.get();
			// A progress update queued before cancel can still arrive, so isCancelled is checked
			// again before the list is touched.
			if(activity != null && !isCancelled()) {
				activity.updateTransfers();
    		}
    	}
    }
    
    /**
     * Built once per activity instance, before onCreate runs, with this activity as the context
     * used to inflate rows.
     */
    private TransferListAdapter transferListAdapter = new TransferListAdapter(this);
    
    class TransferListAdapter extends BaseAdapter {
    	private Context context;
    	
    	public TransferListAdapter(Context context) {
    		// Field initializers, including activeList = null, run before this body, so the
    		// adapter starts on the downloads list.
    		activeList = downloads;
    		this.context = context;
    	}
        
        private List<TransferFile> downloads = new ArrayList<TransferFile>();
        private List<TransferFile> transfers = new ArrayList<TransferFile>();
        private List<TransferFile> errors = new ArrayList<TransferFile>();
        private List<TransferFile> activeList = null;
        
    	/**
    	 * Rebuilds all three lists from scratch on every call. An entry with an error goes only to
    	 * errors, whatever its kind; entries that are neither downloads nor uploads are dropped.
    	 * Example: one download, one upload and one failed download leave one entry in each list.
    	 */
    	public void setList(List<TransferFile> transferFiles) {
    		downloads.clear();
    		transfers.clear();
    		errors.clear();
    		
    		for(TransferFile transferFile : transferFiles) {
    			if(transferFile.getErrorMessage() != null) {
    				errors.add(transferFile);
    			}
    			else if(transferFile instanceof TransferFile.TrackDownload) {
    				downloads.add(transferFile);
    			}
    			else if(transferFile instanceof TransferFile.TrackUpload) {
    				transfers.add(transferFile);
    			}
    		}
    		
    		// Notifies whichever list is active, since setList may have changed any of them.
    		notifyDataSetChanged();
    	}
    	
    	public void showDownloads() {
    		activeList = downloads;
    		notifyDataSetChanged();
    	}
    	
    	public void showTransfers() {
    		activeList = transfers;
    		notifyDataSetChanged();
    	}
    	
    	public void showErrors() {
    		activeList = errors;
    		notifyDataSetChanged();
    	}
    	
        public int getCount() {
            return activeList.size();
        }

        public Object getItem(int position) {
            return activeList.get(position);
        }

        /**
         * Row ids are the positions within the active list, not stable per-transfer ids.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when given one and inflates a new one otherwise, so every
            // branch below sets the visibility of all three status views.
            if (v == null) {
            	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.transfer_status_list_item, parent, false);
            }
            
            TransferFile transferFile = activeList.get(position);
            Track track = transferFile.getTrack();
            TrackVersion version = transferFile.getVersion();
            
            TextView nameView = (TextView) v.findViewById(R.id.transferName);
            nameView.setText(track.getArtist() + " - " + track.getTitle() + " ("  + version.getType() + ")");
            
            TextView errorMessageView = (TextView) v.findViewById(R.id.errorMessageView);
            TextView statusMessageView = (TextView)v.findViewById(R.id.statusMessageView);
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.transferProgress);
            
            String errorMessage = transferFile.getErrorMessage();
            String statusMessage = transferFile.getStatusMessage();
            
            // Each row shows one of three states: error text, a status message or a progress bar.
            // An error wins over a status, and a status over progress.
            if(errorMessage != null) {
            	errorMessageView.setVisibility(View.VISIBLE);
            	statusMessageView.setVisibility(View.GONE);
            	progressBar.setVisibility(View.GONE);
            	errorMessageView.setText(errorMessage);
            }
            else if(statusMessage != null) {
            	// Only the upload-complete status gets the complete colour; any other status is
            	// shown in the waiting colour.
            	if(TransferFile.STATUS_UPLOAD_COMPLETE.equals(statusMessage)) {
            		statusMessageView.setTextColor(context.getResources().getColor(R.color.transfer_complete));
            	}
            	else {
            		statusMessageView.setTextColor(context.getResources().getColor(R.color.transfer_waiting));
            	}
            	
            	errorMessageView.setVisibility(View.GONE);
            	statusMessageView.setVisibility(View.VISIBLE);
            	progressBar.setVisibility(View.GONE);
            	statusMessageView.setText(statusMessage);
            }
            else {
            	errorMessageView.setVisibility(View.GONE);
            	statusMessageView.setVisibility(View.GONE);
            	progressBar.setVisibility(View.VISIBLE);
            	// getPercent is shown against a maximum of 100, e.g. 42 fills 42% of the bar.
            	progressBar.setMax(100);
            	progressBar.setProgress(transferFile.getPercent());
            }
            return v;
        }
    }
}

/*
 * Keeps a list of track downloads and uploads inside an Android service that clients can both
 * start and bind to. Downloads are requested through onStartCommand. When one ends without error,
 * onTransferComplete swaps it for an upload built from it and starts uploads if a Wi-Fi FTP probe
 * succeeds. Unfinished uploads are serialized to a private file after completions and some
 * removals, and are read back once, on bind. Bytes downloaded over mobile data are tallied per
 * calendar month in shared preferences. The service calls stopSelf whenever the list is found
 * empty.
 */
package com.torsanex.app.transferutils;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask.Status;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.torsanex.app.models.Track;
import com.torsanex.app.models.TrackVersion;
import com.torsanex.app.transferutils.TransferFile.TrackDownload;
import com.torsanex.app.transferutils.TransferFile.TrackUpload;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.net.ftp.FTPClient;

public class TransferService extends Service {

    /**
     * Codes returned by getFtpStatus; onStartCommand and onTransferComplete start uploads only on
     * SUCCESS.
     */
    public static final int SUCCESS = 0;
    public static final int WIFI_DISCONNECTED = 1;
    public static final int EMPTY_HOSTNAME = 2;
    public static final int COULD_NOT_REACH_HOST = 3;
    
    private NotificationManager notificationManager;
    /**
     * Handed out by onBind so in-process clients can reach this instance through getService.
     */
    private final IBinder mBinder = new TransferBinder();
    private ConnectivityManager connectivityManager;
    
    /**
     * All current transfers, mutated only inside synchronized methods. Finished downloads are
     * replaced by uploads, and finished upload tasks are replaced by fresh copies in startUploads.
     */
    private ArrayList<TransferFile> transfers = new ArrayList<TransferFile>();
    /**
     * Guards loadPendingUploads so the file is read at most once per service instance.
     */
    private boolean uploadsLoaded = false;
    
    /**
     * File name in app-private storage, written by savePendingUploads and read by
     * loadPendingUploads.
     */
    private static final String PENDING_UPLOADS_PATH = "torsanex_pending_uploads";
    
    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class TransferBinder extends Binder {
        public TransferService getService() {
            return TransferService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Loading here means a newly bound client already sees uploads persisted by an earlier
        // run.
        loadPendingUploads();
        return mBinder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The intent must carry an "action" string; track and version are only used for
    	// "download".
    	Track track = (Track)intent.getSerializableExtra("track");
    	TrackVersion version = (TrackVersion)intent.getSerializableExtra("version");
    	String action = intent.getStringExtra("action");
    	
    	if(action.equals("download")) {
    		TransferFile transfer = new TrackDownload(getApplicationContext(), track, version);
    		// Added to the list before executing, so it is present when onTransferComplete later
    		// looks for it.
    		addTransfer(transfer);
    		transfer.execute();
    	}
    	else if(action.equals("upload all")) {
    		// "upload all" retries pending uploads only when the probe succeeds; otherwise the
    		// service stops if nothing is queued.
    		if(getFtpStatus() == SUCCESS) {
    			this.startUploads();
    		}
    		else {
    			maybeStopSelf();
    		}
    	}
    	
    	return START_STICKY_COMPATIBILITY;
    }
    
    /**
     * Only mobile-network bytes are counted. Example: 5000 bytes stored for the current month plus
     * count 1000 stores 6000; a different stored month stores just 1000.
     */
    public void updateDownloadedCount(long count)
    {
    	if(onMobileNetwork()) {
    		// track bytes downloaded over the mobile network for the current month
    		Calendar cal = Calendar.getInstance();
    		SharedPreferences sp = getSharedPreferences("downloadCount", MODE_PRIVATE);
    		Editor editor = sp.edit();
    		int newMonth = cal.get(Calendar.MONTH), newYear = cal.get(Calendar.YEAR);
    		// The -1 defaults never equal a real month or year, so the first call ever takes the
    		// reset branch.
    		int oldMonth = sp.getInt("month", -1), oldYear = sp.getInt("year", -1);
    		
    		if(oldMonth == newMonth && oldYear == newYear) {
    			editor.putLong("bytes", sp.getLong("bytes", 0) + count);
    		}
    		else {
    			// this is a new month, so reset counts
    			editor.putInt("month", newMonth);
    			editor.putInt("year", newYear);
    			editor.putLong("bytes", count);
    			// Clearing lastWarning lets warnings begin again from zero each month.
    			editor.putLong("lastWarning", 0);
    		}
    		editor.commit();
    	}
    }
    
    /**
     * Reads without writing; if the stored month is not the current one it reports zero, which is
     * what the next updateDownloadedCount would reset to.
     */
    public DownloadCountInfo getDownloadCountInfo()
    {
    	DownloadCountInfo res = new DownloadCountInfo();
    	res.onMobileNetwork = onMobileNetwork();
    	
    	Calendar cal = Calendar.getInstance();
		SharedPreferences sp = getSharedPreferences("downloadCount", MODE_PRIVATE);
		int newMonth = cal.get(Calendar.MONTH), newYear = cal.get(Calendar.YEAR);
		int oldMonth = sp.getInt("month", -1), oldYear = sp.getInt("year", -1);
    	if(oldMonth == newMonth && oldYear == newYear)
    	{
    		res.downloaded = sp.getLong("bytes", 0);
    		res.lastWarning = sp.getLong("lastWarning", 0);
    	}
    	else
    	{
    		res.downloaded = 0;
    		res.lastWarning = 0;
    	}
    	return res;
    }
    
    /**
     * Value snapshot filled in by getDownloadCountInfo, which can set the private fields because
     * it belongs to the enclosing class.
     */
    public static class DownloadCountInfo
    {
    	private long downloaded;
    	private long lastWarning;
    	private boolean onMobileNetwork;
    	
		public long getDownloaded() {
			return downloaded;
		}
		public long getLastWarning() {
			return lastWarning;
		}
		public boolean onMobileNetwork() {
			return onMobileNetwork;
		}
    }
    
    /**
     * Fetches the connectivity manager lazily; no active network counts as not mobile.
     */
    private boolean onMobileNetwork()
    {
    	if(connectivityManager == null)
    		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    	return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }
    
    /**
     * Records the byte total at which the user was last warned; updateDownloadedCount resets it to
     * 0 at a month change.
     */
    public void setLastDownloadWarning(long bytes)
    {
    	SharedPreferences sp = getSharedPreferences("downloadCount", MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putLong("lastWarning", bytes);
		editor.commit();
    }
    
    private synchronized void startUploads() {
    	ArrayList<TransferFile> uploadsToRemove = new ArrayList<TransferFile>();
    	ArrayList<TransferFile> newTransfers = new ArrayList<TransferFile>();
    	
		// queue up any uploads that aren't currently running
		for(TransferFile transfer : transfers) {
			if(transfer instanceof TrackUpload 
					&& transfer.getStatus() != Status.RUNNING
					&& !((TrackUpload)transfer).isUploaded()) {
				// An AsyncTask still PENDING has never run. A FINISHED one cannot run again, so it
				// is copied instead.
				if(transfer.getStatus() == Status.PENDING) {
					// this is the first time starting the upload,
					// we can just execute it without recreating it from scratch
					transfer.execute();
				}
				else {
					// we have to recreate it from scratch because the asynctask
					// can only run once
					TrackUpload newUpload = new TrackUpload(getApplicationContext(), transfer);
					newTransfers.add(newUpload);
					newUpload.execute();
					uploadsToRemove.add(transfer);
				}
			}
		}
		
		// Removal and addition wait until after the loop, because changing the list during the
		// for-each would throw ConcurrentModificationException.
		transfers.removeAll(uploadsToRemove);
		transfers.addAll(newTransfers);
    }
    
    public synchronized void onTransferComplete(TransferFile transfer) {
    	if(notificationManager == null)
    		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

    	// A successful download is removed and a matching upload is appended at the end of the
    	// list. A failed download stays listed with its error.
    	if(transfer instanceof TrackDownload && transfer.errorMessage == null) {
    		TrackUpload upload = new TrackUpload(getApplicationContext(), transfer);
    		transfers.remove(transfer);
    		transfers.add(upload);
    		
    		if(getFtpStatus() == SUCCESS) {
    			startUploads();
    		}
    	}
    	
    	// Saves on every completion, so an upload that just finished drops out of the file.
    	savePendingUploads();
    	maybeStopSelf();
    }
    
    /**
     * Only a connected Wi-Fi network passes. Mobile data or no network gives WIFI_DISCONNECTED
     * before any host lookup.
     */
    public synchronized int getFtpStatus() {
    	if(connectivityManager == null)
    		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    	boolean isWifi = networkInfo != null
    			&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI
    			&& networkInfo.isConnected();
	    if(isWifi) {
    		// The host comes from the "ftpSettings" preferences; a missing entry reads as empty.
    		final String ftpHost = getSharedPreferences("ftpSettings", MODE_PRIVATE).getString("host", "");
	    	if(ftpHost.equals("")) {
	    		return EMPTY_HOSTNAME;
	    	}
	    	else {
	    		// The probe only opens and closes a connection on FTP_PORT with a 500 ms connect
	    		// timeout. It connects on a thread of its own, as Android allows no network access on
	    		// the main thread, which its callers are on. The disconnect in finally also runs when
	    		// the connect succeeds.
	    		final FTPClient ftpClient = new FTPClient();
	    		ftpClient.setConnectTimeout(500);
	    		FutureTask<Void> probe = new FutureTask<Void>(new Callable<Void>() {
	    			public Void call() throws IOException {
	    				ftpClient.connect(ftpHost, TransferFile.FTP_PORT);
	    				return null;
	    			}
	    		});
	    		new Thread(probe).start();
	    		try {
					// Blocks the caller until the probe thread's connect returns or throws. An
					// IOException from call arrives here wrapped in ExecutionException.
					probe.get();
				} catch (ExecutionException e) {
					return COULD_NOT_REACH_HOST;
				} catch (InterruptedException e) {
					return COULD_NOT_REACH_HOST;
				} finally {
					try {
						ftpClient.disconnect();
					} catch (IOException e) {}
				}
	    		
	    		// Reached only when connect returned normally.
	    		return SUCCESS;
	    	}
    	}
    	else {
    		return WIFI_DISCONNECTED;
    	}
    }
    
    /*
     * Downloads and uploads are synchronized in order to avoid concurrency issues.
     */
    
    public synchronized void addTransfer(TransferFile transfer) {
    	transfers.add(transfer);
    }
    
    public synchronized List<TransferFile> getTransfers() {
    	// A copy, so callers can iterate it without holding the lock and later list changes do not
    	// affect it.
    	return new ArrayList<TransferFile>(transfers);
    }
    
    @SuppressWarnings("unchecked")
	public synchronized void loadPendingUploads() {
    	// loading more than once is unnecessary and leads to duplicates
    	if(!uploadsLoaded) {
    		uploadsLoaded = true;
	    	Log.d("DjcTransferService", "Loading pending uploads from disk.");
	    	Context context = getApplication();
	    	FileInputStream in;
	    	// Every read failure leaves the list unchanged. Because uploadsLoaded was already set,
	    	// a failed read is not retried. A missing file, as on first run, is the expected case.
	    	try {
	    		in = context.openFileInput(PENDING_UPLOADS_PATH);
	    		ObjectInputStream ois = new ObjectInputStream(in);
	    		Object uploadsObject = ois.readObject();
	    		ois.close();
	    		// If the stored object is not an ArrayList this throws ClassCastException. Element
	    		// types are only checked as the loop below casts each one.
	    		ArrayList<TrackUpload> uploads = (ArrayList<TrackUpload>)uploadsObject;
	    		if(uploads == null) return;
	    		
	    		for(TrackUpload upload : uploads) {
	    			// Each stored upload is copied into a new TrackUpload bound to the current
	    			// context, so the restored entries are fresh, unexecuted tasks.
	    			transfers.add(new TrackUpload(context, upload));
	    		}
	    		
	    		Log.d("DjcTransferService", "Loaded pending uploads from disk. (" + uploads.size() + " uploads)");
	    	} catch (FileNotFoundException e) {

	    	} catch (StreamCorruptedException e) {

	    	} catch (IOException e) {

	    	} catch (ClassNotFoundException e) {

	    	} catch (ClassCastException e) { // if file is corrupted
	    		e.printStackTrace();
	    	}
    	}
    }
    
    public synchronized void savePendingUploads() {
    	// Only unfinished uploads are written; downloads and completed uploads are left out. An
    	// empty list still overwrites the file.
    	ArrayList<TrackUpload> pendingUploads = new ArrayList<TrackUpload>();
    	for(TransferFile transfer : transfers) {
    		if(transfer instanceof TrackUpload) {
    			TrackUpload upload = (TrackUpload)transfer;
    			if(!upload.isUploaded()) {
    				pendingUploads.add(upload);
    			}
    		}
    	}
    	
    	Log.d("DjcTransferService", "Writing pending uploads to disk.");
		FileOutputStream out;
		try {
			// MODE_PRIVATE replaces any earlier file contents, so the file always mirrors the
			// current pending set.
			out = getApplicationContext().openFileOutput(PENDING_UPLOADS_PATH, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(pendingUploads);
			oos.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} 
    }
    
    /**
     * Running downloads are cancelled; others have their file deleted. Downloads are never
     * persisted, so nothing is saved afterwards.
     */
    public synchronized void removeDownloads() {
    	ArrayList<TransferFile> transfersToRemove = new ArrayList<TransferFile>();
    	for(TransferFile transfer : transfers) {
    		if(transfer instanceof TrackDownload) {
    			transfersToRemove.add(transfer);
    			if(transfer.getStatus() == Status.RUNNING) {
    				transfer.cancel(true);
    			}
    			else {
    				transfer.deleteFile();
    			}
    		}
    	}
		transfers.removeAll(transfersToRemove);
    }
    
    public synchronized void removeAllUploads() {
    	boolean saveUploads = false;
    	
    	ArrayList<TransferFile> transfersToRemove = new ArrayList<TransferFile>();
    	for(TransferFile transfer : transfers) {
    		if(transfer instanceof TrackUpload) {
    			transfersToRemove.add(transfer);
    			// The saved list is rewritten when an upload that had not finished is removed.
    			if(!saveUploads && !((TrackUpload)transfer).isUploaded()) {
    				// Once true it stays true, so at most one save happens after the loop.
    				saveUploads = true;
    			}
    			if(transfer.getStatus() == Status.RUNNING) {
    				transfer.cancel(true);
    			}
    			else {
    				transfer.deleteFile();
    			}
    		}
    	}
		transfers.removeAll(transfersToRemove);
		if(saveUploads) {
			savePendingUploads();
		}
    }
    
    /**
     * Completed uploads are already left out of the saved file, so removing them needs no save.
     */
    public synchronized void removeCompletedUploads() {
    	ArrayList<TransferFile> transfersToRemove = new ArrayList<TransferFile>();
    	for(TransferFile transfer : transfers) {
    		if(transfer instanceof TrackUpload && ((TrackUpload)transfer).isUploaded()) {
    			transfer.deleteFile();
    			transfersToRemove.add(transfer);
    		}
    	}
		transfers.removeAll(transfersToRemove);
    }
    
    /**
     * Removes failed transfers of either kind, and saves only if at least one was an upload.
     */
    public synchronized void removeErrors() {
    	boolean saveUploads = false;
    	
    	ArrayList<TransferFile> transfersToRemove = new ArrayList<TransferFile>();
    	for(TransferFile transfer : transfers) {
    		if(transfer.getErrorMessage() != null) {
    			transfersToRemove.add(transfer);
    			if(transfer.getStatus() == Status.RUNNING) {
    				transfer.cancel(true);
    			}
    			else {
    				transfer.deleteFile();
    			}
    			
    			if(!saveUploads && transfer instanceof TrackUpload) {
    				saveUploads = true;
    			}
    		}
    	}
		transfers.removeAll(transfersToRemove);
		if(saveUploads) {
			savePendingUploads();
		}
    }
    
    /**
     * Unlike the bulk removal methods, this one stops the service itself when the list becomes
     * empty.
     */
    public synchronized void removeTransfer(TransferFile transfer) {
    	Log.d("DjcTransferService", "remove item: " + transfer.getTrack().getTitle());
    	if(transfer.getStatus() == Status.RUNNING) {
    		transfer.cancel(true);
    	}
    	else {
    		transfer.deleteFile();
    	}
    	
    	transfers.remove(transfer);
    	
    	if(transfer instanceof TrackUpload) {
    		savePendingUploads();
    	}
    	
    	if(transfers.isEmpty()) {
			stopSelf();
		}
    }
    
    /**
     * Counts tasks not yet finished, plus finished uploads that neither uploaded nor failed, which
     * are waiting for startUploads to recreate them. A finished download with an error is not
     * counted.
     */
    public int getActiveCount() {
    	int count = 0;
    	for(TransferFile transfer : transfers) {
    		if(transfer.getStatus() != Status.FINISHED) {
    			count++;
    		}
    		else if(transfer instanceof TrackUpload 
    				&& !((TrackUpload)transfer).isUploaded() && transfer.errorMessage == null) {
    			count++;
    		}
    	}
    	return count;
    }
    
    /**
     * Called after completions and failed upload checks, so the service stops once no transfers
     * are left.
     */
    public void maybeStopSelf() {
		if(transfers.isEmpty()) {
			stopSelf();
		}
    }
}

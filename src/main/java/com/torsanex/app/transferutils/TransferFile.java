/*
 * Transfers a track version's file between remote servers and the app's external files directory
 * on an AsyncTask. TrackDownload POSTs the token and device id to the version URL and streams the
 * response into the local file, then checks the first bytes for an "ERROR:" reply. TrackUpload
 * sends that same local file to an FTP host read from preferences and removes the local copy once
 * the upload succeeds. Both publish a percent, and when done they bind to TransferService to hand
 * over this object. The copy constructor lets a new transfer reuse an earlier one's track,
 * version, file name and length.
 */
package com.torsanex.app.transferutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.torsanex.app.models.Track;
import com.torsanex.app.models.TrackVersion;
import com.torsanex.app.utilities.WebService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class TransferFile extends AsyncTask<String, Integer, Boolean> implements Serializable {
	private static final long serialVersionUID = 1L;

	protected TrackVersion version;
	protected Track track;
	/**
	 * Transient fields such as percent, context, ws and the messages are lost through
	 * serialization; track, version, fileName and lengthOfFile are kept.
	 */
	protected transient int percent = 0;
	/**
	 * Starts at 1; a download replaces it with the response's content length, which can be -1 when
	 * the length is unknown.
	 */
	protected long lengthOfFile = 1;
	protected transient Context context;
	protected String fileName;
	public static final String STATUS_UPLOAD_PENDING = "Waiting for Transfer";
	public static final String STATUS_UPLOAD_COMPLETE = "Transfer Completed";
	protected transient String statusMessage;
	protected transient String errorMessage;
	protected transient WebService ws;
	
	protected static final String ERROR_BAD_ARGUMENTS = "ERROR: ARGS";
	protected static final String ERROR_FILE = "ERROR: FILE";
	protected static final String ERROR_MAX_DOWNLOADS = "ERROR: MAX";
	protected static final String ERROR_DEVTOKEN = "ERROR: DEVTOKEN";
	protected static final String ERROR_NOT_SUBSCRIBED = "ERROR: SUB";
	protected static final String ERROR_VERIFY = "ERROR: VRFY";
	
	static final int FTP_PORT = 10889;
	protected static final String FTP_USERNAME = "<FTP_USERNAME>";
	protected static final String FTP_PASSWORD = "<FTP_PASSWORD>";

	
	protected TransferFile(Context context, Track track, TrackVersion version, String fileName) {
		ws = WebService.getInstance(context.getApplicationContext());
		this.version = version;
		this.track = track;
		this.context = context;
		// Example of the default name: artist "A", title "T" and type "Clean" give "A - T
		// (Clean).mp3".
		if (fileName != null)
			this.fileName = fileName;
		else
			this.fileName = toFileNamePart(track.getArtist()) + " - " + toFileNamePart(track.getTitle())
					+ " (" + toFileNamePart(version.getType()) + ").mp3";
	}

	private static String toFileNamePart(String value) {
		if (value == null)
			return "null";
		// Slashes, backslashes and NUL are replaced so each part stays inside a single file name
		// in the files directory; a null part becomes "null".
		return value.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

	protected TransferFile(Context context, TransferFile upload) {
		this(context, upload.getTrack(), upload.getVersion(), upload.fileName);
		// The length is carried over so an upload's percent is measured against the size found
		// during the download.
		this.lengthOfFile = upload.lengthOfFile;
	}
	
	protected void onCancelled() {
		super.onCancelled();
		// Cancelling removes the local file, and for an upload that file is the source being sent.
		deleteFile();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is the percent; the download passes the byte count of each read as a second
		// value.
		percent = progress[0];
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Percent is set to 100 whether or not the transfer succeeded.
		percent = 100;
		
		Intent intent = new Intent(context, TransferService.class);
		// The service gets this object rather than the result, so it reads the outcome through the
		// getters; the connection unbinds itself once the hand-off is done.
		context.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
			}

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				TransferService.TransferBinder b = (TransferService.TransferBinder) binder;
				TransferService service = b.getService();
				service.onTransferComplete(TransferFile.this);
	
				context.unbindService(this);
			}
		}, Context.BIND_AUTO_CREATE);
	}
	
	void deleteFile() {
		if (fileName != null) {
			// This must resolve to the same path the download writes and the upload reads: the
			// external files directory plus fileName.
			File inFile = new File(context.getExternalFilesDir(null), fileName);
			if (inFile.exists())
				inFile.delete();
		}
	}
	
	public Track getTrack() {
		return track;
	}

	public TrackVersion getVersion() {
		return version;
	}
	
	public int getPercent() {
		return percent;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public static class TrackDownload extends TransferFile {
		private static final long serialVersionUID = 1L;
		private boolean isDownloaded = false;
		
		public TrackDownload(Context context, Track track, TrackVersion version) {
			super(context, track, version, null);
		}
		
		public TrackDownload(Context context, TransferFile transfer) {
			super(context, transfer);
		}

		@Override
		protected Boolean doInBackground(String... sUrl) {
			boolean downloadStatus = downloadFile();
			isDownloaded = downloadStatus;
			return downloadStatus;
		}
		
		public boolean isDownloaded() {
			return isDownloaded;
		}
		
		/**
		 * Bytes from progress[1] accumulate here across progress callbacks.
		 */
		int downloadedSinceLastSave = 0;
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			downloadedSinceLastSave += progress[1];
			
			// Every X bytes downloaded, let's update the service stats
			if (downloadedSinceLastSave > 100 * 1024) {
				Intent intent = new Intent(context, TransferService.class);
				context.bindService(intent, new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName arg0) {
					}

					@Override
					public void onServiceConnected(ComponentName className, IBinder binder) {
						TransferService.TransferBinder b = (TransferService.TransferBinder) binder;
						TransferService service = b.getService();
						service.updateDownloadedCount(downloadedSinceLastSave);
						downloadedSinceLastSave = 0;
						context.unbindService(this);
					}
				}, Context.BIND_AUTO_CREATE);
				
			}
		}
		
		private boolean downloadFile() {
			
			OutputStream output = null;
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://" + version.getUrl());
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The form fields are s (the session token) and d (the device id).
				nameValuePairs.add(new BasicNameValuePair("s", ws.getToken()));
				nameValuePairs.add(new BasicNameValuePair("d", ws.getDeviceId()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Make remote call
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();
				InputStream input = new BufferedInputStream(entity.getContent());
				this.lengthOfFile = entity.getContentLength();
	
				// Open local output stream
				File outFile = new File(context.getExternalFilesDir(null), fileName);
				output = new FileOutputStream(outFile);
	
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				boolean clean = true;

				// The first bytes of the response are kept to detect an error reply
				int headLength = 20;
				StringBuilder headBuilder = new StringBuilder();
				
				while ((count = input.read(data)) != -1) {
					// Cancellation is checked after each read; the request is aborted and the
					// partial file deleted.
					if (isCancelled()) {
						httppost.abort();
						output.close();
						outFile.delete();
						return false;
					}
					
					for (int i = 0; i < count; i++) {
						// Because total counts the bytes from earlier reads, only bytes at overall
						// offsets 0 to 19 are appended, each cast directly to a char.
						if (i+total < headLength) {
							headBuilder.append((char)data[i]);
						}
					}
					
					total += count;
					// publishing the progress....
					publishProgress((int) (this.lengthOfFile > 0 ? total * 100 / this.lengthOfFile : 0), count);
					
					output.write(data, 0, count);
				}
				Log.d("TransferFile", "Downloaded file contents. Status: " + response.getStatusLine().getStatusCode());
				
				String head = headBuilder.toString();
				// An error body has already been written to the file by this point, which is why
				// the failure path deletes it. Codes without a specific message, such as "ERROR:
				// SUB", fall to "Server Error" on status 500 and to "Error" otherwise.
				if (head.startsWith("ERROR:")) {
					
					clean = false;
					if (head.startsWith(ERROR_MAX_DOWNLOADS))
						errorMessage = "Maximum downloads exceeded";
					else if (head.startsWith(ERROR_DEVTOKEN))
						errorMessage = "Invalid token";
					else if (response.getStatusLine().getStatusCode() == 500)
						errorMessage = "Server Error";
					else
						errorMessage = "Error";
				}
	
				if (!clean) {
					httppost.abort();
					output.close();
					outFile.delete();
					return false;
				} else {
					// A non-200 status counts as a failure even when the body has no "ERROR:"
					// prefix.
					if (response.getStatusLine().getStatusCode() != 200) {
						errorMessage = "Server Error";
						httppost.abort();
						output.close();
						outFile.delete();
						return false;
					} else {
						output.flush();
						output.close();
						input.close();
						
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = "Download error";
				if (output != null) {
					try {
						output.close();
					} catch (IOException ioex) {}
				}
				// deleteFile resolves the same path as outFile, so a partial download is removed.
				deleteFile();
				return false;
			}
		}
	}
	
	public static class TrackUpload extends TransferFile {
		private static final long serialVersionUID = 1L;
		private boolean isUploaded = false;
		
		public TrackUpload(Context context, TransferFile upload) {
			super(context, upload);
			// The pending status lasts only until onPreExecute clears it.
			statusMessage = STATUS_UPLOAD_PENDING;
		}
		
		public boolean isUploaded() {
			return isUploaded;
		}
		
		@Override
		protected void onPreExecute() {
			statusMessage = null;
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Only success sets the completed status; on failure statusMessage stays null and
			// errorMessage explains the failure.
			if (result)
				statusMessage = STATUS_UPLOAD_COMPLETE;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(String... sUrl) {
			isUploaded = uploadFile();
			return isUploaded;
		}
		
		private boolean uploadFile() {
			// Default FTP credentials
			String ftpHost;
			int ftpPort = FTP_PORT;
			String ftpUsername = FTP_USERNAME;
			String ftpPassword = FTP_PASSWORD;
			SharedPreferences sp = context.getSharedPreferences("ftpSettings", Context.MODE_PRIVATE);
			// The host comes from the "ftpSettings" preferences under "host", with "" when it is
			// unset.
			ftpHost = sp.getString("host", "");

			Log.d("TransferFile", "Uploading File");
			publishProgress(0);
			
			File inFile = new File(context.getExternalFilesDir(null), fileName);
			
			FTPClient ftpClient = new FTPClient();
	        try {
	        	Log.d("TransferFile", "Opening FTP connection");
	            ftpClient.connect(ftpHost, ftpPort);
	            if (!ftpClient.login(ftpUsername, ftpPassword))
	            	throw new IOException("FTP login refused: " + ftpClient.getReplyString());
	            Log.d("TransferFile", "FTP login complete");
	            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	            
	            // In active mode the FTP server opens the data connection back to the device.
	            ftpClient.enterLocalActiveMode();
	            
	            // storeFileStream yields null when the server refuses the store, and that is
	            // turned into an IOException.
	            OutputStream output = ftpClient.storeFileStream(fileName);
	            if (output == null)
	            	throw new IOException("FTP store refused: " + ftpClient.getReplyString());
	            Log.d("TransferFile", "Output stream opened");
	            FileInputStream input = new FileInputStream(inFile);
	            Log.d("TransferFile", "Input stream opened");
	            
	            byte data[] = new byte[1024];
	    		long total = 0;
	    		int count;
	    		while ((count = input.read(data)) != -1) {
					// Cancelling stops the copy but still closes the streams and finishes the FTP
					// command before the remote cleanup below.
					if (isCancelled())
						break;
					total += count;
					// publishing the progress....
					publishProgress((int) (this.lengthOfFile > 0 ? total * 100 / this.lengthOfFile : 0));
	    			output.write(data, 0, count);
	    		}
	    		
	    		output.flush();
	    		output.close();
	    		input.close();

	    		Log.d("TransferFile", "Almost Done Uploading");
	    		
	    		// After the stream from storeFileStream is closed, completePendingCommand must
	    		// read the server's final reply to confirm the transfer.
	    		if (!ftpClient.completePendingCommand())
	    			throw new IOException("FTP transfer failed: " + ftpClient.getReplyString());
	    		// A cancelled upload takes its partial file off the host and is not a success.
	    		if (isCancelled()) {
	    			ftpClient.deleteFile(fileName);
	    			throw new IOException("Transfer cancelled");
	    		}
	    		ftpClient.logout();
	    		// The local file is removed only after a confirmed, uncancelled upload.
	    		deleteFile();

				Log.d("TransferFile", "Done Uploading");
	        } catch (FileNotFoundException e) {
				e.printStackTrace();
				errorMessage = "Transfer Error: File Not Found";
	        } catch (IOException e) {
				e.printStackTrace();
				errorMessage = "Transfer Error";
	        } finally {
	            try {
	            	// Disconnecting in finally closes the control connection on both success and
	            	// failure.
	            	ftpClient.disconnect();
	            } catch (IOException e) {}
	        }	
			Log.d("TransferFile", "Really Done Uploading");
			// Success is judged only by whether either catch branch set errorMessage.
			return (errorMessage == null);
		}
	}
}

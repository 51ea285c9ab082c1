/*
 * Shows one track's details and lets the user preview its audio, pick versions to download, add it
 * to a queue and vote on it. onCreate reads an id and an optional cached Track from the intent,
 * fills the screen from that Track if present and starts TrackDetailsAsyncTask, whose result
 * replaces the track and refills the screen through refreshFields. refreshFields also builds a row
 * per TrackVersion, whose clicks fill selectedVersionPositions, and creates the MediaPlayer that
 * the play, pause and seek controls drive. The boolean flags shared by these listeners follow the
 * player through prepare, play and error, and the download button checks transfer limits and
 * mobile data use before handing each selected version to TransferService.
 */
package com.torsanex.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsanex.app.R;
import com.torsanex.app.models.Track;
import com.torsanex.app.models.TrackVersion;
import com.torsanex.app.transferutils.TransferService;
import com.torsanex.app.transferutils.TransferService.DownloadCountInfo;
import com.torsanex.app.utilities.WebService;
import com.torsanex.app.utilities.WebServiceAsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

public class TrackDetailsActivity extends TorsaNexBaseActivity {

	/**
	 * Indexes into track.getVersions() of the rows the user ticked; a TreeSet keeps them unique
	 * and sorted, so reallyDownload starts transfers in list order.
	 */
	TreeSet<Integer> selectedVersionPositions = new TreeSet<Integer>();

	private int trackId;
	private Track track;

	private TextView artistText;
	private TextView titleText;
	private TextView featuringText;
	private TextView bpmText;
	private TextView otherInfoText;
	private LinearLayout featuringBox;
	private View featuringSpacer;
	private View otherInfoSpacer;
	private View showOtherInfoButton;
	private View hideOtherInfoButton;
	private View showOtherInfoImage;
	private View hideOtherInfoImage;
	private View showVersionsButton;
	private View hideVersionsButton;
	private View downloadButton;
	private LinearLayout versionsPlaceholder;
	private LinearLayout voteBox;
	private View thumbsUpButton;
	private View thumbsDownButton;
	private View relatedButton;
	private View queueButton;
	private Animation loadingAnimation;
	private View loadingButton;
	private View playButton;
	private View pauseButton;
	private ProgressBar progressBar;

	private MediaPlayer mediaPlayer;

	/**
	 * Guards prepareAsync so it is called only once, because MediaPlayer throws
	 * IllegalStateException when prepareAsync is called while preparing or after it is prepared.
	 */
	private boolean triedToPrepareMedia = false;
	/**
	 * Set by onPrepared; until then the duration is unknown and the seek bar and direct start are
	 * not used.
	 */
	private boolean mediaPrepared = false;
	/**
	 * Set by the error listener for its three listed codes; from then on showLoadingButton only
	 * shows a toast.
	 */
	private boolean mediaError = false;
	/**
	 * Asks onPrepared to start playback; every play click that finds the player unprepared sets
	 * it.
	 */
	private boolean startImmediately = false;
	/**
	 * True while a finger drags the progress bar, so the 500 ms poll in onPrepared does not
	 * overwrite the dragged position.
	 */
	private boolean delayProgressUpdate = false;

	/**
	 * 300 * 1024 * 1024 = 314572800 bytes; the l suffixes make the product a long.
	 */
	private final static long WARNING_INTERVAL = 1024l * 1024l * 300l;// 300mb interval

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindTransferService();

		setContentView(R.layout.track_details);
		setTitle(R.string.track_details_title);

		Intent intent = getIntent();
		// -1 marks a missing extra and sends onCreate into the error dialog below.
		trackId = intent.getIntExtra("trackId", -1);
		// May be null, in which case the track comes only from loadTrackDetails.
		track = (Track) intent.getSerializableExtra("track");

		// The dialog cannot be cancelled, and its only button closes the screen. onCreate stops
		// there, as there is no track to show.
		if (trackId == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Invalid Track ID.").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					TrackDetailsActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		// Views must be found before setListeners attaches to them and before refreshFields writes
		// to them.
		linkUIElements();
		setListeners();

		// With only an id, the fields fill in when the details arrive.
		if (track != null)
			refreshFields();

		// Runs even when a cached track was shown, so the screen is refreshed again with the
		// fetched details.
		loadTrackDetails();
	}

	@Override
	protected void onPause() {
		// The play and pause buttons are not switched here.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Setting the field to null also ends the 500 ms progress loop started in onPrepared and
		// makes the completion listener skip its seek.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		showTitleBarButton(LEFT_BUTTON, "Back", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		artistText = (TextView) findViewById(R.id.artistText);
		titleText = (TextView) findViewById(R.id.titleText);
		featuringText = (TextView) findViewById(R.id.featuringText);
		bpmText = (TextView) findViewById(R.id.bpmText);
		otherInfoText = (TextView) findViewById(R.id.otherInfoText);
		featuringBox = (LinearLayout) findViewById(R.id.featuringBox);
		featuringSpacer = findViewById(R.id.featuringSpacer);
		otherInfoSpacer = findViewById(R.id.otherInfoSpacer);
		showOtherInfoButton = findViewById(R.id.showOtherInfo);
		hideOtherInfoButton = findViewById(R.id.hideOtherInfo);
		showOtherInfoImage = findViewById(R.id.showOtherInfoImage);
		hideOtherInfoImage = findViewById(R.id.hideOtherInfoImage);
		showVersionsButton = findViewById(R.id.showVersionsButton);
		hideVersionsButton = findViewById(R.id.hideVersionsButton);
		downloadButton = findViewById(R.id.downloadButton);
		// Stays disabled until a version row is selected; the row listeners enable it on the first
		// selection.
		downloadButton.setEnabled(false);

		if (ws.isDownloadAllowed()) {
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			downloadButton.setVisibility(View.GONE);
		}

		relatedButton = findViewById(R.id.relatedButton);
		// refreshFields enables it only when the track has related tracks.
		relatedButton.setEnabled(false);
		queueButton = findViewById(R.id.queueButton);
		queueButton.setEnabled(ws.isLoggedIn());
		playButton = findViewById(R.id.playButton);
		// Enabled only after refreshFields has given a new player its data source.
		playButton.setEnabled(false);
		pauseButton = findViewById(R.id.pauseButton);
		loadingButton = findViewById(R.id.loadingButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		versionsPlaceholder = (LinearLayout) findViewById(R.id.versionsPlaceholder);
		voteBox = (LinearLayout) findViewById(R.id.voteBox);
		thumbsUpButton = findViewById(R.id.thumbsUp);
		thumbsDownButton = findViewById(R.id.thumbsDown);

	}

	private void setListeners() {
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before prepare, the first click starts an asynchronous prepare and every click
				// asks onPrepared to start playback; once prepared, playback starts at once. With
				// no preview URL mediaPlayer is null and the click does nothing.
				if (mediaPlayer != null) {
					if (!mediaPrepared) {
						if (!triedToPrepareMedia) {
							triedToPrepareMedia = true;
							mediaPlayer.prepareAsync();
						}
						startImmediately = true;
					} else {
						mediaPlayer.start();
					}
					// Shows the spinner if preparing still runs after 500 ms, otherwise the button
					// matching the play state.
					showLoadingButton();
				}
			}
		});
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					mediaPlayer.pause();
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
				}
			}
		});

		progressBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (mediaPlayer != null && mediaPrepared) {
						float touchPosition = event.getX();
						// During a drag only the bar moves and the player seeks later on
						// ACTION_UP; clickPercent here is a fraction, so a touch at 75 px on a 300
						// px bar sets progress to a quarter of the maximum.
						float clickPercent = touchPosition / progressBar.getWidth();
						delayProgressUpdate = true;
						progressBar.setProgress((int) (progressBar.getMax() * clickPercent));
						System.out.println("down: " + delayProgressUpdate);
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					// The duration is known and a seek allowed only once the player is prepared.
					if (mediaPlayer != null && mediaPrepared) {
						float touchPosition = event.getX();
						// For example, a touch at 150 px on a 300 px bar gives 50, so a 200000 ms
						// track seeks to 100000 ms. A finger lifted outside the bar seeks to its end.
						float clickPercent = Math.max(0, Math.min(100, touchPosition / progressBar.getWidth() * 100));
						mediaPlayer.seekTo((int) (mediaPlayer.getDuration() * clickPercent / 100));
						delayProgressUpdate = false;
						System.out.println("up: " + delayProgressUpdate);
						return true;
					}
					break;
				// Consuming ACTION_DOWN is what makes Android deliver the MOVE and UP events of
				// the same gesture to this listener.
				case MotionEvent.ACTION_DOWN:
					return true;
				}
				// MOVE and UP before the player is prepared, and other actions, are left
				// unconsumed.
				return false;
			}
		});

		showOtherInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty description keeps the extra text hidden; refreshFields fills it only
				// from a non-empty description.
				if (otherInfoText.getText().length() > 0) {
					otherInfoText.setVisibility(View.VISIBLE);
					showOtherInfoButton.setVisibility(View.GONE);
					hideOtherInfoButton.setVisibility(View.VISIBLE);
				}
			}
		});

		hideOtherInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				otherInfoText.setVisibility(View.GONE);
				showOtherInfoButton.setVisibility(View.VISIBLE);
				hideOtherInfoButton.setVisibility(View.GONE);
			}
		});

		showVersionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				versionsPlaceholder.setVisibility(View.VISIBLE);
				showVersionsButton.setVisibility(View.GONE);
				hideVersionsButton.setVisibility(View.VISIBLE);
			}
		});

		hideVersionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				versionsPlaceholder.setVisibility(View.GONE);
				showVersionsButton.setVisibility(View.VISIBLE);
				hideVersionsButton.setVisibility(View.GONE);
			}
		});

		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts running transfers plus the versions about to be added; with 8 active and
				// 3 selected the sum 11 exceeds 10 and nothing starts, while 8 and 2 would go
				// ahead.
				int activeTransfers = transferService.getActiveCount();
				if (activeTransfers + selectedVersionPositions.size() > 10) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TrackDetailsActivity.this);
					builder.setMessage("Download not started. You may only download/transfer 10 tracks simultaneously.").setCancelable(true);
					final AlertDialog alert = builder.create();
					// Buttons are set on the built dialog so each listener can dismiss that same
					// dialog through the final reference.
					alert.setButton(DialogInterface.BUTTON_POSITIVE, "View Transfers", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
							Intent transferStatusIntent = new Intent(getApplicationContext(), TransferStatusActivity.class);
							startActivity(transferStatusIntent);
						}
					});
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					});
					alert.show();
					return;
				}

				boolean shouldDisplayWarning = false;
				DownloadCountInfo downloadCountInfo = transferService.getDownloadCountInfo();
				// The data-use warning applies only on a mobile network; otherwise the download
				// starts straight away.
				if (downloadCountInfo.onMobileNetwork()) {
					// Rounds the last warning point down to a multiple of 300 MiB: a last warning
					// at 350 MiB becomes 300 MiB, so a total of 620 MiB (320 over) warns and 550
					// MiB (250 over) does not.
					long lastRoundWarning = downloadCountInfo.getLastWarning() / WARNING_INTERVAL * WARNING_INTERVAL;
					if (downloadCountInfo.getDownloaded() - lastRoundWarning >= WARNING_INTERVAL) {
						shouldDisplayWarning = true;
					}
				}

				if (shouldDisplayWarning) {
					// Shifting right by 20 divides by 1048576, giving whole MiB; 629145600 bytes
					// shows as 600.
					long downloadedInMegabytes = downloadCountInfo.getDownloaded() >> 20;
					// The total is handed to setLastDownloadWarning before the dialog shows,
					// whatever the user then does with it.
					transferService.setLastDownloadWarning(downloadCountInfo.getDownloaded());
					AlertDialog.Builder builder = new AlertDialog.Builder(TrackDetailsActivity.this);
					builder.setMessage("Warning: You have downloaded " + downloadedInMegabytes + "mb so far this month.").setCancelable(true);

					final AlertDialog alert = builder.create();
					// The download starts from the dismiss listener, so Ok, back or a touch
					// outside all lead to it; the warning has no way to cancel the download.
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							reallyDownload();
						}
					});

					alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					});

					alert.show();
				} else {
					reallyDownload();
				}
			}
		});

		relatedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent relatedTracksIntent = new Intent(getApplicationContext(), RelatedTracksActivity.class);
				// The current Track object is passed whole as an extra.
				relatedTracksIntent.putExtra("track", track);
				startActivityForResult(relatedTracksIntent, 0);
			}
		});

		queueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a successful add the queue button stays disabled; QueueAsyncTask
				// re-enables it only on failure.
				progressDialogText = "Adding to Queue...";
				startLoading();
				queueButton.setEnabled(false);
				QueueAsyncTask asyncTask = new QueueAsyncTask(TrackDetailsActivity.this);
				executeAsyncTask(asyncTask);
			}
		});

		OnClickListener thumbsListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialogText = "Sending Vote...";
				startLoading();
				// Both buttons are disabled and VoteAsyncTask does not re-enable them, so one vote
				// can be sent per screen.
				thumbsDownButton.setEnabled(false);
				thumbsUpButton.setEnabled(false);
				// Any view other than thumbsUpButton counts as a dislike.
				String rating = WebService.DISLIKE;
				if (v == thumbsUpButton) {
					rating = WebService.LIKE;
				}
				executeAsyncTask(new VoteAsyncTask(TrackDetailsActivity.this, rating));
			}
		};
		thumbsDownButton.setOnClickListener(thumbsListener);
		thumbsUpButton.setOnClickListener(thumbsListener);
	}

	protected void reallyDownload() {
		// Each selected position indexes this list, as recorded by the rows that refreshFields
		// built from the track's versions.
		List<TrackVersion> versions = track.getVersions();
		for (int pos : selectedVersionPositions) {
			final TrackVersion version = versions.get(pos);

			// One service start per selected version, in ascending position order, each carrying
			// the whole Track and that version.
			Intent transferIntent = new Intent(getApplicationContext(), TransferService.class);
			transferIntent.putExtra("action", "download");
			transferIntent.putExtra("track", track);
			transferIntent.putExtra("version", version);
			startService(transferIntent);
		}

		// The confirmation shows after the loop however many intents were sent.
		AlertDialog.Builder builder = new AlertDialog.Builder(TrackDetailsActivity.this);
		builder.setMessage("Download started. Check the Transfers screen for details.").setCancelable(true);

		final AlertDialog alert = builder.create();

		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
			}
		});

		alert.show();
	}

	/**
	 * Adds the current track to the queue through ws.addToQueue off the main thread, then reports
	 * the outcome with a toast.
	 */
	static class QueueAsyncTask extends WebServiceAsyncTask<TrackDetailsActivity, Boolean> {

		public QueueAsyncTask(TrackDetailsActivity activity) {
			super(activity);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// activityReference may give null once the activity is gone; the task then returns
			// false and onPostExecute does nothing.
			TrackDetailsActivity activity = activityReference.get();
			if (activity != null) {
				return activity.ws.addToQueue(activity.track.getId());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			TrackDetailsActivity activity = activityReference.get();
			if (activity != null) {
				if (result) {
					Toast.makeText(activity, "Track added to your website queue", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, "Error Adding to Queue", Toast.LENGTH_LONG).show();
					// Only a failure re-enables the button, letting the user retry.
					activity.queueButton.setEnabled(true);
				}
				activity.stopLoading();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the track for trackId and installs it on the activity, which then redraws through
	 * refreshFields.
	 */
	static class TrackDetailsAsyncTask extends WebServiceAsyncTask<TrackDetailsActivity, Track> {

		public TrackDetailsAsyncTask(TrackDetailsActivity activity) {
			super(activity);
		}

		@Override
		protected Track doInBackground(String... params) {
			TrackDetailsActivity activity = activityReference.get();
			if (activity != null) {
				Track fetchedTrack = null;
				// With a cached track its lastUpdated value is passed along; with none, null is
				// passed.
				if (activity.track != null) {
					fetchedTrack = activity.ws.getTrackDetails(activity.trackId, activity.track.getLastUpdated(), this);
				} else {
					fetchedTrack = activity.ws.getTrackDetails(activity.trackId, null, this);
				}
				return fetchedTrack;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Track result) {
			TrackDetailsActivity activity = activityReference.get();
			if (activity != null) {
				// A null result, for whatever reason getTrackDetails returns one, keeps the
				// current track and shows the connection dialog.
				if (result != null) {
					activity.track = result;
					activity.refreshFields();
				} else {
					activity.showConnectionProblemDialog();
				}
				activity.stopLoading();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends a like or dislike for the current track; doInBackground ignores any reply from
	 * rateTrack and returns null.
	 */
	static class VoteAsyncTask extends WebServiceAsyncTask<TrackDetailsActivity, String> {

		private String opinion;

		public VoteAsyncTask(TrackDetailsActivity activity, String opinion) {
			super(activity, false);
			this.opinion = opinion;
		}

		@Override
		protected String doInBackground(String... params) {
			TrackDetailsActivity activity = activityReference.get();
			if (activity != null) {
				activity.ws.rateTrack(activity.track.getId(), opinion);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			TrackDetailsActivity activity = activityReference.get();
			if (activity != null) {
				// The toast shows after every run, whatever rateTrack did.
				Toast.makeText(activity, "Voted!", Toast.LENGTH_LONG).show();
				activity.dismissProgressDialog();
				activity.stopLoading();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Enables the queue button exactly when the token is valid, and makes the download button
	 * visible when downloads are allowed but never hides it here. The null check covers a call
	 * before linkUIElements has set queueButton.
	 */
	@Override
	protected void onTokenValidated(boolean valid) {
		if (queueButton != null) {
			queueButton.setEnabled(valid);
		}

		if (ws.isDownloadAllowed()) {
			downloadButton.setVisibility(View.VISIBLE);
		}

		super.onTokenValidated(valid);
	}

	/**
	 * Copies the track into the views. Text fields change only for non-null values, and the
	 * featuring and description sections are only ever made visible, so the call after the fetch
	 * keeps what the cached track showed.
	 */
	private void refreshFields() {
		if (track.getArtist() != null) {
			artistText.setText(track.getArtist());
		}

		if (track.getTitle() != null) {
			titleText.setText(track.getTitle());
		}

		String featuringString = track.getFeaturing();
		if (featuringString != null && featuringString.length() > 0) {
			featuringText.setText(featuringString);
			featuringBox.setVisibility(View.VISIBLE);
			featuringSpacer.setVisibility(View.VISIBLE);
		}

		if (track.getBpm() != null) {
			bpmText.setText(track.getBpm());
		}

		String otherInfo = track.getDescription();
		if (otherInfo != null && otherInfo.length() > 0) {
			otherInfoSpacer.setVisibility(View.VISIBLE);
			showOtherInfoButton.setVisibility(View.VISIBLE);
			showOtherInfoImage.setVisibility(View.VISIBLE);
			hideOtherInfoImage.setVisibility(View.VISIBLE);
			otherInfoText.setText(otherInfo);
		}

		if (track.getRelated().size() > 0) {
			relatedButton.setEnabled(true);
		}

		List<TrackVersion> versions = track.getVersions();
		if (versions != null && versions.size() > 0) {
			// Clearing first keeps a second refresh from appending a second set of rows.
			versionsPlaceholder.removeAllViews();

			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			for (int i = 0; i < versions.size(); i++) {
				final TrackVersion version = versions.get(i);
				View divider = new View(this);
				divider.setBackgroundDrawable(getResources().getDrawable(R.drawable.divider_horizontal_bright_opaque));

				// A full-width divider 2 px high precedes each row, the first included.
				divider.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
				versionsPlaceholder.addView(divider);

				final View versionView = inflater.inflate(R.layout.versions_list_item, versionsPlaceholder, false);

				// Copied into a final local so each row's listener keeps its own index.
				final int position = i;

				final CheckBox checkBox = (CheckBox) versionView.findViewById(R.id.checkBox1);
				checkBox.setChecked(false);

				TextView typeView = (TextView) versionView.findViewById(R.id.versionType);
				typeView.setText(version.getType());

				versionView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Rows ignore clicks when downloads are not allowed, so nothing can be
						// selected then.
						if (ws.isDownloadAllowed()) {
							if (selectedVersionPositions.contains(position)) {
								// deselect
								versionView.setSelected(false);
								checkBox.setChecked(false);
								selectedVersionPositions.remove(position);
								// The button changes only between empty and one selected:
								// selecting rows 0 then 2 enables it once, and it stays enabled
								// until both are deselected.
								if (selectedVersionPositions.size() == 0) {
									downloadButton.setEnabled(false);
								}
							} else {
								// select
								versionView.setSelected(true);
								checkBox.setChecked(true);
								selectedVersionPositions.add(position);
								if (selectedVersionPositions.size() == 1 && ws.isDownloadAllowed()) {
									downloadButton.setEnabled(true);
								}
							}
						}
					}
				});

				versionView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

				versionsPlaceholder.addView(versionView);
			}
		}

		String previewUrl = track.getPreviewUrl();
		// A refresh after the fetch keeps the player already made, which may be playing.
		if (previewUrl != null && !previewUrl.equals("") && mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			try {
				// The URL is stored without a scheme and gets an http prefix; if setDataSource
				// throws, the exception is printed and the play button stays disabled.
				mediaPlayer.setDataSource("http://" + previewUrl);
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// prepareAsync is called only from the play button, which always sets
						// startImmediately, so this shows the pause button and starts playback.
						mediaPrepared = true;
						// The bar's maximum becomes the duration in milliseconds, so progress and
						// getCurrentPosition share one scale.
						progressBar.setMax(mp.getDuration());
						hideLoadingButton(pauseButton);
						// Polls the position every 500 ms; the loop stops rescheduling once
						// onDestroy has set mediaPlayer to null.
						final Handler progressHandler = new Handler();
						progressHandler.postDelayed(new Runnable() {
							public void run() {
								if (mediaPlayer != null) {
									if (!delayProgressUpdate) {
										progressBar.setProgress(mediaPlayer.getCurrentPosition());
									}
									progressHandler.postDelayed(this, 500);
								}
							}
						}, 500);
						if (startImmediately) {
							mediaPlayer.start();
						}
					}
				});
				mediaPlayer.setOnErrorListener(new OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// For these codes, returning false makes MediaPlayer call the completion
						// listener, which rewinds and shows the play button; other codes return
						// true, count as handled and leave mediaError unset.
						switch (what) {
						case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						case MediaPlayer.MEDIA_ERROR_UNKNOWN:
							mediaError = true;
							Toast.makeText(TrackDetailsActivity.this, "Unable to stream audio...", Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mediaPlayer != null) {
							// Rewinds so the next play click starts from the beginning.
							mediaPlayer.seekTo(0);
						}
						if (playButton != null && pauseButton != null) {
							hideLoadingButton(playButton);
						}
					}
				});
				playButton.setEnabled(true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void loadTrackDetails() {
		progressDialogText = DEFAULT_PROGRESS_DIALOG_TEXT;
		final TrackDetailsAsyncTask asyncTask = new TrackDetailsAsyncTask(this);
		executeAsyncTask(asyncTask);
	}

	/**
	 * Picks which playback button to show after a play click. Unprepared, it waits 500 ms and
	 * shows the spinning loading button only if preparing is still running, so a quick prepare
	 * never shows the spinner.
	 */
	private void showLoadingButton() {
		if (mediaError) {
			Toast.makeText(this, "Unable to stream audio...", Toast.LENGTH_LONG).show();
		} else if (!mediaPrepared) {
			final Handler loadingHandler = new Handler();
			loadingHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mediaError) {
						if (!mediaPrepared) {
							// The animation is loaded once and reused by later waits.
							if (loadingAnimation == null) {
								loadingAnimation = AnimationUtils.loadAnimation(TrackDetailsActivity.this, R.anim.rotate_indefinitely);
							}
							loadingButton.startAnimation(loadingAnimation);
							loadingButton.setVisibility(View.VISIBLE);
							playButton.setVisibility(View.GONE);
							pauseButton.setVisibility(View.GONE);
						} else {
							if (mediaPlayer.isPlaying()) {
								loadingButton.setVisibility(View.GONE);
								playButton.setVisibility(View.GONE);
								pauseButton.setVisibility(View.VISIBLE);
							} else {
								loadingButton.setVisibility(View.GONE);
								playButton.setVisibility(View.VISIBLE);
								pauseButton.setVisibility(View.GONE);
							}
						}
					}
				}
			}, 500);
		} else if (mediaPlayer.isPlaying()) {
			// Prepared: the click has just called start, so this normally shows the pause button.
			loadingButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			loadingButton.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops the spinner and shows only the given one of the play and pause buttons.
	 */
	private void hideLoadingButton(View showButton) {
		loadingButton.setVisibility(View.GONE);
		loadingButton.clearAnimation();
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.GONE);
		showButton.setVisibility(View.VISIBLE);
	}

}

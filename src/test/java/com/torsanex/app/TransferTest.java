/*
 * Exercises the download-and-transfer path. Versions picked on a details screen are downloaded by
 * TransferService into the app's external files dir, and each finished download becomes a pending
 * upload. Start Uploads on the Transfers screen then sends these to a local FtpHost. Tests read
 * the service's transfer list directly and also through the screen's tabs and long-press menus,
 * which menu() builds and selects from. On a mobile network the service keeps a monthly byte count
 * in the downloadCount preferences and warns at each 300 MB. Order matters: logIn comes before
 * downloads, the FTP host is set before uploads, and each FtpHost is stopped in a finally block so
 * its fixed port is free for the next test.
 */
package com.torsanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.JsonParser;
import com.torsanex.app.activity.PreferencesActivity;
import com.torsanex.app.activity.TransferStatusActivity;
import com.torsanex.app.models.Track;
import com.torsanex.app.models.TrackVersion;
import com.torsanex.app.transferutils.TransferFile;
import com.torsanex.app.transferutils.TransferService;

import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.FtpHost;

/** Jobs 11 to 13 and 15: downloads, transfers to the FTP host, the Transfers screen, Preferences. */
public class TransferTest extends HostedCase {
	/**
	 * One MB is 1,048,576 bytes, and every download count below is in bytes.
	 */
	private static final long MB = 1024 * 1024;

	@Test
	public void selectedVersionsDownloadIntoTheExternalFilesDirAndWaitForTransfer() throws Exception {
		logIn("djmember", "spin123");
		download(106, 0, 2);
		assertEquals("Download started. Check the Transfers screen for details.", dialogMessage());
		// Versions 0 and 2 of track 106 are picked, and after downloading both are uploads that
		// the service counts as active.
		assertEquals(2, uploads().size());
		assertEquals(2, host.transferService.getActiveCount());
		String[] types = { "Intro", "Instrumental", "Dirty" };
		for (int version : new int[] { 0, 2 }) {
			// Files are named artist - title (version type).mp3, and the types array is indexed by
			// version row, so version 2 is Dirty.
			File file = new File(host.app.getExternalFilesDir(null), "Zuri Vance - Echo Waves (" + types[version] + ").mp3");
			assertArrayEquals(host.pool.audio(106, version), Files.readAllBytes(file.toPath()));
		}
		assertEquals(TransferFile.STATUS_UPLOAD_PENDING, uploads().get(0).getStatusMessage());
	}

	@Test
	public void moreThanTenTransfersAtOnceAreRefused() throws Exception {
		logIn("djmember", "spin123");
		// Rows stay selected between presses, so each press queues the same four versions.
		Activity details = download(106, 0, 1, 2, 3);
		click(details, R.id.downloadButton);
		// The second press brings the uploads to 8.
		host.waitUntil(() -> uploads().size() == 8);
		click(details, R.id.downloadButton);
		// A third press would make 12, more than the limit of 10, so it is refused as a whole
		// rather than in part.
		assertEquals("Download not started. You may only download/transfer 10 tracks simultaneously.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		// Confirming the refusal opens the Transfers screen.
		assertEquals(TransferStatusActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// Still 8, because the refused press added nothing.
		assertEquals(8, host.transferService.getTransfers().size());
	}

	@Test
	public void onAMobileNetworkAWarningComesEach300MbOfTheMonth() throws Exception {
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		logIn("djmember", "spin123");
		TransferService service = host.transferService;
		// With 300 MB already counted this month, the first download press reaches the first
		// warning.
		service.updateDownloadedCount(300 * MB);
		Activity details = showDetails(110);
		versionRows(details).get(0).performClick();
		click(details, R.id.downloadButton);
		assertEquals("Warning: You have downloaded 300mb so far this month.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		host.waitUntil(() -> uploads().size() == 1);
		// Dismissing the warning still lets the download go ahead, and its bytes are added to the
		// count.
		assertTrue(service.getDownloadCountInfo().getDownloaded() > 300 * MB);

		click(details, R.id.downloadButton);
		// No warning this time, since the count is past 300 MB but has not reached 600 MB.
		assertEquals("Download started. Check the Transfers screen for details.", dialogMessage());
		// a last warning at 350 MB counts from 300 MB, so the next comes at 600 MB
		service.setLastDownloadWarning(350 * MB);
		// Adds just enough to bring the month's count to exactly 600 MB.
		service.updateDownloadedCount(600 * MB - service.getDownloadCountInfo().getDownloaded());
		click(details, R.id.downloadButton);
		assertEquals("Warning: You have downloaded 600mb so far this month.", dialogMessage());
	}

	@Test
	public void aNewMonthStartsTheDownloadCountAgain() {
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		TransferService service = host.transferService;
		service.updateDownloadedCount(500 * MB);
		service.setLastDownloadWarning(300 * MB);
		// the count on record is last month's
		SharedPreferences counts = host.app.getSharedPreferences("downloadCount", Context.MODE_PRIVATE);
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// commit() writes at once, so the service sees last month as the stored month on its next
		// read.
		counts.edit().putInt("month", lastMonth.get(Calendar.MONTH)).putInt("year", lastMonth.get(Calendar.YEAR)).commit();
		// Because the stored month is not the current one, reading the info starts the count again
		// from zero.
		assertEquals(0, service.getDownloadCountInfo().getDownloaded());
		service.updateDownloadedCount(MB);
		assertEquals(MB, service.getDownloadCountInfo().getDownloaded());
		// The warning mark resets along with the count, so the 300 MB warning can come again in
		// the new month.
		assertEquals(0, service.getDownloadCountInfo().getLastWarning());
	}

	@Test
	public void startUploadsChecksWifiHostAndServerThenSendsEachPendingFile() throws Exception {
		logIn("djmember", "spin123");
		download(110, 0, 1);
		Activity status = open(TransferStatusActivity.class);
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		click(status, R.id.startUploads);
		// The checks run in a fixed order: Wifi first, then the FTP host setting, then the server
		// connection.
		assertEquals("You must be connected to Wifi to transfer tracks.", dialogMessage());
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		click(status, R.id.startUploads);
		assertEquals("Please set the FTP Host on the settings screen.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		// The OK button on the host prompt opens Preferences.
		Activity preferences = host.next();
		assertEquals(PreferencesActivity.class, preferences.getClass());
		((EditText) preferences.findViewById(R.id.hostField)).setText("127.0.0.1");
		click(preferences, R.id.saveSettingsButton);
		// Saving closes Preferences.
		assertTrue(preferences.isFinishing());
		click(status, R.id.startUploads);
		// Nothing is listening on the FTP port yet, so the connection fails.
		assertEquals("Could not connect to server. Check your settings.", dialogMessage());

		// FtpHost starts serving as soon as it is built, and the finally block stops it even when
		// the wait throws.
		FtpHost ftp = new FtpHost(Files.createTempDirectory("ftp-host").toFile());
		try {
			click(status, R.id.startUploads);
			host.waitUntil(() -> uploads().stream().allMatch(upload -> ((TransferFile.TrackUpload) upload).isUploaded()));
		} finally {
			ftp.stop();
		}
		// Versions 0 and 1 of track 110 are Instrumental and Intro, in that order.
		String[] types = { "Instrumental", "Intro" };
		for (int version = 0; version < 2; version++) {
			File received = new File(ftp.folder, "Cato Okoro - Gravity Hearts (" + types[version] + ").mp3");
			assertArrayEquals(host.pool.audio(110, version), Files.readAllBytes(received.toPath()));
		}
		click(status, R.id.transfersRadio);
		// Completed transfers stay in the list as Transfer Completed until they are cleared.
		host.waitUntil(() -> rows(status).size() == 2 && rows(status).stream().allMatch(row -> row.endsWith("Transfer Completed")));
		assertEquals(0, host.transferService.getActiveCount());
		// With a null choice, menu only lists the titles and selects nothing.
		assertEquals(List.of("Clear Transfer", "Cancel All Transfers", "Clear Completed Transfers"), menu(status, 0, null));
		menu(status, 0, "Clear Completed Transfers");
		assertTrue(host.transferService.getTransfers().isEmpty());
	}

	@Test
	public void aReplyOtherThanTheFileIsAnErrorAndLeavesNoFile() throws Exception {
		logIn("djmember", "spin123");
		Track track = ws.getTrackDetails(101, null, null);
		// The version's address names a file the server does not have, and the download is started
		// by an intent straight to the service rather than from the details screen.
		TrackVersion gone = new TrackVersion(JsonParser.parseString(
				"{'t':'Main','m':'0','u':'" + host.pool.secureAddress() + "/dl/gone.mp3'}").getAsJsonObject());
		host.app.startService(new Intent(host.app, TransferService.class).putExtra("action", "download")
				.putExtra("track", track).putExtra("version", gone));
		host.waitUntil(() -> host.transferService.getTransfers().get(0).getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("Server Error", host.transferService.getTransfers().get(0).getErrorMessage());
		// The failed download leaves no file behind in the external files dir.
		assertFalse(new File(host.app.getExternalFilesDir(null), "Cato Okoro - Silent Hearts (Main).mp3").exists());
	}

	@Test
	public void aHostThatRefusesTheFileOrIsCancelledKeepsNoPartOfIt() throws Exception {
		logIn("djmember", "spin123");
		download(110, 0);
		// Sets the FTP host directly in the ftpSettings preferences instead of through the
		// Preferences screen.
		host.app.getSharedPreferences("ftpSettings", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1").commit();
		Activity status = open(TransferStatusActivity.class);
		File local = new File(host.app.getExternalFilesDir(null), "Cato Okoro - Gravity Hearts (Instrumental).mp3");
		FtpHost ftp = new FtpHost(Files.createTempDirectory("ftp-host").toFile());
		try {
			// Called with no authorities, grant takes away write permission, so the host refuses
			// the file.
			ftp.grant();
			click(status, R.id.startUploads);
			host.waitUntil(() -> uploads().get(0).getStatus() == AsyncTask.Status.FINISHED);
			assertEquals("Transfer Error", uploads().get(0).getErrorMessage());
			// After the refused transfer the local file is kept, so it can be sent again.
			assertTrue(local.exists());

			// cancelled on a slow host, midway
			ftp.grant(new WritePermission(), new TransferRatePermission(0, 32 * 1024));
			TransferFile failed = uploads().get(0);
			click(status, R.id.startUploads);
			// The new attempt replaces the failed TransferFile in the list, and waiting for some
			// progress makes the cancel land midway.
			host.waitUntil(() -> uploads().get(0) != failed && uploads().get(0).getPercent() > 0);
			TransferFile running = uploads().get(0);
			click(status, R.id.transfersRadio);
			ListView list = (ListView) status.findViewById(R.id.transferListView);
			host.waitUntil(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) == running);
			menu(status, 0, "Cancel Transfer");
			host.waitUntil(() -> running.getStatus() == AsyncTask.Status.FINISHED);
			// After the cancel, no partial file remains on the host.
			assertEquals(0, ftp.folder.list().length);
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void transfersScreenTabsAndLongPressMenu() throws Exception {
		logIn("djmember", "spin123");
		TransferService service = host.transferService;
		Activity status = open(TransferStatusActivity.class);
		// an upload whose file is gone fails on the FTP host
		download(110, 0);
		new File(host.app.getExternalFilesDir(null), "Cato Okoro - Gravity Hearts (Instrumental).mp3").delete();
		Activity preferences = open(PreferencesActivity.class);
		((EditText) preferences.findViewById(R.id.hostField)).setText("127.0.0.1");
		click(preferences, R.id.saveSettingsButton);
		FtpHost ftp = new FtpHost(Files.createTempDirectory("ftp-host").toFile());
		try {
			click(status, R.id.startUploads);
			// The upload has failed once an error message is set, and it later shows as File Not
			// Found.
			host.waitUntil(() -> uploads().get(0).getErrorMessage() != null);
		} finally {
			ftp.stop();
		}
		// waits for the transfer, the FTP host being off
		download(110, 1);
		// the server no longer takes the app's token once the user logs in elsewhere
		host.pool.login("djmember", "spin123", "a computer");
		// This download fails with Invalid token.
		download(106, 0);
		Track track = ws.getTrackDetails(101, null, null);
		service.addTransfer(new TransferFile.TrackDownload(host.app, track, track.getVersions().get(0)));
		// Two downloads are added straight to the service, and they are expected to be the two
		// rows of the tab shown first.
		service.addTransfer(new TransferFile.TrackDownload(host.app, track, track.getVersions().get(1)));

		host.waitUntil(() -> rows(status).size() == 2);
		assertEquals(List.of("Cato Okoro - Silent Hearts (Main)", "Cato Okoro - Silent Hearts (Intro)"), rows(status));
		click(status, R.id.transfersRadio);
		assertEquals(List.of("Cato Okoro - Gravity Hearts (Intro)\nWaiting for Transfer"), rows(status));
		click(status, R.id.errorsRadio);
		assertEquals(List.of("Cato Okoro - Gravity Hearts (Instrumental)\nTransfer Error: File Not Found",
				"Zuri Vance - Echo Waves (Intro)\nInvalid token"), rows(status));

		assertEquals(List.of("Cancel Transfer", "Clear All Errors"), menu(status, 0, null));
		menu(status, 0, "Clear All Errors");
		// Clearing the errors also drops them from what a new service finds, which leaves only the
		// waiting Intro upload.
		assertEquals(1, uploadsAfterRestart());
		click(status, R.id.downloadsRadio);
		assertEquals(List.of("Cancel Download", "Cancel All Downloads"), menu(status, 0, null));
		menu(status, 0, "Cancel Download");
		// Cancelling one download leaves one row, and the other is then cancelled by Cancel All
		// Downloads.
		host.waitUntil(() -> rows(status).size() == 1);
		menu(status, 0, "Cancel All Downloads");
		click(status, R.id.transfersRadio);
		assertEquals(List.of("Cancel Transfer", "Cancel All Transfers", "Clear Completed Transfers"), menu(status, 0, null));
		menu(status, 0, "Cancel All Transfers");
		assertTrue(service.getTransfers().isEmpty());
		// Cancelling all transfers empties both the running service and what a new service finds.
		assertEquals(0, uploadsAfterRestart());

		click(status, R.id.helpButton);
		// Help opens a view of the transfer help address kept in the string resources.
		assertEquals(status.getString(R.string.torsanex_transfer_help_url), shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void pendingUploadsComeBackWhenANewServiceBinds() throws Exception {
		logIn("djmember", "spin123");
		download(110, 1);
		// The new service is expected to find the pending Intro upload left by the download.
		TransferService restarted = host.startTransferService();
		assertEquals(1, restarted.getTransfers().size());
		TransferFile upload = restarted.getTransfers().get(0);
		assertTrue(upload instanceof TransferFile.TrackUpload);
		assertEquals("Intro", upload.getVersion().getType());
		assertEquals(TransferFile.STATUS_UPLOAD_PENDING, upload.getStatusMessage());
	}

	@Test
	public void preferencesShowTheHostToDownloadersOnlyAndTheDeviceId() {
		logIn("listener", "hear456");
		Activity preferences = open(PreferencesActivity.class);
		// This user is expected to lack download rights, so the host field is hidden.
		assertEquals(View.GONE, preferences.findViewById(R.id.hostWrapper).getVisibility());
		// The device id is expected among the screen's texts.
		assertTrue(shown(preferences).contains("android_id"));
		logIn("djmember", "spin123");
		assertEquals(View.VISIBLE, open(PreferencesActivity.class).findViewById(R.id.hostWrapper).getVisibility());
	}

	/** Downloads versions of a track from its details, as a user would, and waits for them. */
	private Activity download(int trackId, int... versions) throws Exception {
		Activity details = showDetails(trackId);
		for (int version : versions) {
			// Each tap selects one version row, and a tap on a row already selected would deselect
			// it, so each version should be listed once.
			versionRows(details).get(version).performClick();
		}
		int before = host.transferService.getTransfers().size();
		click(details, R.id.downloadButton);
		// The wait ends when each version has added one entry and no download entry is left
		// without an error message, that is, when every new download has either been replaced in
		// the list or failed.
		host.waitUntil(() -> host.transferService.getTransfers().size() == before + versions.length
				&& host.transferService.getTransfers().stream().noneMatch(
						t -> t instanceof TransferFile.TrackDownload && t.getErrorMessage() == null));
		return details;
	}

	private List<TransferFile> uploads() {
		List<TransferFile> uploads = new ArrayList<TransferFile>();
		for (TransferFile transfer : host.transferService.getTransfers()) {
			if (transfer instanceof TransferFile.TrackUpload) {
				uploads.add(transfer);
			}
		}
		return uploads;
	}

	/** The uploads a new TransferService finds when it is bound. */
	private int uploadsAfterRestart() {
		// Robolectric builds a fresh service, and binding it is where the test expects saved
		// uploads to be reloaded.
		TransferService service = Robolectric.buildService(TransferService.class).create().get();
		service.onBind(new Intent(host.app, TransferService.class));
		return service.getTransfers().size();
	}

	/** The rows of the tab shown, each its texts. */
	private List<String> rows(Activity status) {
		ListView list = (ListView) status.findViewById(R.id.transferListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's view is built from the adapter, and its texts are joined with newlines,
			// for example a title followed by its status.
			rows.add(String.join("\n", AndroidHost.texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	/** A long press on a row: Android builds its menu; the item titled choice, if any, is chosen. */
	private List<String> menu(Activity status, int position, String choice) {
		ListView list = (ListView) status.findViewById(R.id.transferListView);
		// ContextMenuBuilder is the menu class Android fills on a long press, and
		// onCreateContextMenu fills it for the row at position, with position also used as the
		// item id.
		ContextMenuBuilder menu = new ContextMenuBuilder(status);
		status.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			titles.add(item.getTitle().toString());
			if (item.getTitle().toString().equals(choice)) {
				// Selecting runs the item's action, and host.idle() lets the work it posts finish
				// before the next title is read.
				status.onContextItemSelected(item);
				host.idle();
			}
		}
		return titles;
	}
}

package com.torsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import stubs.FtpHost;

/**
 * The app's start under Robolectric (README), with the music pool's and the FTP host's stand-ins:
 * the launcher activity from the manifest, run until the splash hands over, then the screen
 * reached and the texts it shows.
 */
@RunWith(AndroidHost.Runner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		System.out.println("Music pool stand-in at " + host.pool.baseUrl());
		FtpHost ftp = new FtpHost(new File("target/ftp-host"));
		System.out.println("FTP host stand-in on 127.0.0.1:" + FtpHost.PORT + ", storing in " + ftp.folder);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		ResolveInfo info = host.app.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity splash = host.launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch);
		System.out.println("Started " + splash.getClass().getSimpleName());
		host.waitUntil(splash::isFinishing);
		Activity screen = host.next();
		host.idle();
		System.out.println("Screen reached: " + screen.getClass().getSimpleName());
		for (String text : AndroidHost.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		host.close();
		ftp.stop();
	}
}

package com.torsanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsanex.app.activity.TorsaNexBaseActivity;
import com.torsanex.app.transferutils.TransferService;
import com.torsanex.app.utilities.WebService;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import stubs.PoolServer;

/**
 * What Android itself does for the app, done under Robolectric for the start and the tests: a new
 * process's state, the phone-state permission, the network type, media info for preview URLs,
 * creating TransferService for startService and handing its binder to bindService, and starting
 * the activities the app asks for.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final PoolServer pool;
	public TransferService transferService;
	private ServiceController<TransferService> serviceController;
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private int startId;

	/**
	 * Robolectric, with the app's org.apache.http classes all from the httpclient it is built with:
	 * android-all holds older copies of a few of them, and HTTPS fails on the mix.
	 */
	public static class Runner extends RobolectricTestRunner {
		static {
			// The JDK's TLS, under the stand-in's HTTPS server, sets up its key exchange groups
			// before Robolectric puts Conscrypt first among the providers, which refuses some.
			try {
				SSLContext.getDefault().createSSLEngine();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	public AndroidHost() throws Exception {
		pool = PoolServer.shared();
		// A new process: the app's static state as when it is first loaded
		WebService ws = WebService.getInstance(app);
		ws.logout();
		ws.setDeviceId(null);
		setStatic(WebService.class, "instanceCache", ws, null);
		setStatic(TorsaNexBaseActivity.class, "startingProcess", null, true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		startTransferService();
	}

	private static void setStatic(Class<?> type, String name, Object target, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Creates TransferService as Android does for the first bind or start, and binds every client to it. */
	public TransferService startTransferService() {
		serviceController = Robolectric.buildService(TransferService.class).create();
		transferService = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class),
				transferService.onBind(new Intent(app, TransferService.class)));
		return transferService;
	}

	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** Starts the activity the app asked for last. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T next() throws ClassNotFoundException {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Hands a finished activity's result to the one that started it. */
	public void returnResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists bindService's plain intents here too; the app's start commands carry extras
			if (intent.getExtras() != null) {
				serviceController.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	public void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(5);
			idle();
		}
	}

	/** The user goes to another app and comes back: the activity stops and starts again. */
	public void leaveAndReturn(Activity activity) {
		for (ActivityController<?> controller : activities) {
			if (controller.get() == activity) {
				controller.pause().stop().restart().start().resume();
			}
		}
	}

	/** Ends the process: its activities are destroyed. */
	public void close() {
		for (ActivityController<?> controller : activities) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		idle();
	}

	/** The texts a screen shows, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}
}

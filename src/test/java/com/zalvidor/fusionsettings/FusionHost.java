/*
 * Sets up the Robolectric host that the manager and settings tests run on, and opens
 * SettingsActivity on it. wire must run before any manager or activity binds, since it maps the
 * service intent to the binder of a freshly built stub FusionService.
 */
package com.zalvidor.fusionsettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.zalvidor.fusionservice.FusionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

/** The host's part, as the device gives it: the Fusion service bound, a valid region code, dual band, Wi-Fi on. */
public final class FusionHost
{
	public static void wire()
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent();
		intent.setClassName("com.zalvidor.fusionservice", "com.zalvidor.fusionservice.FusionService");
		// Any bindService call for this explicit component gets this binder. Each wire call
		// therefore gives the tests a new service with fresh in-memory values.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				Robolectric.buildService(FusionService.class).create().get().onBind(intent));
		ShadowSystemProperties.override("ro.wlan.reg_device_id", "4001B000");
		WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setIs5GHzBandSupported(true);
		wifiManager.setWifiEnabled(true);
	}

	/** Starts SettingsActivity and lets the service connect and the first refresh run. */
	static ActivityController<SettingsActivity> start()
	{
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Advances the main looper's clock by 2.1 seconds, so work posted with a delay up to that
		// long, such as the first refresh, runs before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return controller;
	}

	static PreferenceFragment fragment(ActivityController<SettingsActivity> controller)
	{
		// The screen is the PreferenceFragment placed in the activity's content view.
		return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
	}
}

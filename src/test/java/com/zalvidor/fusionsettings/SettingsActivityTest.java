/*
 * Drives SettingsActivity on the FusionHost setup and checks what its preferences show and write:
 * global settings, the Fusion runtime DB read through FusionWifiManager, toasts, dialogs and
 * started activities. Host changes a test needs, such as another region property or a seeded user
 * type, are made before start, because the screen reads them while it opens. The helpers idle the
 * main looper after clicks, listener calls, button presses and broadcasts, so the work they post
 * is done before the next assertion.
 */
package com.zalvidor.fusionsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalvidor.fusionservice.FusionWifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	/**
	 * Every key the full screen must show with a title and a summary. The frequency band key is
	 * among them because wire reports 5 GHz support.
	 */
	private static final String[] KEYS = {"notify_open_networks", "sleep_policy", "suspend_optimizations",
			"wifi_scan_always_available", "install_credentials", "frequency_band", "fusion_country_selection",
			"fusion_2_4_channel_selection", "fusion_5_channel_selection", "fusion_advanced_logging", "fusion_logger",
			"fusion_status", "fusion_ping", "mac_address", "region_code", "country_code", "version_key"};

	private Application application;
	private FusionWifiManager db;
	private PreferenceFragment fragment;

	@Before
	public void wire()
	{
		FusionHost.wire();
		application = RuntimeEnvironment.getApplication();
		db = new FusionWifiManager(application);
	}

	private void start()
	{
		fragment = FusionHost.fragment(FusionHost.start());
	}

	private Preference pref(String key)
	{
		return fragment.findPreference(key);
	}

	private String summary(String key)
	{
		// String.valueOf turns a null summary into "null", which the opening test rejects
		// alongside empty summaries.
		return String.valueOf(pref(key).getSummary());
	}

	private void click(String key)
	{
		pref(key).performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean change(String key, String value)
	{
		Preference preference = pref(key);
		// Calls the listener directly instead of going through the preference. The result is the
		// listener's own accept or refuse, and nothing besides the listener stores the value.
		boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
		shadowOf(Looper.getMainLooper()).idle();
		return accepted;
	}

	private AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Ticks or unticks an item of the dialog's list, laid out or not. */
	private void tick(int item)
	{
		ListView list = dialog().getListView();
		// Measures and lays out the list on a fixed tall area so every row has a view before
		// performItemClick toggles the row at that position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 5000);
		list.performItemClick(null, item, item);
	}

	private void press(int button)
	{
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int global(String name)
	{
		// Gives -1 when the setting is absent, so a setting that was never written can't pass for
		// 0.
		return Settings.Global.getInt(application.getContentResolver(), name, -1);
	}

	private void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(application.getPackageManager()).installPackage(info);
	}

	private ComponentName nextStarted()
	{
		// Takes the next started activity off the queue, or gives null when none has been started
		// since the last call.
		Intent intent = shadowOf(application).getNextStartedActivity();
		return intent == null ? null : intent.getComponent();
	}

	private void broadcast(Intent intent)
	{
		application.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithEveryPreferenceAndTheServiceValues()
	{
		start();
		for (String key : KEYS)
		{
			assertNotNull(key, pref(key).getTitle());
			assertFalse(key, summary(key).isEmpty() || summary(key).equals("null"));
		}
		// The stub service starts on US, which allows 2.4 GHz channels 1-11; hence these
		// summaries.
		assertEquals("United States", summary("fusion_country_selection"));
		assertEquals("Enabled channels: [ (1-11) ] ", summary("fusion_2_4_channel_selection"));
		assertEquals("Always", summary("sleep_policy"));
	}

	@Test
	public void checkboxesWriteTheirGlobalSettings()
	{
		start();
		String[][] settings = {{"notify_open_networks", Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON},
				{"suspend_optimizations", "wifi_suspend_optimizations_enabled"},
				{"wifi_scan_always_available", Settings.Global.WIFI_SCAN_ALWAYS_AVAILABLE}};
		for (String[] setting : settings)
		{
			// The first click writes 1 and the second writes 0, so each checkbox must start
			// unticked.
			click(setting[0]);
			assertEquals(setting[0], 1, global(setting[1]));
			click(setting[0]);
			assertEquals(setting[0], 0, global(setting[1]));
		}
	}

	@Test
	public void sleepPolicyChangesTheSettingAndSummaryAndRefusesNonNumbers()
	{
		start();
		assertTrue(change("sleep_policy", "1"));
		assertEquals(1, global(Settings.Global.WIFI_SLEEP_POLICY));
		assertEquals("Only when plugged in", summary("sleep_policy"));

		// A value that isn't a number is refused with a toast, and the setting keeps the 1 written
		// before.
		assertFalse(change("sleep_policy", "never"));
		assertEquals(application.getString(R.string.wifi_setting_sleep_policy_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, global(Settings.Global.WIFI_SLEEP_POLICY));
	}

	@Test
	public void frequencyBandSetsTheServiceBandAndTheChannelPreferences()
	{
		start();
		// Band 2 leaves only 2.4 GHz usable, so the 5 GHz channel preference is disabled with that
		// summary. Band 1 below does the reverse.
		assertTrue(change("frequency_band", "2"));
		assertEquals(2, db.getFrequencyBand());
		assertEquals("5 GHz band disabled", summary("fusion_5_channel_selection"));
		assertFalse(pref("fusion_5_channel_selection").isEnabled());
		assertTrue(pref("fusion_2_4_channel_selection").isEnabled());

		assertTrue(change("frequency_band", "1"));
		assertEquals("2.4 GHz band disabled", summary("fusion_2_4_channel_selection"));
		assertTrue(pref("fusion_5_channel_selection").isEnabled());

		// "both" isn't a number, so it is refused and the stored band stays 1.
		assertFalse(change("frequency_band", "both"));
		assertEquals(application.getString(R.string.wifi_setting_frequency_band_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getFrequencyBand());
	}

	@Test
	public void singleBandDeviceHasNoFrequencyBandPreference()
	{
		WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		// Changed after wire and before start, because the screen decides whether to show the band
		// preference while it opens.
		shadowOf(wifiManager).setIs5GHzBandSupported(false);
		start();
		assertNull(pref("frequency_band"));
	}

	@Test
	public void countrySelectionWarnsSetsTheCountryAndFollowsAuto()
	{
		start();
		click("fusion_country_selection");
		// Clicking the country preference first shows a warning dialog. The country itself is set
		// through the listener below.
		assertEquals(application.getString(R.string.fusion_country_selection_warning), shadowOf(dialog()).getMessage());

		assertTrue(change("fusion_country_selection", "DE"));
		assertEquals("Germany", summary("fusion_country_selection"));
		// Germany's table allows 2.4 GHz channels 1-13 and no 5 GHz channel from 149 up.
		assertEquals("Enabled channels: [ (1-13) ] ", summary("fusion_2_4_channel_selection"));
		assertFalse(summary("fusion_5_channel_selection").contains("149"));

		assertTrue(change("fusion_country_selection", "ZZ"));
		// The auto summary appears only after a delayed refresh, so the clock is advanced again.
		// World Wide has no 5 GHz channels, which disables that preference.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("Auto (802.11d)\nWorld Wide", summary("fusion_country_selection"));
		assertEquals("5 GHz band disabled", summary("fusion_5_channel_selection"));
		assertFalse(pref("fusion_5_channel_selection").isEnabled());
	}

	@Test
	public void countrySelectionIsOffForAnUnknownRegionCode()
	{
		// Set before start, since the screen reads the region id when it opens.
		ShadowSystemProperties.override("ro.wlan.reg_device_id", "12345678");
		start();
		assertFalse(pref("fusion_country_selection").isEnabled());
		assertEquals("00000000", summary("region_code"));
	}

	@Test
	public void channels24DialogSetsTheMaskAndShowsRanges()
	{
		start();
		click("fusion_2_4_channel_selection");
		assertEquals(11, shadowOf(dialog()).getItems().length);
		// All 11 allowed channels start ticked. Unticking row 5 removes channel 6, which splits
		// the range into 1-5 and 7-11.
		tick(5);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enabled channels: [ (1-5),(7-11) ] ", summary("fusion_2_4_channel_selection"));
	}

	@Test
	public void channelDialogWithNothingSelectedSetsNothing()
	{
		start();
		click("fusion_2_4_channel_selection");
		// Unticking every row leaves an empty selection. It is refused with a toast and the mask
		// stays as it was.
		for (int i = 0; i < 11; i++)
			tick(i);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(application.getString(R.string.fusion_channel_selection), ShadowToast.getTextOfLatestToast());
		assertEquals("Enabled channels: [ (1-11) ] ", summary("fusion_2_4_channel_selection"));
	}

	@Test
	public void channels5DialogSetsTheMaskAndShowsRanges()
	{
		start();
		// All 24 US channels, grouped into four ranges.
		assertEquals("Enabled channels: [ (36-48)  , (52-64)  , (100-140) , (149-165) ]", summary("fusion_5_channel_selection"));
		click("fusion_5_channel_selection");
		assertEquals(24, shadowOf(dialog()).getItems().length);
		// Unticking row 0 drops channel 36, so the first group is listed channel by channel.
		tick(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enabled channels: [ 40  , 44  , 48  , (52-64)  , (100-140) , (149-165) ]", summary("fusion_5_channel_selection"));
	}

	@Test
	public void advancedLoggingStartsAndStopsInTheGivenDirectory() throws Exception
	{
		start();
		click("fusion_advanced_logging");
		// Child 1 of the dialog's layout is the directory field, filled with a default path.
		String dir = ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).getText().toString();
		tick(0);
		// Ticking the logging row and confirming turns logging on. The runtime DB then holds "1",
		// the log file starts with one line and the summary ends with the directory.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", db.fusionPersistenceGet("AdvancedLogging"));
		File log = new File(dir, "fusion.log");
		assertEquals("logging started\n", Files.readString(log.toPath()));
		assertTrue(summary("fusion_advanced_logging").endsWith(dir));

		click("fusion_advanced_logging");
		// Unticking the row stops logging at once, with no button press, and appends the stop
		// line.
		tick(0);
		assertEquals("0", db.fusionPersistenceGet("AdvancedLogging"));
		assertEquals("logging started\nlogging stopped\n", Files.readString(log.toPath()));
	}

	@Test
	public void logDirectoryOutsideStorageIsRefused()
	{
		start();
		click("fusion_advanced_logging");
		((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).setText("/data/fusionlogs/");
		tick(0);
		// A directory outside the allowed storage is refused as soon as the row is ticked. Logging
		// stays off and no LogFile path is stored.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Log directory must be in"));
		assertEquals("0", db.fusionPersistenceGet("AdvancedLogging"));
		assertNull(db.fusionPersistenceGet("LogFile"));

		click("fusion_advanced_logging");
		EditText path = (EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1);
		// The replace assumes the default path contains fusionlogs/. The directory for the path
		// with a space must not be created.
		path.setText(path.getText().toString().replace("fusionlogs/", "my logs/"));
		tick(0);
		assertFalse(new File(path.getText().toString()).exists());
	}

	@Test
	public void advancedLoggingOpensWhenWifiCameOnAfterTheScreen() throws Exception
	{
		// As in a new process: the screen opened with Wi-Fi off has set no storage or log path
		for (String name : new String[] {"storagePath", "logDirPath"})
		{
			Field field = SettingsActivity.GeneralPreferenceFragment.class.getDeclaredField(name);
			field.setAccessible(true);
			// field.set(null, …) works only because these fields are static. Their values outlive
			// a single test, so they are cleared here.
			field.set(null, null);
		}
		((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		start();
		// Wi-Fi comes on after the screen has opened. The dialog must still open, and the tick
		// must be refused with the directory toast, leaving logging at "0".
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		click("fusion_advanced_logging");
		tick(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Log directory must be in"));
		assertEquals("0", db.fusionPersistenceGet("AdvancedLogging"));
	}

	@Test
	public void versionScreenShowsVisibleComponentsAndTheAppVersion()
	{
		start();
		PreferenceGroup versions = (PreferenceGroup) pref("version_key");
		// The group's summary is the Fusion version. Of the service's five components, the one
		// named with a leading ! and the service's own package are not listed, which leaves three
		// entries, one of them the app's version.
		assertEquals("X_2.10.0.0.012", summary("version_key"));
		assertEquals("4.2.0.11", versions.findPreference("WLAN Driver").getSummary());
		assertEquals("1.0", versions.findPreference("Fusion Settings").getSummary());
		assertNull(versions.findPreference("!Radio Firmware"));
		assertNull(versions.findPreference("com.zalvidor.fusionservice"));
		assertEquals(3, versions.getPreferenceCount());
	}

	@Test
	public void tenTapsOnTheAppVersionStartThePingUtility()
	{
		install("com.zalvidor.pingutility");
		start();
		Preference appVersion = ((PreferenceGroup) pref("version_key")).findPreference("Fusion Settings");
		// Nine taps start nothing and the tenth starts the ping utility, which must be installed
		// before start.
		for (int i = 0; i < 9; i++)
			appVersion.performClick(fragment.getPreferenceScreen());
		assertNull(nextStarted());
		appVersion.performClick(fragment.getPreferenceScreen());
		assertEquals(new ComponentName("com.zalvidor.pingutility", "com.zalvidor.pingutility.PingUtility"), nextStarted());
	}

	@Test
	public void loggerStatusAndPingStartTheirAppsWhenInstalled()
	{
		start();
		click("fusion_logger");
		click("fusion_ping");
		// Without the packages installed, these clicks start nothing.
		assertNull(nextStarted());

		install("com.zalvidor.fusionlogger");
		install("com.zalvidor.pingutility");
		click("fusion_logger");
		assertEquals("com.zalvidor.fusionlogger.FusionLogger", nextStarted().getClassName());
		click("fusion_status");
		assertEquals("com.zalvidor.fusionlogger.LoggerWifiStatus", nextStarted().getClassName());
		click("fusion_ping");
		assertEquals("com.zalvidor.pingutility.PingUtility", nextStarted().getClassName());
	}

	@Test
	public void installCredentialsStartsTheCertificateInstaller()
	{
		start();
		click("install_credentials");
		Intent intent = shadowOf(application).getNextStartedActivity();
		assertEquals("android.credentials.INSTALL_AS_USER", intent.getAction());
		assertEquals("com.android.certinstaller", intent.getComponent().getPackageName());
	}

	@Test
	public void macAddressShownAndFccTestModeNeedsTheSignature() throws Exception
	{
		start();
		assertEquals("02:00:00:00:00:00", summary("mac_address"));
		// The path is relative to the working directory. Its signature line doesn't match, so ten
		// taps must neither enable extended FCC mode nor remove the file.
		File ini = new File("enterprise/usr/fccregtest.ini");
		ini.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(ini))
		{
			writer.write("[fcc]\nsignature=not-the-signature\n");
		}
		try
		{
			for (int i = 0; i < 10; i++)
				click("mac_address");
			assertNull(db.fusionPersistenceGet("ExtendedFCC"));
			assertTrue(ini.exists());
		}
		finally
		{
			ini.delete();
			// Directories are removed innermost first, because delete fails on a directory that
			// still has entries.
			new File("enterprise/usr").delete();
			new File("enterprise").delete();
		}
	}

	@Test
	public void macAddressWithoutOneShowsUnavailable()
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		// An empty MAC address in the connection info is shown as Unavailable.
		shadowOf(info).setMacAddress("");
		shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		start();
		assertEquals("Unavailable", summary("mac_address"));
	}

	@Test
	public void regionAndCountryCodes()
	{
		start();
		// The region code is the property that wire set, and no country code has been acquired on
		// this host.
		assertEquals("4001B000", summary("region_code"));
		assertEquals("Country code not acquired", summary("country_code"));
	}

	@Test
	public void wifiOffDisablesTheControlsAndWifiOnBringsThemBack()
	{
		start();
		String[] controls = {"notify_open_networks", "sleep_policy", "frequency_band", "fusion_country_selection",
				"fusion_2_4_channel_selection", "fusion_5_channel_selection", "fusion_advanced_logging", "fusion_logger", "version_key"};
		// Wi-Fi off disables each of these controls, and Wi-Fi on enables them all again for an
		// unrestricted user.
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		for (String key : controls)
			assertFalse(key, pref(key).isEnabled());

		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		for (String key : controls)
			assertTrue(key, pref(key).isEnabled());
	}

	@Test
	public void restrictedUserGetsTheRestrictedScreen()
	{
		// User type 1, stored before start, disables the admin-only controls while advanced
		// logging stays available. The Wi-Fi cycle below doesn't re-enable them.
		db.fusionPersistenceSet("UserType", "1");
		start();
		for (String key : new String[] {"notify_open_networks", "sleep_policy", "fusion_country_selection", "frequency_band",
				"fusion_2_4_channel_selection", "fusion_5_channel_selection"})
			assertFalse(key, pref(key).isEnabled());
		assertTrue(pref("fusion_advanced_logging").isEnabled());

		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		assertFalse(pref("notify_open_networks").isEnabled());
		assertTrue(pref("fusion_advanced_logging").isEnabled());
	}

	@Test
	public void adminChangedToRestrictedKeepsControlsOffWhenWifiComesBack()
	{
		shadowOf(application).grantPermissions("android.permission.MANAGE_USERS");
		start();
		// With MANAGE_USERS granted, the user-type change broadcast, which carries 1 under the
		// Wi-Fi state extra name, restricts the screen so that a later Wi-Fi cycle keeps the admin
		// controls off.
		broadcast(new Intent("USERTYPE_ADMIN_CHANGED_ACTION").putExtra(WifiManager.EXTRA_WIFI_STATE, 1));
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		assertFalse(pref("notify_open_networks").isEnabled());
		assertTrue(pref("fusion_advanced_logging").isEnabled());
	}
}

/*
 * Shows an Android settings screen for a Wi-Fi stack reached through FusionWifiManager and
 * FusionManager; the activity only hosts GeneralPreferenceFragment, which does all the work. On
 * resume the fragment registers receivers for Wi-Fi on/off and user-type broadcasts, fills
 * preferences from Settings.Global, system properties and a sysfs file, and, once
 * FusionManager.init reports done, builds the version list, country list and 2.4/5 GHz channel
 * summaries and starts a 2-second country refresh that pause and stop cancel. Taps and value
 * changes go through onPreferenceTreeClick and onPreferenceChange, which write global settings,
 * send commands to the Wi-Fi manager or open dialogs. Static fields carry the Wi-Fi state, region
 * code, channel options and logging state across calls and instances, and a stored UserType of 1
 * keeps most controls disabled.
 */
package com.zalvidor.fusionsettings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvidor.fusionapi.FusionManager;
import com.zalvidor.fusionservice.Country;
import com.zalvidor.fusionservice.FusionWifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Activity shell whose only job is to put GeneralPreferenceFragment into the root content
 * container once creation has finished.
 */
@SuppressLint("DefaultLocale")
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Replacing rather than adding means a second call swaps in a fresh fragment instead of
		// stacking another one in android.R.id.content.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
	}

	/**
	 * Preference fragment that holds all the logic; it is its own change listener, and its
	 * lifecycle methods decide which controls are enabled from the Wi-Fi state and the stored user
	 * type.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

		private static final String TAG = "AdvancedFusionSettings";

		/**
		 * Channel labels offered in the last 2.4 GHz dialog, one per bit set in that band's
		 * supported mask; rebuilt by mUI2GHzinReadMode.
		 */
		private static CharSequence[] options2G;
		private static CharSequence[] options5G;
		/**
		 * Checked state for whichever band's options were built last; index i lines up with
		 * options2G or options5G, not with a channel number, and both bands share this one array.
		 */
		private static boolean[] selections;

		private FusionWifiManager mWifiManager;
		
		/**
		 * Reader for the INI file checked by the MAC-address tap sequence; a new instance is made
		 * on every tree click.
		 */
		private static WLANConfigINIRW mINIRW;
		/**
		 * Preferences looked up by key in onActivityCreated and used by later callbacks; the code
		 * expects the XML to define each of them.
		 */
		ListPreference countrySelectionPref;
		PreferenceScreen fusionVersionScreen;
		CheckBoxPreference enablePreauthPref;
		Preference fusion24ChannelPreference;
		Preference fusion5ChannelPreference;
		Preference fusionPing;
		Preference loggingPref;
		Preference fusionLogger;
		Preference fusionStatus;
		
		private IntentFilter mUserTypeActionIntentFilter;
		private UserActionChangedReceiver mUserTypeActionReceiver;
		private FusionManager mFusionManager;
		
		/**
		 * Separator between the mode line and the country line in the country summary.
		 */
		String newLine = System.getProperty("line.separator");
		
		/**
		 * System property holding the device region code, read by initRegionCodePreference and
		 * updateCountryList.
		 */
		private final String PROPERTY_REGIONCODE = "ro.wlan.reg_device_id";
		/**
		 * Region codes accepted by isValidSKU as strings; each equals the hex digits of the
		 * matching *_SKU int, which updateCountryList compares after decoding the same property as
		 * hex.
		 */
		private final String TC70_ROW_REGCODE = "4001B000";
		private final String TC70_FCC_REGCODE = "4001B001";
		private final String TC75_ROW_REGCODE = "4001C000";
		private final String TC75_FCC_REGCODE = "4001C001";
		private final String TC55_REGCODE = "4001D000";
		private final int TC70_ROW_SKU = 0x4001B000;
		private final int TC70_FCC_SKU = 0x4001B001;
		private final int TC75_ROW_SKU = 0x4001C000;
		private final int TC75_FCC_SKU = 0x4001C001;
		private final int TC55_SKU = 0x4001D000;

		/**
		 * Last region code read from PROPERTY_REGIONCODE; it is static and set in initPreferences
		 * before FusionManager.init, so onInitDone's initRegulatoryPreference sees it.
		 */
		private static String regionCode = null;
		/**
		 * Result of fusionRuntimeDBExists, -1 until the first onActivityCreated; only the value 0
		 * lets the code read or write persisted values such as UserType and AdvancedLogging.
		 */
		private static int dbExists = -1;
		/**
		 * Refresh tick: message 0 is re-posted every 2000 ms while the fragment is not paused.
		 */
		private static final int MESSAGE_REFRESH = 0;
		private static final long REFRESH_INTERVAL_MILLIS = 2000;
		/**
		 * Set by onPause and onStop so a refresh message already in the queue stops rescheduling
		 * itself.
		 */
		private boolean mPaused = false;
		private String mCountryCode = null;
		
		/**
		 * Upper limit for the log directory field; the dialog starts warning at 125 characters.
		 */
		private static final int MAX_LOG_DIRECTORY_PATH_LENGTH = 128;
	 
		private static final String KEY_INSTALL_CREDENTIALS = "install_credentials";
		private static final String KEY_NOTIFY_OPEN_NETWORKS = "notify_open_networks";
		private static final String KEY_SLEEP_POLICY = "sleep_policy";
		private static final String KEY_SUSPEND_OPTIMIZATIONS = "suspend_optimizations";
		private static final String KEY_POOR_NETWORK_DETECTION = "wifi_poor_network_detection";
		private static final String KEY_SCAN_ALWAYS_AVAILABLE = "wifi_scan_always_available";
		private static final String KEY_MAC_ADDRESS = "mac_address";
		private static final String KEY_FUSION_STATUS = "fusion_status";
		private static final String KEY_FUSION_LOGGER = "fusion_logger";
		private static final String KEY_REGION_CODE = "region_code";
		private static final String KEY_COUNTRY_CODE = "country_code";
		private static final String KEY_FUSION_PING =  "fusion_ping";
		private static final String KEY_FUSION_ADVANCED_LOGGING = "fusion_advanced_logging";
		private static final String KEY_FUSION_DIAGNOSTICS =  "fusion_diagnostics";
		private static final String KEY_FREQUENCY_BAND =  "frequency_band";

		private static final String KEY_FUSION_COUNTRY_SELECTION =  "fusion_country_selection";
		private static final String KEY_FUSION_2_4_CHANNEL_SELECTION =  "fusion_2_4_channel_selection";
		private static final String KEY_FUSION_5_CHANNEL_SELECTION =  "fusion_5_channel_selection";
		private static final String WIFI_SUSPEND_OPTIMIZATIONS_ENABLED = "wifi_suspend_optimizations_enabled";

		/**
		 * Mask of channels the band supports, from the last read-mode call; bit n stands for key
		 * n+1 in channel_2_4_Array or channel_5_Array. The channel dialog's OK handler uses it to
		 * map selections back to bits.
		 */
		private int chmask;
		/**
		 * Mask of channels currently enabled for the band read last, a subset of chmask.
		 */
		private int chmaskEnabled;
		/**
		 * Tap count and timing for the ten-tap shortcut on the version entry; counter starts at 1
		 * so the first tap only records the time.
		 */
		int counter = 1;
		long lastClickedTime = 0;
		long timeLapse = 0;
		/**
		 * The same kind of tap tracking for the MAC-address entry, counted from 0.
		 */
		int extendedfcc_counter = 0;
		long extendedfcc_lastClickedTime = 0;
		long extendedfcc_timeLapse = 0;
		private final static String signature = "YOUR_FCC_SIGNATURE";

		private static boolean enableLogging = true;
		/**
		 * External storage root that bounds the log directory; set in initPreferences and possibly
		 * rewritten to the legacy path.
		 */
		private static String storagePath = null;
		/**
		 * Keys are bit positions + 1, not channel numbers: key 1 is bit 0 (mask 0x1) for channel
		 * 1, and in the 5 GHz table key 9 is bit 8 (mask 0x100) for channel 100.
		 */
		private static SparseArray<String> channel_2_4_Array;
		private static SparseArray<String> channel_5_Array;
		static {
			channel_2_4_Array = new SparseArray<String>();
			channel_2_4_Array.put(1, "Ch.1 (2412 MHz)");
			channel_2_4_Array.put(2, "Ch.2 (2417 MHz)");
			channel_2_4_Array.put(3, "Ch.3 (2422 MHz)");
			channel_2_4_Array.put(4, "Ch.4 (2427 MHz)");
			channel_2_4_Array.put(5, "Ch.5 (2432 MHz)");
			channel_2_4_Array.put(6, "Ch.6 (2437 MHz)");
			channel_2_4_Array.put(7, "Ch.7 (2442 MHz)");
			channel_2_4_Array.put(8, "Ch.8 (2447 MHz)");
			channel_2_4_Array.put(9, "Ch.9 (2452 MHz)");
			channel_2_4_Array.put(10, "Ch.10 (2457 MHz)");
			channel_2_4_Array.put(11, "Ch.11 (2462 MHz)");
			channel_2_4_Array.put(12, "Ch.12 (2467 MHz)");
			channel_2_4_Array.put(13, "Ch.13 (2472 MHz)");
			channel_2_4_Array.put(14, "Ch.14 (2484 MHz)");

			channel_5_Array =  new SparseArray<String>();
			channel_5_Array.put(1, "Ch.36 (5180 MHz)");
			channel_5_Array.put(2, "Ch.40 (5200 MHz)");
			channel_5_Array.put(3, "Ch.44 (5220 MHz)");
			channel_5_Array.put(4, "Ch.48 (5240 MHz)");
			channel_5_Array.put(5, "Ch.52 (5260 MHz)");
			channel_5_Array.put(6, "Ch.56 (5280 MHz)");
			channel_5_Array.put(7, "Ch.60 (5300 MHz)");
			channel_5_Array.put(8, "Ch.64 (5320 MHz)");
			channel_5_Array.put(9, "Ch.100 (5500 MHz)");
			channel_5_Array.put(10, "Ch.104 (5520 MHz)");
			channel_5_Array.put(11, "Ch.108 (5540 MHz)");
			channel_5_Array.put(12, "Ch.112 (5560 MHz)");
			channel_5_Array.put(13, "Ch.116 (5580 MHz)");
			channel_5_Array.put(14, "Ch.120 (5600 MHz)");
			channel_5_Array.put(15, "Ch.124 (5620 MHz)");
			channel_5_Array.put(16, "Ch.128 (5640 MHz)");
			channel_5_Array.put(17, "Ch.132 (5660 MHz)");
			channel_5_Array.put(18, "Ch.136 (5680 MHz)");
			channel_5_Array.put(19, "Ch.140 (5700 MHz)");
			channel_5_Array.put(20, "Ch.149 (5745 MHz)");
			channel_5_Array.put(21, "Ch.153 (5765 MHz)");
			channel_5_Array.put(22, "Ch.157 (5785 MHz)");
			channel_5_Array.put(23, "Ch.161 (5805 MHz)");
			channel_5_Array.put(24, "Ch.165 (5825 MHz)");
		}

		/**
		 * Number of bits scanned per band mask; each equals the highest key in the matching label
		 * table.
		 */
		private static final int FUSION_2_4_CHANNEL_TOTAL = 14;
		private static final int FUSION_5_CHANNEL_TOTAL = 24;
		/**
		 * One-element array given to the logging dialog as its checked-items array, so the
		 * dialog's checkbox and this flag share storage; true while advanced logging is on.
		 */
		private static boolean[] logpersistvalue = new boolean[1];
		/**
		 * Current log directory; starts from the Wi-Fi manager or a default under storagePath and
		 * is then replaced by what the user enters.
		 */
		private static String logDirPath = null;
		/**
		 * Last country value applied or read into the list, used to skip a repeat setCountry call
		 * for the same value.
		 */
		private static String mLastCountryCode = null;
		/**
		 * Returns true only when regionCode equals one of the five *_REGCODE strings; null or
		 * empty gives false. Example: "4001C001" is accepted and "4001C002" is not.
		 */
		private boolean isValidSKU()
		{
			if(regionCode != null && !regionCode.isEmpty())
			{
				if(regionCode.equals(TC70_ROW_REGCODE) || regionCode.equals(TC70_FCC_REGCODE) || 
						regionCode.equals(TC75_ROW_REGCODE) || regionCode.equals(TC75_FCC_REGCODE) ||
						regionCode.equals(TC55_REGCODE))
				{
					return true;
				} 
			}	
			return false;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Preferences are inflated here so that onActivityCreated can look them up by key.
			addPreferencesFromResource(R.xml.fusion_settings);
			// The filter is built once; the receiver that uses it is created and registered in
			// each onResume.
			mUserTypeActionIntentFilter = new IntentFilter(USERTYPE_ACTION);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			// Both managers are created once per fragment from the base context; mFusionManager is
			// init'd on resume and deinit'd on stop.
			mWifiManager = new FusionWifiManager(getActivity().getBaseContext());
			dbExists = mWifiManager.fusionRuntimeDBExists();
			mFusionManager = new FusionManager(getActivity().getBaseContext(), 0);
			// The version_key screen collects the component version entries added by
			// initVersionPreference.
			fusionVersionScreen = (PreferenceScreen)findPreference("version_key");
			fusion24ChannelPreference = findPreference(KEY_FUSION_2_4_CHANNEL_SELECTION);
			fusion5ChannelPreference = findPreference(KEY_FUSION_5_CHANNEL_SELECTION);
			//Initialize Country Selection Preference to update user selection
			countrySelectionPref = (ListPreference)findPreference(KEY_FUSION_COUNTRY_SELECTION);
			// Be ready to handle chanel selection on change
			fusion24ChannelPreference.setOnPreferenceChangeListener(this);
			fusion5ChannelPreference.setOnPreferenceChangeListener(this);
			loggingPref = findPreference(KEY_FUSION_ADVANCED_LOGGING);
			fusionLogger = findPreference(KEY_FUSION_LOGGER);
		}

		/**
		 * Broadcast action that carries a new user type; UserActionChangedReceiver re-applies
		 * enablement when it arrives.
		 */
		private static final String USERTYPE_ACTION = "USERTYPE_ADMIN_CHANGED_ACTION";
		// Only a sender that may manage users (the system) can change the user type
		private static final String USERTYPE_PERMISSION = "android.permission.MANAGE_USERS";
		/**
		 * User type from persistence or the last broadcast: 1 keeps the Wi-Fi controls disabled, 0
		 * lets them be edited.
		 */
		private int mUserType = 0;

		@Override
		public void onResume() 
		{
			super.onResume();
			mPaused = false;
			// A new receiver on each resume pairs with onPause, which unregisters it and clears
			// the field.
			mUserTypeActionReceiver = new UserActionChangedReceiver();
			getActivity().registerReceiver(mUserTypeActionReceiver,mUserTypeActionIntentFilter,USERTYPE_PERMISSION,null);
			// UserType is only read when the runtime database was found (dbExists 0); otherwise
			// mUserType keeps its previous value.
			String usertype = dbExists == 0 ? mWifiManager.fusionPersistenceGet("UserType") : null;
			if (usertype != null)
			{
				mUserType = Integer.parseInt(usertype);
			}
			// The current state is stored before the receiver is registered so
			// initFusionOnWificheck below can compare it with mWifiPrevState from the last visit.
			mWifiState = mWifiManager.isWifiEnabled();
			getActivity().registerReceiver(WifiStateChangedReceiver,new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			if (mWifiState)
			{
				// Order matters: initPreferences sets regionCode and storagePath, which the init
				// callback and the logging dialog read later.
				initPreferences();
				refreshWifiInfo();
				initFusionOnWificheck();
				// Work that needs the service waits until init reports done; the callback starts
				// the refresh loop and fills the versions, country list and channel summaries.
				mFusionManager.init(new FusionManager.FusionListener() {
					
					@Override
					public void onInitDone() {
						mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_INTERVAL_MILLIS);
						initVersionPreference();
						initRegulatoryPreference();
						// A band of -1 means the band could not be read, so the channel entries
						// keep their current state.
						int band = mWifiManager.getFrequencyBand();
						if (band != -1)
						{
							initChannelSelectionPreference(band);
						}
						if (dbExists == 0)
						{
							int user = -1;
							String usertype = mWifiManager.fusionPersistenceGet("UserType");
							if (usertype != null)
							{
								user = Integer.parseInt(usertype);
							}

							// User type 1 disables every editable Wi-Fi control, overriding what
							// initPreferences and initChannelSelectionPreference enabled.
							if (user == 1)
							{
								CheckBoxPreference notifyOpenNetworks = (CheckBoxPreference) findPreference(KEY_NOTIFY_OPEN_NETWORKS);
								notifyOpenNetworks.setEnabled(false);
								ListPreference sleepPolicyPref = (ListPreference) findPreference(KEY_SLEEP_POLICY);
								sleepPolicyPref.setEnabled(false);
								countrySelectionPref.setEnabled(false);
								ListPreference frequencyPref = (ListPreference) findPreference(KEY_FREQUENCY_BAND);
								frequencyPref.setEnabled(false);
								fusion24ChannelPreference.setEnabled(false);
								fusion5ChannelPreference.setEnabled(false);
							}
						}
					}
				});

			} 
			else
				initFusionOnWificheck();

			// Recording the state here lets the Wi-Fi receiver and the next resume see a change
			// instead of a repeat.
			mWifiPrevState = mWifiState;

		}

		@Override
		public void onPause() 
		{
			super.onPause();
			mPaused = true;
			// Stopping the refresh keeps updateCountryCodePreference from running while the screen
			// is hidden.
			mHandler.removeMessages(MESSAGE_REFRESH);
			// Version entries are cleared because initVersionPreference adds them again after the
			// next init; without this they would pile up.
			fusionVersionScreen.removeAll();
			// Pairs with the registration in onResume; the same receiver object is registered on
			// every visit.
			getActivity().unregisterReceiver(WifiStateChangedReceiver);
			if(mUserTypeActionReceiver != null)
			{
				getActivity().unregisterReceiver(mUserTypeActionReceiver);
				mUserTypeActionReceiver = null;
			}

		}

		@Override 
		public void onStop() 
		{ 
			super.onStop(); 
			mPaused = true; 
			mHandler.removeMessages(MESSAGE_REFRESH); 
			fusionVersionScreen.removeAll(); 
			
			// Releases what init set up; the next onResume with Wi-Fi on calls init again.
			mFusionManager.deinit();
			
		} 
		
		/**
		 * Adds the service-reported component versions first, then this app's own package version.
		 */
		private void initVersionPreference() 
		{
			showComponentsFromPersistence();
			showComponentsFromPackageManager();
		}

		@SuppressLint("DefaultLocale")
		private void initRegulatoryPreference() 
		{
			Log.e(TAG,"initRegulatoryPreference");
			// The country list is only offered for a recognised region code; any other code leaves
			// country selection disabled.
			if(regionCode != null && !regionCode.isEmpty() && isValidSKU())
			{
				countrySelectionPref.setEnabled(true);
				initCountrySelectionPreference();
			}
			else
			{
				countrySelectionPref.setEnabled(false);
			}
		}

		/**
		 * Checks through the init.svc.combilog system property whether advanced logging is running
		 */
		private boolean isFusionAdvancedLogRunning()
		{
			// SystemProperties.get is reached through reflection; a missing class or method, or a
			// failed call, counts as not running.
			Class SystemProperties;
			try {
				SystemProperties = Class.forName("android.os.SystemProperties");
			} catch (ClassNotFoundException cne) 
			{
				cne.printStackTrace();
				return false;
			}

			Method method;
			try {
				method = SystemProperties.getDeclaredMethod("get", String.class);
			} catch (NoSuchMethodException nme) {
				nme.printStackTrace();
				return false;
			}
			String prop = "";
			try 
			{
				prop = (String)method.invoke(null, "init.svc.combilog");
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			Log.i(TAG,">>>>> Combilog: is "+prop+"<<<<<<<");

			// Only the exact value "running" counts; "stopped" or "" gives false.
			return prop.equals("running");
		}


		/**
		 * wifimanager log directory path
		 */
		private String getFusionLogDirPath()
		{
			// Looks up a getFusionLogDirPath method declared on the platform WifiManager and
			// invokes it on mWifiManager; a missing method returns null and a failed call leaves
			// prop null, so callers fall back to storagePath + "/fusionlogs/".
			Class WifiManagerCls;
			try {
				WifiManagerCls = Class.forName("android.net.wifi.WifiManager");
			} catch (ClassNotFoundException cne) 
			{
				cne.printStackTrace();
				return null;
			} 

			Method method;
			try {
				method = WifiManagerCls.getDeclaredMethod("getFusionLogDirPath", (Class[])null);
			} catch (NoSuchMethodException nme) {
				nme.printStackTrace();
				return null;
			}

			String prop=null;
			try 
			{
				prop = (String)method.invoke(mWifiManager, (Object[])null);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return prop;
		}

		/**
		 * Runs on each refresh tick: reads the 802.11d mode and the current country from the
		 * service and rewrites the country summary. Any exception, including substring on a code
		 * shorter than two characters, is printed and the summary stays as it was.
		 */
		private void updateCountryCodePreference() 
		{
			try 
			{
				CharSequence defaultDisplayText;
				CharSequence displayText;
				String countryCode;
				int index;
				CharSequence[] entries = countrySelectionPref.getEntries(); 
				boolean Enabled802 = mFusionManager.is80211dEnabled(); 
				countryCode = mFusionManager.getCountry();
				if(Enabled802)
				{
					// With 802.11d on, entry 0 is selected and the summary starts with the auto
					// text.
					countrySelectionPref.setValueIndex(0);

					if(countryCode != null)
					{
						// "ZZ" is shown as the worldwide text and also disables the 5 GHz channel
						// entry.
						if(countryCode.matches("ZZ")){
							displayText = getString(R.string.fusion_ww_countrycode);
							fusion5ChannelPreference.setSummary(getString(R.string.fusion_5_band_disabled));
							fusion5ChannelPreference.setEnabled(false);
							countrySelectionPref.setSummary(getString(R.string.fusion_summary_auto) + newLine + displayText);
						}else{
							// Only the first two letters are looked up, so "USI" matches the value
							// "US"; with no match the raw code is shown.
							index = countrySelectionPref.findIndexOfValue(countryCode.substring(0, 2));
							displayText = index < 0 ? countryCode : entries[index];
							countrySelectionPref.setSummary(getString(R.string.fusion_summary_auto) + newLine + getString(R.string.fusion_summary_acquired_country) + displayText);
						}

					}
					else
					{
						defaultDisplayText = getString(R.string.fusion_summary_auto);
						countrySelectionPref.setSummary(defaultDisplayText);
					}	
				}
				else if(!Enabled802)
				{
					// Without 802.11d the list value follows the country the service reports; a
					// null country leaves the summary untouched.
					if(countryCode != null)
					{	
						index = countrySelectionPref.findIndexOfValue(countryCode.substring(0, 2));
						countrySelectionPref.setValue(countryCode.substring(0, 2));
						displayText = index < 0 ? countryCode : entries[index];
						countrySelectionPref.setSummary(displayText);
					}
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * Rebuilds the list from the service's country list: values are the service codes, and
		 * labels come from a resource array chosen by region code, used only where its code at the
		 * same index agrees.
		 */
		private void updateCountryList() 
		{

			if (countrySelectionPref != null) 
			{
				try 
				{
					Country[] countryList = mFusionManager.getCountryList();
					if (countryList != null && countryList.length > 0) 
					{
						String[] entries = new String[countryList.length];
						String[] entryValues = new String[countryList.length];
						String[] localeentries = new String[countryList.length];
						String[] countryNames;
						String[] countryCodes;
						String regCode = SystemProperties.get(PROPERTY_REGIONCODE);

						if( regCode != null && !regCode.isEmpty())
						{
							// The property is hex text: "4001B000" decodes to 0x4001B000, which is
							// TC70_ROW_SKU. Non-hex text or a value above 0x7FFFFFFF throws, and
							// the outer catch keeps the old list.
							int regioncode = Integer.decode("0x"+regCode);
							switch(regioncode)
							{
							case TC70_ROW_SKU:
							case TC75_ROW_SKU:
								countryNames = getResources().getStringArray(R.array.fusion_row_country_names);
								countryCodes = getResources().getStringArray(R.array.fusion_row_country_codes);
								break;
							case TC70_FCC_SKU: 
							case TC75_FCC_SKU:
								countryNames = getResources().getStringArray(R.array.fusion_fcc_country_names);
								countryCodes = getResources().getStringArray(R.array.fusion_fcc_country_codes);
								break;
							case TC55_SKU:
								countryNames = getResources().getStringArray(R.array.fusion_country_names);
								countryCodes = getResources().getStringArray(R.array.fusion_country_codes);
								break;
							default:
								countryNames = getResources().getStringArray(R.array.fusion_country_names);
								countryCodes = getResources().getStringArray(R.array.fusion_country_codes);
								break;
							}
						}
						else
						{
							countryNames = getResources().getStringArray(R.array.fusion_country_names);
							countryCodes = getResources().getStringArray(R.array.fusion_country_codes);
						}
						int i = 0;
						for (Country country : countryList) 
						{
							entries[i] = country.getCountry();
							entryValues[i] = country.getCountryCode();
							// A label is copied only when the resource code at index i equals the
							// service code at i; otherwise that label stays null. An index past
							// the end of the resource arrays throws, and the catch leaves the
							// previous entries in place.
							if(countryCodes.length > 0 && countryNames.length > 0 && countryCodes[i].equals(entryValues[i]))
							{
								localeentries[i] = countryNames[i];
							}
							i++;
						}
						countrySelectionPref.setEntries(localeentries);
						countrySelectionPref.setEntryValues(entryValues);
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Order: the list must exist before the current value is selected in it, and
		 * mLastCountryCode is captured before the listener is attached so the first change
		 * compares against it.
		 */
		private void initCountrySelectionPreference()
		{
			updateCountryList();
			updateCountryCodePreference();
			mLastCountryCode = countrySelectionPref.getValue();
			countrySelectionPref.setOnPreferenceChangeListener(this);
		}

		/**
		 * Initializes the 2.4 GHz and 5 GHz channel selection preferences
		 * @param band
		 */
		private void initChannelSelectionPreference(int band) 
		{
			if (dbExists == 0)
			{
				int user = -1;
				String usertype = mWifiManager.fusionPersistenceGet("UserType");
				if (usertype != null)
				{
					user = Integer.parseInt(usertype);
				}

				// User type 1 gets the same summaries, but both entries stay disabled.
				if (user == 1)
				{
					if (band == WifiManager.WIFI_FREQUENCY_BAND_AUTO)
					{
						fusion24ChannelPreference.setEnabled(false);
						fusion5ChannelPreference.setEnabled(false);
						mUI2GHzinReadMode();
						mUI5GHzinReadMode();
					}
					else if (band == WifiManager.WIFI_FREQUENCY_BAND_5GHZ)
					{
						fusion24ChannelPreference.setSummary(getString(R.string.fusion_2_4_band_disabled));
						fusion24ChannelPreference.setEnabled(false);
						fusion5ChannelPreference.setEnabled(false);
						mUI5GHzinReadMode();
					}
					else if (band == WifiManager.WIFI_FREQUENCY_BAND_2GHZ)
					{
						fusion24ChannelPreference.setEnabled(false);
						fusion5ChannelPreference.setSummary(getString(R.string.fusion_5_band_disabled));
						fusion5ChannelPreference.setEnabled(false);
						mUI2GHzinReadMode();
					}
					else
					{
						// Any other band value disables both entries without refreshing their
						// summaries.
						fusion24ChannelPreference.setEnabled(false);
						fusion5ChannelPreference.setEnabled(false);
					}
				}
				else
				{
					if (band == WifiManager.WIFI_FREQUENCY_BAND_AUTO)
					{
						fusion24ChannelPreference.setEnabled(true);
						fusion5ChannelPreference.setEnabled(true);
						mUI2GHzinReadMode();
						mUI5GHzinReadMode();
					}
					else if (band == WifiManager.WIFI_FREQUENCY_BAND_5GHZ)
					{
						fusion24ChannelPreference.setSummary(getString(R.string.fusion_2_4_band_disabled));
						fusion24ChannelPreference.setEnabled(false);
						fusion5ChannelPreference.setEnabled(true);
						mUI5GHzinReadMode();
					}
					else if (band == WifiManager.WIFI_FREQUENCY_BAND_2GHZ)
					{
						fusion24ChannelPreference.setEnabled(true);
						fusion5ChannelPreference.setSummary(getString(R.string.fusion_5_band_disabled));
						fusion5ChannelPreference.setEnabled(false);
						mUI2GHzinReadMode();
					}
					else {
						fusion24ChannelPreference.setEnabled(false);
						fusion5ChannelPreference.setEnabled(false);
					}
				}
			}
		}

		/**
		 * Looks up the fusion settings package and shows its version
		 */
		private void showComponentsFromPackageManager()
		{
			// The entry added here has the key "Fusion Settings", which onPreferenceTreeClick
			// counts for the ten-tap shortcut; a missing package is only logged.
			PackageManager packageManager = getActivity().getBaseContext().getPackageManager();
			try 
			{
				PackageInfo pi;
				pi = packageManager.getPackageInfo("com.zalvidor.fusionsettings", PackageManager.GET_META_DATA);
				Preference compPref = new Preference(getActivity());
				compPref.setKey("Fusion Settings");
				compPref.setTitle("Fusion Advanced Settings");
				compPref.setSummary(pi.versionName);
				fusionVersionScreen.addPreference(compPref);
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				Log.e(TAG, "FusionSettings package not installed");
			}
			
		}
		
		/**
		 * Each reported component becomes an entry, except the "Fusion" key, whose version becomes
		 * the summary of the version screen itself, and keys hidden by isComponentVisible. An
		 * exception, such as a null map, ends the loop and is only logged.
		 */
		private void showComponentsFromPersistence()
		{
			try 
			{
				HashMap<String, String> allComponentVersions;
				allComponentVersions = mFusionManager.getAllComponentVersions();
				Iterator<Map.Entry<String, String>> entries = allComponentVersions.entrySet().iterator();
				while(entries.hasNext()) 
				{
					Map.Entry<String, String> entry = entries.next();

					if(entry.getKey().equalsIgnoreCase("Fusion"))
					{
						fusionVersionScreen.setSummary(entry.getValue());
						continue;
					}
					
					if(isComponentVisible(entry.getKey()))
					{
						Preference compPref = new Preference(getActivity());
						compPref.setKey(entry.getKey());
						compPref.setTitle(entry.getKey());
						compPref.setSummary(entry.getValue());
						fusionVersionScreen.addPreference(compPref);
					}
				}
			}catch(Exception e)
			{
				Log.e(TAG,e.toString());
			}
		}
		
		/**
		 * Hides keys that start with '!', "com." or "android."; "com.x.y" is hidden and "Driver"
		 * is shown. An empty key throws from charAt, and the caller's catch then stops adding
		 * entries.
		 */
		private boolean isComponentVisible(String comp){
			if(comp.charAt(0) == '!' || comp.startsWith("com.") || comp.startsWith("android.") )
				return false;
			else
				return true;
		}

		/**
		 * Fills the plain preferences from Settings.Global and the Wi-Fi manager, sets up logging
		 * and shows the region and country codes; it runs only on resume with Wi-Fi on, before
		 * FusionManager.init.
		 */
		private void initPreferences()
		{
			CheckBoxPreference notifyOpenNetworks = (CheckBoxPreference) findPreference(KEY_NOTIFY_OPEN_NETWORKS);
			notifyOpenNetworks.setChecked(Settings.Global.getInt(getActivity().getBaseContext().getContentResolver(),
					Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON, 0) == 1);
			notifyOpenNetworks.setEnabled(mWifiManager.isWifiEnabled());

			// Credentials are installed for uid 1010
			Intent intent = new Intent("android.credentials.INSTALL_AS_USER");
			intent.setClassName("com.android.certinstaller", "com.android.certinstaller.CertInstallerMain");
			intent.putExtra("install_as_uid", Process.WIFI_UID);

			Preference pref = findPreference(KEY_INSTALL_CREDENTIALS);
			pref.setIntent(intent);

			CheckBoxPreference suspendOptimizations = (CheckBoxPreference) findPreference(KEY_SUSPEND_OPTIMIZATIONS);
			suspendOptimizations.setChecked(Settings.Global.getInt(getActivity().getBaseContext().getContentResolver(),
					WIFI_SUSPEND_OPTIMIZATIONS_ENABLED, 0) == 1);

			ListPreference frequencyPref = (ListPreference) findPreference(KEY_FREQUENCY_BAND);
			// Remove Frequency Band setting if not dual band capable
			if (mWifiManager.isDualBandSupported()) 
			{
				frequencyPref.setOnPreferenceChangeListener(this);
				// -1 means the band could not be read; the list keeps its previous value.
				int value = mWifiManager.getFrequencyBand();
				if (value != -1)
				{
					frequencyPref.setValue(String.valueOf(value));
				}
				else
				{
					Log.e(TAG, "Failed to fetch frequency band");
				}
			}
			else if (frequencyPref != null)
			{
				getPreferenceScreen().removePreference(frequencyPref);
			}

			ListPreference sleepPolicyPref = (ListPreference) findPreference(KEY_SLEEP_POLICY);
			if (sleepPolicyPref != null) 
			{
				if (Utils.isWifiOnly(getActivity())) 
				{
					sleepPolicyPref.setEntries(R.array.wifi_sleep_policy_entries_wifi_only);
				}
				sleepPolicyPref.setOnPreferenceChangeListener(this);
				// A missing setting reads as WIFI_SLEEP_POLICY_NEVER.
				String stringValue = String.valueOf(Settings.Global.getInt(getActivity().getBaseContext().getContentResolver(),
						Settings.Global.WIFI_SLEEP_POLICY, 
						Settings.Global.WIFI_SLEEP_POLICY_NEVER));
				sleepPolicyPref.setValue(stringValue);
				updateSleepPolicySummary(sleepPolicyPref, stringValue);
			}

			if (loggingPref != null)
			{
				// Logging is only handled when the runtime database exists, since its on/off state
				// is persisted under AdvancedLogging.
				if (dbExists == 0)
				{
					loggingPref.setOnPreferenceChangeListener(this);
					storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
					// On KitKat and later an emulated path becomes its legacy sibling:
					// "/storage/emulated/0" keeps everything up to the last slash and turns into
					// "/storage/emulated/legacy".
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storagePath.startsWith("/storage/emulated")) {
						int index = storagePath.lastIndexOf("/");
						storagePath = storagePath.substring(0, index+1) + "legacy";
					}
					Log.e(TAG, "***at Init storageState: " + storagePath);
					String advancedLogging = mWifiManager.fusionPersistenceGet("AdvancedLogging");
					// A missing AdvancedLogging value counts as off (0).
					int logging = advancedLogging == null ? 0 : Integer.parseInt(advancedLogging);
					try
					{
						logDirPath = getFusionLogDirPath();
						Log.e(TAG, "***at Init LogDirPath: " + logDirPath);
						// With no path from the Wi-Fi manager, logs default to fusionlogs under
						// storagePath, for example "/storage/emulated/legacy/fusionlogs/".
						if(logDirPath == null)
							logDirPath = storagePath + "/fusionlogs/";
						loggingPref.setSummary(getResources().getString(R.string.fusion_logging_summary)+":"+logDirPath);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					String loggingStringValue;
					// A persisted "1" restarts logging in append mode unless combilog is already
					// running, so a resume does not send the start command again or wipe earlier
					// logs.
					if(logging == 1)
					{
						try
						{
							if(!isFusionAdvancedLogRunning())
								mWifiManager.fusionBooleanCommand("FUSION_START_LOGGING " + logDirPath + " append");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						loggingStringValue = "1";
						// logpersistvalue mirrors the persisted state so the dialog opens with the
						// right checkbox state.
						logpersistvalue[0] = true;
					}
					else
					{
						loggingStringValue = "0";
						logpersistvalue[0] = false;
					}
					Log.e(TAG, "Logging String Value : " + loggingStringValue);
				}
				else
				{
					Log.e(TAG, "Cannot handle advanced logging");
				}
			}

			// The region code must be read here, before onInitDone calls initRegulatoryPreference.
			initRegionCodePreference();
			initCountryCodePreference();
		}

		/**
		 * Handler that refreshes country code every 2 seconds
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_REFRESH:
					if (!mPaused) 
					{
						updateCountryCodePreference();
						sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_INTERVAL_MILLIS);
					}
					break;
				}
			}
		};

		/**
		 * Static current and previous Wi-Fi on/off states; initFusionOnWificheck acts on their
		 * difference, and its callers copy current to previous right after it.
		 */
		private static boolean mWifiState = true,mWifiPrevState = true;
		/**
		 * With Wi-Fi off it disables every control and stops the refresh, whatever the previous
		 * state; with Wi-Fi on it re-enables controls by user type only if the state changed since
		 * the last call. Example: ENABLED arriving after DISABLED gives prev false and current
		 * true, so the on branch runs once.
		 */
		private void initFusionOnWificheck()
		{
			if (!mWifiState) {
				// Don't allow value editing.
				Log.d(TAG,"updating at Wifi Off");
				ListPreference frequencyPref = (ListPreference) findPreference(KEY_FREQUENCY_BAND);
				ListPreference sleepPolicyPref = (ListPreference) findPreference(KEY_SLEEP_POLICY);
				CheckBoxPreference notifyOpenNetworks = (CheckBoxPreference) findPreference(KEY_NOTIFY_OPEN_NETWORKS);
				notifyOpenNetworks.setEnabled(false);
				frequencyPref.setEnabled(false);
				fusion24ChannelPreference.setEnabled(false);
				fusion5ChannelPreference.setEnabled(false);
				countrySelectionPref.setEnabled(false);				
				sleepPolicyPref.setEnabled(false);
				fusion24ChannelPreference.setSummary(getString(R.string.fusion_2_4_band_disabled));
				fusion5ChannelPreference.setSummary(getString(R.string.fusion_5_band_disabled));
				loggingPref.setEnabled(false);
				fusionLogger.setEnabled(false);
				fusionVersionScreen.setEnabled(false);
				mHandler.removeMessages(MESSAGE_REFRESH);
			}
			else if (mWifiPrevState != mWifiState)  
			{
				Log.d(TAG,"updating at Wifi On, User is " + mUserType);
				// User type 0 gets all controls back: country selection only with a valid region
				// code, and the channel entries through initChannelSelectionPreference.
				if (mUserType == 0)
				{
					ListPreference frequencyPref = (ListPreference) findPreference(KEY_FREQUENCY_BAND);
					ListPreference sleepPolicyPref = (ListPreference) findPreference(KEY_SLEEP_POLICY);
					CheckBoxPreference notifyOpenNetworks = (CheckBoxPreference) findPreference(KEY_NOTIFY_OPEN_NETWORKS);
					notifyOpenNetworks.setEnabled(true);
					frequencyPref.setEnabled(true);
					if(regionCode != null && !regionCode.isEmpty() && isValidSKU())
					{
						countrySelectionPref.setEnabled(true);
					}
					sleepPolicyPref.setEnabled(true);
					loggingPref.setEnabled(true);
					fusionLogger.setEnabled(true);
					fusionVersionScreen.setEnabled(true);
					int band = mWifiManager.getFrequencyBand();
					if (band != -1)
					{
						initChannelSelectionPreference(band);
					}
				}
				else if (mUserType == 1)
				{
					// User type 1 only regains the logging, logger and version entries.
					loggingPref.setEnabled(true);
					fusionLogger.setEnabled(true);
					fusionVersionScreen.setEnabled(true);
				}
				// Restarts the country refresh that was cancelled when Wi-Fi went off.
				mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_INTERVAL_MILLIS);
			}
		}

		/**
		 * Shows the country code read from the sysfs file, or the not-acquired text when the file
		 * can't be read.
		 */
		private void initCountryCodePreference() {
			String countryCode;
			Preference countryCodePref = findPreference(KEY_COUNTRY_CODE);
			String file = "/sys/country_code/country_code";
			countryCode = getFileContent(file);
			if (countryCodePref != null)
				countryCodePref.setSummary(countryCode);
		}

		/**
		 * Returns the last line of the file; an empty or unreadable file returns the not-acquired
		 * string. For a file holding "US" and then "JP", the result is "JP".
		 */
		private String getFileContent(String file)
		{
			String content = getString(R.string.wifi_advanced_country_code_not_acquired);
			File f = new File(file);
			try 
			{
				BufferedReader in = new BufferedReader(new FileReader(f));
				String str;
				while ((str = in.readLine()) != null) 
				{
					content = str;
				}
				in.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			return content;
		}

		/**
		 * Stores the property in the static regionCode even when it is not accepted, but only when
		 * the region entry exists; the summary shows the code if isValidSKU accepts it and eight
		 * zeros otherwise.
		 */
		private void initRegionCodePreference() 
		{
			Preference regionCodePref = findPreference(KEY_REGION_CODE);
			if (regionCodePref != null) 
			{
				regionCode = SystemProperties.get(PROPERTY_REGIONCODE);
				if(regionCode != null && !regionCode.isEmpty() && isValidSKU())
				{
					regionCodePref.setSummary(regionCode);
				}
				else 
				{
					regionCodePref.setSummary("00000000");
				}
			}
		}

		/**
		 * Updates current sleep policy in the preference screen
		 */
		private void updateSleepPolicySummary(Preference sleepPolicyPref, String value) 
		{
			if (value != null) 
			{
				String[] values = getResources().getStringArray(R.array.wifi_sleep_policy_values);
				int summaryArrayResId;
				if (Utils.isWifiOnly(getActivity()))
				{
					summaryArrayResId = R.array.wifi_sleep_policy_entries_wifi_only;
				} 
				else 
				{
					summaryArrayResId = R.array.wifi_sleep_policy_entries;
				}

				String[] summaries = getResources().getStringArray(summaryArrayResId);
				for (int i = 0; i < values.length; i++) 
				{
					if (value.equals(values[i])) 
					{
						if (i < summaries.length) 
						{
							sleepPolicyPref.setSummary(summaries[i]);
							return;
						}
					}
				}
			}

			sleepPolicyPref.setSummary("");
			Log.e(TAG, "Invalid sleep policy value: " + value);
		}

		/**
		 * A device counts as Wi-Fi only when ConnectivityManager reports no support for mobile
		 * networks; the sleep policy texts differ on such devices.
		 */
		private static class Utils 
		{
			public static boolean isWifiOnly(Context context) 
			{
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				return (cm.isNetworkSupported(ConnectivityManager.TYPE_MOBILE) == false);
			}
		}

		/**
		 * Scans every installed application for an exact package name match; an empty list gives
		 * false.
		 */
		private boolean isAppInstalled(String packageName) 
		{
			PackageManager pm = getActivity().getApplicationContext().getPackageManager();
			List<ApplicationInfo> list = pm.getInstalledApplications(0);
			boolean mapkpresesent = false;
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).packageName.equals(packageName))
				{
					mapkpresesent = true;
					break;
				}
				else
				{
					mapkpresesent = false;
					continue;
				}
			}
			return mapkpresesent;
		}

		/**
		 * Handles taps by key: opens the logging dialog, launches companion activities when their
		 * package is installed, writes checkbox values to Settings.Global, counts tap sequences,
		 * warns before country changes and opens channel dialogs. Unknown keys go to the default
		 * handling, and returning true tells the framework the tap was handled.
		 */
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) 
		{
			String key = preference.getKey();
			Log.i(TAG,key);
			mINIRW = new WLANConfigINIRW();
			if (KEY_FUSION_ADVANCED_LOGGING.equals(key)) 
			{
				// The dialog has a single checkbox item, whose checked state lives in
				// logpersistvalue[0].
				CharSequence[] items = {getResources().getString(R.string.fusion_enable_logging)};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getString(R.string.fusion_advanced_logging));
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.VERTICAL);
				final TextView dirTxtView = new TextView(getActivity());
				dirTxtView.setText(getResources().getString(R.string.fusion_log_directory));
				final EditText pathEditText = new EditText(getActivity());
				// A saved path outside storagePath is reset to the default before it is shown, so
				// the field starts under storage once storagePath is known.
				if(storagePath!= null && (logDirPath == null || !logDirPath.startsWith(storagePath+"/")))
					logDirPath = storagePath + "/fusionlogs/";
				pathEditText.setText(logDirPath);
				pathEditText.setSingleLine(true);
				InputFilter[] maxCharacter = new InputFilter[1];
				maxCharacter[0] = new InputFilter.LengthFilter(MAX_LOG_DIRECTORY_PATH_LENGTH);
				pathEditText.setFilters(maxCharacter);
				pathEditText.addTextChangedListener(new TextWatcher(){
					public void onTextChanged(CharSequence s, int start, int before, int count){
						// Warns near the 128-character cap: at 126 characters the toast reads "2
						// more characters remaining..".
						if(pathEditText.getText().length() >= 125){
							Toast.makeText(getActivity(),
									MAX_LOG_DIRECTORY_PATH_LENGTH-pathEditText.getText().length()+" more characters remaining..",
									Toast.LENGTH_SHORT).show();
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count,int after){

					}
					public void afterTextChanged(Editable s){

					}
				});

				layout.addView(dirTxtView);
				layout.addView(pathEditText);
				builder.setView(layout);
				// The path can only be edited while logging is off, so the directory in use can't
				// change under a running logger.
				pathEditText.setEnabled(logpersistvalue[0] ? false:true);
				// Passing logpersistvalue makes the dialog update its first element on each
				// toggle, in addition to this listener.
				builder.setMultiChoiceItems( items, logpersistvalue, new DialogInterface.OnMultiChoiceClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which, boolean isChecked) 
					{ 
						if (isChecked) 
						{ 
							String dirPath = pathEditText.getText().toString();
							// An empty field falls back to fusionlogs under storagePath.
							if (null == dirPath || dirPath.length() <= 0) 
							{
								dirPath = (storagePath+"/fusionlogs/");
							}

							// logDirPath takes the typed path before it is checked. With
							// storagePath "/storage/emulated/legacy", ".../legacy/logs" and
							// ".../legacy/a..b" pass, while ".../legacy/x/../y" and ".../legacy/my
							// logs" fail.
							logDirPath = dirPath;

							// The path goes into a space separated command: no spaces, and no ".." out of storage
							if(storagePath != null && logDirPath.startsWith(storagePath+"/") && !Pattern.compile("\\s|/\\.\\.(/|$)").matcher(logDirPath).find())
							{
								File file = new File(logDirPath);
								if (!file.exists()) {
									// Missing directories are created, parents included, before
									// the logger is pointed at them.
									file.mkdirs();
								}
								dialog.dismiss();
								enableLogging = true;
								logpersistvalue[0] = true;
								// A second question picks delete or append for the start command,
								// and both answers persist AdvancedLogging as 1; it can't be
								// cancelled, so one of the two always runs.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setCancelable(false);
								builder.setMessage("Do you want to delete the previous logs ?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										try
										{
											mWifiManager.fusionBooleanCommand("FUSION_START_LOGGING "+logDirPath+" delete");
											mWifiManager.fusionPersistenceSet("AdvancedLogging", "1");
										} 
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										try
										{
											mWifiManager.fusionBooleanCommand("FUSION_START_LOGGING "+logDirPath+" append");
											mWifiManager.fusionPersistenceSet("AdvancedLogging", "1");
										} 
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								// The summary shows the directory the logger was just pointed at.
								loggingPref.setSummary(getResources().getString(R.string.fusion_logging_summary)+":"+logDirPath);
							}
							else
							{
								Toast.makeText(getActivity().getApplicationContext(),"Log directory must be in"+storagePath, Toast.LENGTH_LONG).show();
								((AlertDialog)dialog).getListView().setItemChecked(which, false);
								logpersistvalue[0] = false;
								enableLogging = false;
							}
						} 
						else 
						{ 
							// Unchecked: stop logging
							dialog.dismiss();
							enableLogging = false;
							logpersistvalue[0] = false;
							try
							{
								// Unchecking stops logging and persists 0 so the next
								// initPreferences does not restart it.
								mWifiManager.fusionBooleanCommand("FUSION_STOP_LOGGING");
								mWifiManager.fusionPersistenceSet("AdvancedLogging", "0");
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						} 
					} 
				}); 

				builder.show();
			}
			else if (KEY_FUSION_LOGGER.equals(key))
			{
				// The logger activity is only started when its package is installed; otherwise the
				// tap does nothing.
				String packageName =  "com.zalvidor.fusionlogger";
				if (isAppInstalled(packageName))
				{
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(
							"com.zalvidor.fusionlogger",
							"com.zalvidor.fusionlogger.FusionLogger"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
			else if (KEY_FUSION_STATUS.equals(key))
			{
				// Same check for the status screen of the logger package.
				String packageName =  "com.zalvidor.fusionlogger";
				if (isAppInstalled(packageName))
				{
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(
							"com.zalvidor.fusionlogger",
							"com.zalvidor.fusionlogger.LoggerWifiStatus"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
			else if ("Fusion Settings".equals(key))
			{
				// Ten taps on the version entry, each within 3 s of the previous one, open the
				// ping utility. timeLapse holds the gap measured on the previous tap, so a slow
				// gap is caught one tap late: that tap resets counter to 0 and returns, the next
				// only raises it to 1, and timing restarts on the tap after.
				Log.d(TAG,"Fusion Settings : "+counter+"Time lapse is: "+timeLapse);

				if(timeLapse >= 3000)
				{	
					counter = 0;
					timeLapse = 0;
					lastClickedTime = 0;
					return true;
				}
				if (counter == 1)
				{	
					lastClickedTime  = System.currentTimeMillis();
				}
				else if (counter > 1)
				{					
					timeLapse = System.currentTimeMillis() - lastClickedTime;
					lastClickedTime = System.currentTimeMillis();
				}
				// On the tenth counted tap the counters reset, and the counter++ below leaves
				// counter at 1 for a fresh sequence.
				if(counter == 10)
				{
					Log.d(TAG,"Counter is: "+counter);

					// reset the counter
					counter = 0; 
					timeLapse = 0;
					lastClickedTime = 0;
					String packageName = "com.zalvidor.pingutility";
					if(isAppInstalled(packageName))
					{
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(
								"com.zalvidor.pingutility",
								"com.zalvidor.pingutility.PingUtility"));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				counter++;	
			}
			else if (KEY_FUSION_PING.equals(key))
			{
				String packageName = "com.zalvidor.pingutility";
				if(isAppInstalled(packageName))
				{
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(
							"com.zalvidor.pingutility",
							"com.zalvidor.pingutility.PingUtility"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}

			else if (KEY_NOTIFY_OPEN_NETWORKS.equals(key)) {
				// Checkbox entries store their new checked state as 1 or 0 in Settings.Global.
				Settings.Global.putInt(getActivity().getBaseContext().getContentResolver(),
						Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON,
						((CheckBoxPreference) preference).isChecked() ? 1 : 0);
			} else if (KEY_SUSPEND_OPTIMIZATIONS.equals(key)) {
				Settings.Global.putInt(getActivity().getBaseContext().getContentResolver(),
						WIFI_SUSPEND_OPTIMIZATIONS_ENABLED,
						((CheckBoxPreference) preference).isChecked() ? 1 : 0);
			} 
			else if (KEY_SCAN_ALWAYS_AVAILABLE.equals(key)) 
			{
				Settings.Global.putInt(getActivity().getBaseContext().getContentResolver(),
						Settings.Global.WIFI_SCAN_ALWAYS_AVAILABLE,
						((CheckBoxPreference) preference).isChecked() ? 1 : 0);
			} 
			else if (KEY_MAC_ADDRESS.equals(key)) 
			{
				mINIRW = new WLANConfigINIRW();
				// Same pattern as the version taps, but counted from 0: a gap of 3 s or more,
				// measured on the previous tap, resets all three values first.
				if (extendedfcc_timeLapse >= 3000)
				{	
					extendedfcc_counter = 0;
					extendedfcc_timeLapse = 0;
					extendedfcc_lastClickedTime = 0;
				}

				if (extendedfcc_counter == 0)
					extendedfcc_lastClickedTime  = System.currentTimeMillis();
				else if (extendedfcc_counter >= 1)
				{					
					extendedfcc_timeLapse = (System.currentTimeMillis() - extendedfcc_lastClickedTime);
					extendedfcc_lastClickedTime = System.currentTimeMillis();
				}

				// The tenth tap reads the INI file's signature value and compares the text after
				// its last '=' with the signature constant; a match sends EXTENDED_FCC 1, and the
				// file is removed once the command succeeds. Setting the gap to 4000 below makes
				// the next tap start a new sequence.
				if(extendedfcc_counter == 9)
				{
					File file = new File("enterprise/usr/fccregtest.ini");
					if(file.exists())
					{
						String isAvailable = mINIRW.getINIValue("enterprise/usr/fccregtest.ini", "signature");
						if(signature.equals(isAvailable.substring(isAvailable.lastIndexOf('=')+1))){
							boolean state = mWifiManager.fusionBooleanCommand("EXTENDED_FCC 1");
							if (state)
							{
								Log.d("TAG", "EXTENDED_FCC Passed " + state);
								Toast.makeText(getActivity().getBaseContext(), "FCCRegTest Enabled!!!", Toast.LENGTH_SHORT).show();
								file.delete();
							}
							else
							{
								Log.d("TAG","EXTENDED_FCC Failed " + state);
							}
						}
					}
					// reset the counter
					extendedfcc_timeLapse = 4000;
				}
				extendedfcc_counter++;
			}
			else if (KEY_FUSION_COUNTRY_SELECTION.equals(key))
			{
				// The ListPreference has already opened its choice dialog when this tap arrives,
				// so the warning appears on top of it. Yes only closes the warning; No or Back
				// also call onActivityDestroy, which dismisses the list dialog and so drops the
				// change.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.fusion_warning);
				builder.setMessage(R.string.fusion_country_selection_warning);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				{				
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{
						boolean handled = false;
						if (KeyEvent.KEYCODE_BACK == keyCode) 
						{
							dialog.dismiss();
							countrySelectionPref.onActivityDestroy();  
							handled = true;
						}
						return handled;
					}
				});
				builder.setPositiveButton(R.string.fusion_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				builder.setNegativeButton(R.string.fusion_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						countrySelectionPref.onActivityDestroy();  
					}
				});
				AlertDialog alertDialog = builder.create();
				// Touches outside can't dismiss the warning, so only its buttons or Back end it.
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
			else if (KEY_FUSION_2_4_CHANNEL_SELECTION.equals(key) || KEY_FUSION_5_CHANNEL_SELECTION.equals(key))
			{
				// Both channel entries share one dialog builder that branches on the key.
				showChannelSelectionDialog(key);
			}
			else 
			{
				// Other keys get the default handling, which may open sub-screens or attached
				// intents.
				return super.onPreferenceTreeClick(screen, preference);
			}
			return true;
		}

		/**
		 * Rebuilds the band's option labels and selections from the service before showing them,
		 * and on OK turns the checked items back into a bitmask and sends it. Because the options,
		 * selections and chmask are shared statics, the read-mode call here is what makes them
		 * match this band.
		 */
		private void showChannelSelectionDialog(String key) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			try 
			{
				if(key.equals(KEY_FUSION_2_4_CHANNEL_SELECTION)){
					mUI2GHzinReadMode();
					builder.setTitle(getActivity().getString(R.string.fusion_2_4_channel_selection_title));
					builder.setMultiChoiceItems(options2G, selections, 
							new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							selections[which] = isChecked;
						}
					});
				}
				else if(key.equals(KEY_FUSION_5_CHANNEL_SELECTION)){
					mUI5GHzinReadMode();
					builder.setTitle(getActivity().getString(R.string.fusion_5_channel_selection_title));
					builder.setMultiChoiceItems(options5G, selections, 
							new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
							selections[whichButton] = isChecked;
						}
					});
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			builder.setPositiveButton(R.string.fusion_dialog_ok, new DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface dialog, int whichButton){
					// Walks bit positions as the read-mode method does, moving to the next
					// selection only on bits set in chmask. Example: chmask 0b1101 gives options
					// for channels 1, 3 and 4; selections {true, false, true} yield chmaskToSet
					// 0b1001.
					int chmaskToSet = 0;
					int startOffset = 1;
					int i = 0, j=0;
					boolean state;
					if(key.equals(KEY_FUSION_2_4_CHANNEL_SELECTION)){
						while (i < selections.length && j < FUSION_2_4_CHANNEL_TOTAL)
						{
							if((chmask & startOffset) != 0)
							{
								if (selections[i])
									chmaskToSet |= startOffset;
								i++;
							}
							startOffset <<= 1;
							j++;
						}
						Log.i(TAG, "Channel mask to set: " + Integer.toString(chmaskToSet));
						// An empty selection is refused with a toast and nothing is sent, so a
						// band is never given a mask with no channels.
						if (chmaskToSet == 0)
							Toast.makeText(getActivity().getApplicationContext(),
									R.string.fusion_channel_selection, Toast.LENGTH_SHORT).show();
						else
						{
							state = mFusionManager.setWifiBandChannels(FusionManager.WifiSpectrumBand._2_4_GHZ, chmaskToSet);
							if (!state)
								Toast.makeText(getActivity(), R.string.fusion_setting_chmask_error, Toast.LENGTH_SHORT).show();
						    // Re-reads the masks so the summary and selections show what the
						    // service actually applied.
						    mUI2GHzinReadMode();
						}
					}
					else if(key.equals(KEY_FUSION_5_CHANNEL_SELECTION)){
						// Same mapping for the 5 GHz band, over up to 24 bit positions.
						while (i < selections.length && j < FUSION_5_CHANNEL_TOTAL)
						{
							if((chmask & startOffset) != 0)
							{
								if (selections[i])
									chmaskToSet |= startOffset;
								i++;
							}
							startOffset <<= 1;
							j++;
						}
						Log.i(TAG, "Channel mask to set: " + Integer.toString(chmaskToSet));
						if (chmaskToSet == 0)
							Toast.makeText(getActivity().getApplicationContext(),
									R.string.fusion_channel_selection, Toast.LENGTH_SHORT).show();
						else
						{
							state = mFusionManager.setWifiBandChannels(FusionManager.WifiSpectrumBand._5_GHZ, chmaskToSet);
							if (!state)
								Toast.makeText(getActivity(), R.string.fusion_setting_chmask_error, Toast.LENGTH_SHORT).show();
						    mUI5GHzinReadMode();
						}
					}
				}
			});

			builder.setNegativeButton(R.string.fusion_dialog_cancel, new DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface dialog, int whichButton){dialog.cancel();}});

			builder.show();
		}

		/**
		 * Reads the supported (ALL) and enabled masks for 5 GHz, rebuilds options5G and
		 * selections, and writes a summary listing the enabled channel numbers. It also sets
		 * chmask and chmaskEnabled, which the channel dialog's OK handler relies on.
		 */
		private void mUI5GHzinReadMode()
		{
			String Enabled5GChannels;
			StringBuilder  enabledchannels5GHz = new StringBuilder();
			String channelName;
			chmask = mFusionManager.getWifiBandChannels(FusionManager.WifiSpectrumBand._5_GHZ, FusionManager.WifiChannelType.ALL);

			int startOffset = 1;
			List<String> list = new ArrayList<String>();
			// Example: a mask of 0x30F has bits 0-3, 8 and 9 set, so keys 1-4, 9 and 10 are
			// listed, that is Ch.36 to Ch.48, Ch.100 and Ch.104.
			for (int i = 1; i <= FUSION_5_CHANNEL_TOTAL; i++)
			{
				if ((chmask & startOffset) != 0)
				{
					list.add(channel_5_Array.get(i));
				}
				startOffset <<= 1;
			}
			options5G = list.toArray(new CharSequence[list.size()]);
			chmaskEnabled = mFusionManager.getWifiBandChannels(FusionManager.WifiSpectrumBand._5_GHZ, FusionManager.WifiChannelType.Enabled);
			Log.i(TAG, "Retrieved Enabled channel mask 5 GHZ = " + Integer.toString(chmaskEnabled));
			selections = new boolean[options5G.length];
			startOffset = 1;
			int i = 0, j=0, k=0;
			enabledchannels5GHz.append(getString(R.string.fusion_channel_appendsummary));
			enabledchannels5GHz.append(" [ ");
			while (i < options5G.length && j < FUSION_5_CHANNEL_TOTAL)
			{
				if((chmask & startOffset) != 0)
				{
					if((chmaskEnabled & startOffset) != 0){
						selections[i] = true;
						if(k != 0)
							enabledchannels5GHz.append(" , ");

						// Characters 3 to 5 of the label give a three-character channel number:
						// "Ch.36 (5180 MHz)" yields "36 " with a trailing space and "Ch.100 (5500
						// MHz)" yields "100". That padding is why setting5GSummary looks for
						// double spaces.
						channelName =options5G[i].toString().subSequence(3, 6).toString();
						enabledchannels5GHz.append(channelName);
						k++;
					}
					else
					{
						selections[i] = false;
					}
					i++;
				}
				startOffset <<= 1;
				j++;
			}
			enabledchannels5GHz.append(" ]");
			Enabled5GChannels = setting5GSummary(enabledchannels5GHz.toString());
			// A zero supported mask disables the entry; with no enabled channels the text ends in
			// "[  ]" (the opening " [ " plus the closing " ]"), and the plain selection summary is
			// shown instead.
			if(chmask == 0){
				fusion5ChannelPreference.setSummary(getString(R.string.fusion_5_band_disabled));
				fusion5ChannelPreference.setEnabled(false);
			}
			else if(Enabled5GChannels != null && (Enabled5GChannels.endsWith("[  ]") || options5G.length == 0))
				fusion5ChannelPreference.setSummary(getString(R.string.fusion_channel_selection_summary));
			else if(Enabled5GChannels != null)
				fusion5ChannelPreference.setSummary(Enabled5GChannels);
		}

		/**
		 * Collapses full sub-band runs into ranges using the padded text built by
		 * mUI5GHzinReadMode: "36  , 40  , 44  , 48" becomes "(36-48)". A run missing any of its
		 * channels is left listed one by one.
		 */
		private String setting5GSummary(String channels){

			String enabledchannels = channels.replace("36  , 40  , 44  , 48", "(36-48)");
			enabledchannels = enabledchannels.replace("52  , 56  , 60  , 64", "(52-64)");
			enabledchannels = enabledchannels.replace("100 , 104 , 108 , 112 , 116 , 120 , 124 , 128 , 132 , 136 , 140", "(100-140)");
			enabledchannels =  enabledchannels.replace("149 , 153 , 157 , 161 , 165", "(149-165)");

			return enabledchannels;

		} 

		/**
		 * Works like the 5 GHz method for 2.4 GHz, but counts the enabled channels and lets
		 * summary2G format them; it also overwrites the shared chmask, chmaskEnabled and
		 * selections.
		 */
		private void mUI2GHzinReadMode()
		{
			chmask = mFusionManager.getWifiBandChannels(FusionManager.WifiSpectrumBand._2_4_GHZ, FusionManager.WifiChannelType.ALL);

			int startOffset = 1;
			List<String> list = new ArrayList<String>();
			for (int i = 1; i <= FUSION_2_4_CHANNEL_TOTAL; i++)
			{
				if ((chmask & startOffset) != 0)
				{
					list.add(channel_2_4_Array.get(i));
				}
				startOffset <<= 1;
			}
			options2G = list.toArray(new CharSequence[list.size()]);
			chmaskEnabled = mFusionManager.getWifiBandChannels(FusionManager.WifiSpectrumBand._2_4_GHZ, FusionManager.WifiChannelType.Enabled);
			Log.i(TAG, "Retrieved Enabled channel mask = " + Integer.toString(chmaskEnabled));
			selections = new boolean[options2G.length];
			startOffset = 1;
			int i = 0,j=0, ENABLE2G_COUNT = 0;
			String Enabled2GChannels = null;

			while (i < options2G.length && j < FUSION_2_4_CHANNEL_TOTAL)
			{
				if((chmask & startOffset) != 0)
				{
					if((chmaskEnabled & startOffset) != 0)
					{
						selections[i] = true;
						ENABLE2G_COUNT++;
					}
					else
					{
						selections[i] = false;
					}
					i++;
				}
				startOffset <<= 1;
				j++;
			}

			// summary2G needs at least one enabled channel, since it reads the first element of
			// its number array.
			if(ENABLE2G_COUNT != 0)
				Enabled2GChannels = summary2G(selections,options2G, ENABLE2G_COUNT);
			else
				Enabled2GChannels = null;

			if (options2G.length == 0)
				fusion24ChannelPreference.setSummary(getString(R.string.fusion_channel_selection_summary));
			else if(Enabled2GChannels != null)
				fusion24ChannelPreference.setSummary(getString(R.string.fusion_channel_appendsummary) + " [ " + Enabled2GChannels);
			else if (ENABLE2G_COUNT == 0)
				fusion24ChannelPreference.setSummary(getString(R.string.fusion_channel_selection_summary));
		}

		/**
		 * Turns the checked option positions into a summary, numbering each checked option by its
		 * index + 1 and joining consecutive numbers into ranges. Example: numbers 1-6 and 11 give
		 * "(1-6),11 ] ": the break at 11 emits "(1-6)" and the final step adds ",11". A single
		 * number 6 gives "6 ] ".
		 */
		private String summary2G(boolean[] selections2,CharSequence[] options2,int ENABLE2G_COUNT)
		{		

			int j= 0;
			int[] channelNumbers = new int[ENABLE2G_COUNT];
			for(int i =0; i < options2.length; i++)
			{
				if(selections2[i])
				{
					channelNumbers[j] = i+1;
					j++;
				}
			}

			String menablechannels="";
			int curSt = channelNumbers[0];
			boolean isContinuous = false;
			int ndx=0;
			int count = 0;

			String strTemp = Integer.toString(curSt);

			for(ndx = 0; ndx < channelNumbers.length; ndx++ )
			{
				count = channelNumbers[ndx];

				// The same or the next number extends the current run; a run only counts as a
				// range once a second number joins it.
				if ((count == curSt) || (count == (curSt+1)) ) //if it is the same channel  or subsequent channel
				{
					if (ndx > 0)
						isContinuous = true;
					curSt = count;
					continue;
				}
				else //not the current channel and not the subsequent channel
				{
					if (0 < menablechannels.length())
						menablechannels += (" , ");

					if (isContinuous == true)
					{
						strTemp += ("-" + curSt);
						menablechannels += ("("+strTemp+")");
					}
					else
					{
						menablechannels += (strTemp);
					}

					isContinuous = false; //start the new continuity check from here.
					strTemp =Integer.toString(count);
					curSt = count;
				}
			}

			// Adds the last run, which the loop holds only in strTemp and curSt; it is skipped if
			// the text already ends with curSt.
			if(!menablechannels.endsWith(Integer.toString(curSt)))
			{
				if (0 < menablechannels.length())
				{
					menablechannels += (",");
				}
				if (isContinuous == true)
				{
					menablechannels += ("("+strTemp +"-" + curSt +")");
				}
				else
				{
					menablechannels += (strTemp);
				}
			}

			return menablechannels + " ] ";
		}

		/**
		 * Applies list changes before they are stored: returning false keeps the old value, as
		 * with a non-numeric band or sleep value or a failed setCountry. Other keys, the channel
		 * entries included, return true with no action.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			final String key = preference.getKey();

			// frequency band
			if (KEY_FREQUENCY_BAND.equals(key))
			{
				try 
				{
					int selectedBand = Integer.parseInt((String) newValue);
					// The band goes to the service, and the channel entries are re-evaluated for
					// it; choosing 2.4 GHz, for example, disables the 5 GHz entry.
					mFusionManager.setFrequencyBand(selectedBand);
					initChannelSelectionPreference(selectedBand);
				} catch (NumberFormatException e) 
				{
					Toast.makeText(getActivity(), R.string.wifi_setting_frequency_band_error, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			else if (KEY_FUSION_COUNTRY_SELECTION.equals(key))
			{
				try 
				{

					// A value equal to the last one applied is accepted without calling the
					// service.
					if( mLastCountryCode == null || !newValue.toString().equals(mLastCountryCode )){
						boolean status = mFusionManager.setCountry((String)newValue);
						if(!status) {
							Log.e(TAG, "Set country failed for country: " + newValue);
							return false;
						}

						mLastCountryCode = (String)newValue;
						if(countrySelectionPref != null)
						{
							CharSequence[] entries = countrySelectionPref.getEntries();
							// The label comes from the same entries array, so the new value has to
							// be one of the list's values.
							CharSequence displayText = entries[countrySelectionPref.findIndexOfValue((String)newValue)];
							countrySelectionPref.setValueIndex(countrySelectionPref.findIndexOfValue((String)newValue));
							countrySelectionPref.setSummary(displayText);

							//Update 2G, 5G based on new country
							int band = mWifiManager.getFrequencyBand();
							if (band != -1)
							{
								initChannelSelectionPreference(band);
							}
						} 
					}

				} catch ( RemoteException e ) 
				{
					Toast.makeText(getActivity(), R.string.fusion_country_selection_error, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					return false;
				}
			}
			else if (KEY_SLEEP_POLICY.equals(key))
			{
				try 
				{
					String stringValue = (String) newValue;
					// The sleep policy is stored as an int, and its summary follows the new value.
					Settings.Global.putInt(getActivity().getBaseContext().getContentResolver(), 
							Settings.Global.WIFI_SLEEP_POLICY, Integer.parseInt(stringValue));
					updateSleepPolicySummary(preference, stringValue);
				} catch (NumberFormatException e)
				{
					Toast.makeText(getActivity(), R.string.wifi_setting_sleep_policy_error, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			return true;
		}

		/**
		 * Shows the MAC address from the current connection info, or the unavailable text when
		 * there is no info or the address is empty.
		 */
		private void refreshWifiInfo() 
		{
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			Preference wifiMacAddressPref = findPreference(KEY_MAC_ADDRESS);
			String macAddress;
			macAddress = wifiInfo == null ? null : wifiInfo.getMacAddress();
			if(TextUtils.isEmpty(macAddress))
			{
				macAddress = getActivity().getString(R.string.status_unavailable);
			}
			wifiMacAddressPref.setSummary(macAddress);
		}
		
		/**
		 * Reads the new user type from the broadcast's EXTRA_WIFI_STATE int (default 0) and
		 * re-runs initFusionOnWificheck. With Wi-Fi on and unchanged that method does nothing, so
		 * the new type is applied at the next Wi-Fi on transition.
		 */
		class UserActionChangedReceiver extends BroadcastReceiver 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getAction();
				mUserType = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
				Log.e(TAG,"Intent action : "+action + " UserType : " + mUserType);
				if(action.equals(USERTYPE_ACTION))
				{
					initFusionOnWificheck();
				} 
			}
		}
		
		/**
		 * Reacts only to the settled DISABLED and ENABLED states; the enabling, disabling and
		 * unknown states are ignored. Each case records the new state, applies it, then copies it
		 * to mWifiPrevState, so a repeated ENABLED leaves the on branch idle.
		 */
		private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver()
				{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN);
				switch (wifistate) 
				{
				case WifiManager.WIFI_STATE_DISABLED:
					Log.e(TAG,"WIFI_STATE_DISABLED");
					mWifiState = false;
					initFusionOnWificheck();
					mWifiPrevState = mWifiState;
					break;

				case WifiManager.WIFI_STATE_ENABLED:
					Log.e(TAG,"WIFI_STATE_ENABLED");
					mWifiState = true;
					initFusionOnWificheck();
					mWifiPrevState = mWifiState;
					break;
				default:
					break;
				}
			}
				};
	}
}

/*
 * Stand-in for the vendor's Fusion service, the system service that drives the Wi-Fi radio. The
 * real one can't be had; this one keeps the device's values and answers from them. The band, the
 * user type, the logging state and the profiles live in the Fusion runtime DB, which
 * FusionWifiManager (the stand-in for the vendor's WifiManager) reads and writes too.
 */
package com.zalvidor.fusionservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusionService extends Service
{
	/** Keys that a new device's runtime DB holds, with their first values. */
	private static final Map<String, String> NEW_DEVICE = Map.of("AdvancedLogging", "0", "UserType", "0", "FrequencyBand", "0");

	/** The channels in the order of the settings app's channel tables, bit 0 first. */
	private static final int[] CHANNELS_2_4 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	private static final int[] CHANNELS_5 = {36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 149, 153, 157, 161, 165};

	/** Name, code, 2.4 GHz channels and 5 GHz channels of each country; ZZ (world-wide) first. */
	private static final Object[][] COUNTRIES = {
		{"World Wide", "ZZ", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new int[] {}},
		{"United States", "US", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, CHANNELS_5},
		{"Germany", "DE", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13},
			new int[] {36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140}},
		{"Japan", "JP", CHANNELS_2_4, new int[] {36, 40, 44, 48, 52, 56, 60, 64}},
	};

	private static final Map<String, String> COMPONENTS = Map.of("Fusion", "X_2.10.0.0.012", "WLAN Driver", "4.2.0.11",
			"Supplicant", "2.10", "!Radio Firmware", "7.35.180.133", "com.zalvidor.fusionservice", "1.0");

	static SharedPreferences runtimeDb(Context context)
	{
		return context.getSharedPreferences("fusion_runtime_db", Context.MODE_PRIVATE);
	}

	static String persistenceGet(Context context, String key)
	{
		return runtimeDb(context).getString(key, NEW_DEVICE.get(key));
	}

	static void persistenceSet(Context context, String key, String value)
	{
		runtimeDb(context).edit().putString(key, value).commit();
	}

	private final Map<String, Integer> values = new HashMap<String, Integer>();
	private final Map<String, Integer> enabledChannels = new HashMap<String, Integer>();
	private String country = "US";

	private boolean put(String name, int value)
	{
		values.put(name, value);
		return true;
	}

	private int get(String name)
	{
		Integer value = values.get(name);
		return value == null ? 0 : value;
	}

	private static Object[] findCountry(String code)
	{
		for (Object[] entry : COUNTRIES)
		{
			if (entry[1].equals(code))
				return entry;
		}
		return null;
	}

	private String currentCountry()
	{
		return get("80211d") == 1 ? "ZZ" : country;
	}

	private int allowedMask(String band)
	{
		Object[] entry = findCountry(currentCountry());
		int[] table = "G".equals(band) ? CHANNELS_2_4 : CHANNELS_5;
		int[] allowed = (int[]) entry["G".equals(band) ? 2 : 3];
		int mask = 0;
		for (int bit = 0; bit < table.length; bit++)
		{
			for (int channel : allowed)
			{
				if (channel == table[bit])
					mask |= 1 << bit;
			}
		}
		return mask;
	}

	private final IFusionService.Stub binder = new IFusionService.Stub()
	{
		public Map getAllComponentVersions() { return new HashMap<String, String>(COMPONENTS); }
		public String getComponentVersion(String component) { return COMPONENTS.get(component); }

		public boolean is80211dEnabled() { return get("80211d") == 1; }
		public boolean set80211dEnabled(boolean enabled) { return put("80211d", enabled ? 1 : 0); }
		public boolean is80211dStrictModeEnabled() { return get("80211dStrict") == 1; }
		public boolean set80211dStrictModeEnabled(boolean enabled) { return put("80211dStrict", enabled ? 1 : 0); }

		public boolean setCountry(String code)
		{
			if (findCountry(code) == null)
				return false;
			country = code;
			return put("80211d", 0);
		}

		public String getCountry() { return country; }
		public String getDriverCountry() { return currentCountry(); }

		public Country[] get_country_list()
		{
			Country[] list = new Country[COUNTRIES.length];
			for (int i = 0; i < COUNTRIES.length; i++)
				list[i] = new Country((String) COUNTRIES[i][0], (String) COUNTRIES[i][1]);
			return list;
		}

		public List<String> getAllCountries()
		{
			List<String> codes = new ArrayList<String>();
			for (Object[] entry : COUNTRIES)
				codes.add((String) entry[1]);
			return codes;
		}

		/** 0: both bands, 2: 2.4 GHz only (the settings app's band values); -1 for an unknown country. */
		public int getSupportedBandForCountry(String code)
		{
			Object[] entry = findCountry(code);
			if (entry == null)
				return -1;
			return ((int[]) entry[3]).length == 0 ? 2 : 0;
		}

		public boolean isPreauthEnabled() { return get("Preauth") == 1; }
		public boolean setPreauthEnabled(boolean enabled) { return put("Preauth", enabled ? 1 : 0); }
		public boolean isAutotimeEnabled() { return get("Autotime") == 1; }
		public boolean setAutotimeEnabled(boolean enabled) { return put("Autotime", enabled ? 1 : 0); }

		public boolean setFusionLogging(boolean enabled)
		{
			persistenceSet(FusionService.this, "AdvancedLogging", enabled ? "1" : "0");
			return true;
		}

		public boolean getFusionAdvancedLogging() { return "1".equals(persistenceGet(FusionService.this, "AdvancedLogging")); }

		public boolean deleteLogFile()
		{
			String logFile = persistenceGet(FusionService.this, "LogFile");
			return logFile != null && new File(logFile).delete();
		}

		public boolean setUserType(int userType)
		{
			persistenceSet(FusionService.this, "UserType", String.valueOf(userType));
			return true;
		}

		public int getUserType() { return Integer.parseInt(persistenceGet(FusionService.this, "UserType")); }

		public boolean setChannelList(String band, int channels)
		{
			int kept = channels & allowedMask(band);
			if (kept == 0)
				return false;
			enabledChannels.put(band, kept);
			return true;
		}

		/** type 0: the channels the country allows; 1: those of them that are enabled. */
		public int getChannelList(String band, int type)
		{
			int allowed = allowedMask(band);
			Integer enabled = enabledChannels.get(band);
			return type == 0 || enabled == null ? allowed : enabled & allowed;
		}

		public int[] getChannelListAPI(boolean is2_4GHz, String code)
		{
			Object[] entry = findCountry(code);
			return entry == null ? null : ((int[]) entry[is2_4GHz ? 2 : 3]).clone();
		}

		public void setFrequencyBand(int band) { persistenceSet(FusionService.this, "FrequencyBand", String.valueOf(band)); }

		public boolean setProfileRoamingEnabled(boolean enabled) { return put("ProfileRoaming", enabled ? 1 : 0); }
		public boolean isProfileRoamingEnabled() { return get("ProfileRoaming") == 1; }
		public boolean setHFSREnabled(boolean enabled) { return put("HFSR", enabled ? 1 : 0); }
		public boolean isHFSREnabled() { return get("HFSR") == 1; }
		public boolean setCCKMEnabled(boolean enabled) { return put("CCKM", enabled ? 1 : 0); }
		public boolean isCCKMEnabled() { return get("CCKM") == 1; }
		public boolean setFTEnabled(boolean enabled) { return put("FT", enabled ? 1 : 0); }
		public boolean isFTEnabled() { return get("FT") == 1; }
		public boolean setFTRICEnabled(boolean enabled) { return put("FTRIC", enabled ? 1 : 0); }
		public boolean isFTRICEnabled() { return get("FTRIC") == 1; }
		public boolean setOKCEnabled(boolean enabled) { return put("OKC", enabled ? 1 : 0); }
		public boolean isOKCEnabled() { return get("OKC") == 1; }
		public boolean setPMKIDEnabled(boolean enabled) { return put("PMKID", enabled ? 1 : 0); }
		public boolean isPMKIDEnabled() { return get("PMKID") == 1; }
		public boolean set80211kEnabled(boolean enabled) { return put("80211k", enabled ? 1 : 0); }
		public boolean is80211kEnabled() { return get("80211k") == 1; }

		public boolean setPowerSaveMode(int psm) { return put("PowerSaveMode", psm); }
		public int getPowerSaveMode() { return get("PowerSaveMode"); }
		public boolean setPowerSaveType(int type) { return put("PowerSaveType", type); }
		public int getPowerSaveType() { return get("PowerSaveType"); }

		public boolean setFIPSEnabled(boolean enabled) { return put("FIPS", enabled ? 1 : 0); }
		public boolean isFIPSEnabled() { return get("FIPS") == 1; }

		public boolean setAPChannel(int channel) { return put("APChannel", channel); }
		public int getAPChannel() { return get("APChannel"); }
		public boolean setAPTXPower(int power) { return put("APTXPower", power); }
		public int getAPTXPower() { return get("APTXPower"); }

		public String getProfilePassword(String name) { return persistenceGet(FusionService.this, "Profile." + name + ".Password"); }
		public String getPreSharedKey(String name) { return persistenceGet(FusionService.this, "Profile." + name + ".PreSharedKey"); }

		/** The profile's four WEP keys, null when it has none. */
		public String[] getWepKeys(String name)
		{
			String[] keys = new String[4];
			for (int i = 0; i < keys.length; i++)
				keys[i] = persistenceGet(FusionService.this, "Profile." + name + ".WepKey" + (i + 1));
			return keys[0] == null ? null : keys;
		}

		public boolean setBandPreference(int type) { return put("BandPreference", type); }
		public int getBandPreference() { return get("BandPreference"); }
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}

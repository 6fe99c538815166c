package com.zalvidor.fusionservice;

import com.zalvidor.fusionservice.Country;

/**
 * The Fusion service's contract, as FusionManager calls it.
 */
interface IFusionService {
	Map getAllComponentVersions();
	String getComponentVersion(String component);

	boolean is80211dEnabled();
	boolean set80211dEnabled(boolean enabled);
	boolean is80211dStrictModeEnabled();
	boolean set80211dStrictModeEnabled(boolean enabled);
	boolean setCountry(String country);
	String getCountry();
	String getDriverCountry();
	Country[] get_country_list();
	List<String> getAllCountries();
	int getSupportedBandForCountry(String countryCode);

	boolean isPreauthEnabled();
	boolean setPreauthEnabled(boolean enabled);
	boolean isAutotimeEnabled();
	boolean setAutotimeEnabled(boolean enabled);

	boolean setFusionLogging(boolean enabled);
	boolean getFusionAdvancedLogging();
	boolean deleteLogFile();

	boolean setUserType(int userType);
	int getUserType();

	boolean setChannelList(String band, int channels);
	int getChannelList(String band, int type);
	int[] getChannelListAPI(boolean is2_4GHz, String countryCode);
	void setFrequencyBand(int band);

	boolean setProfileRoamingEnabled(boolean enabled);
	boolean isProfileRoamingEnabled();
	boolean setHFSREnabled(boolean enabled);
	boolean isHFSREnabled();
	boolean setCCKMEnabled(boolean enabled);
	boolean isCCKMEnabled();
	boolean setFTEnabled(boolean enabled);
	boolean isFTEnabled();
	boolean setFTRICEnabled(boolean enabled);
	boolean isFTRICEnabled();
	boolean setOKCEnabled(boolean enabled);
	boolean isOKCEnabled();
	boolean setPMKIDEnabled(boolean enabled);
	boolean isPMKIDEnabled();
	boolean set80211kEnabled(boolean enabled);
	boolean is80211kEnabled();

	boolean setPowerSaveMode(int psm);
	int getPowerSaveMode();
	boolean setPowerSaveType(int type);
	int getPowerSaveType();

	boolean setFIPSEnabled(boolean enabled);
	boolean isFIPSEnabled();

	boolean setAPChannel(int channel);
	int getAPChannel();
	boolean setAPTXPower(int power);
	int getAPTXPower();

	String getProfilePassword(String name);
	String getPreSharedKey(String name);
	String[] getWepKeys(String name);

	boolean setBandPreference(int type);
	int getBandPreference();
}

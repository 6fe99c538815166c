/*
 * Wraps a remote bound service behind one manager object. The constructors or init bind to the
 * service by explicit class name, and one of two ServiceConnection objects stores the binder proxy
 * in service and sets bound. Each getter and setter then forwards a single call over that proxy
 * and turns a failure into a default result (false, 0, -1 or null) after printing the stack trace.
 * Calls give real results only after onServiceConnected has run, because service is null until
 * then. init and deinit use the connection that notifies a FusionListener, initWithoutCallback and
 * deinitWithoutCallback use the silent one, and each deinit must match the init that bound.
 */
package com.zalvidor.fusionapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.fusionservice.Country;
import com.zalvidor.fusionservice.IFusionService;

import java.util.HashMap;
import java.util.List;

/**
 * API to provide access to Fusion Service that allows UI apps to access Fusion Service.
 * Once the service is bound, the Fusion methods of this class can be invoked.
 */
public class FusionManager
{
	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name rather than this
	 * one.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * A listener interface to know when a Fusion instance is ready to use
	 */
	public interface FusionListener
	{
		/**
		 * Method to be invoked when a Fusion instance has been initiated
		 */
		public void onInitDone();
	}
	
	/**
	 * Chooses the band for the channel methods: _2_4_GHZ is sent to the service as "G" and _5_GHZ
	 * as "A", or as true and false in getBandChannels.
	 */
	public enum WifiSpectrumBand
	{
		_2_4_GHZ,
		_5_GHZ,
	};

	/**
	 * Its ordinal is what reaches the service as the channel type: ALL sends 0 and Enabled sends
	 * 1.
	 */
	public enum WifiChannelType
	{
		ALL,
		Enabled,
	}
	/**
	 * Binder proxy written by whichever connection callback runs, and reset to null by
	 * onServiceDisconnected; every forwarding method dereferences it.
	 */
	protected IFusionService service;
	/**
	 * Shared instance returned by getInstance; created on its first call and never cleared
	 * afterwards.
	 */
	private static FusionManager mFusionManager = null;

	private Context context;
	private FusionListener mOnInitListener;
	/**
	 * Becomes true only in onServiceConnected and false again on unbind or disconnect; the bind
	 * methods skip binding while it is true and the unbind methods skip unbinding while it is
	 * false.
	 */
	private boolean bound;
	/**
	 * True while the silent connection is bound, so that deinit also releases it when init bound
	 * the other connection before either had connected.
	 */
	private boolean boundWithoutCallback;
	/**
	 * Static, so the last two-argument constructor call sets it for every instance; only the value
	 * 1 makes that constructor bind.
	 */
	private static int call;

	/**
	 * Constructs a new instance of Fusion Manager with the given context
	 * @param context The android context to be used
	 */
	public FusionManager(Context context)
	{
		this.context = context;
		// Binding is asynchronous: service stays null until the connection callback runs, so calls
		// made right after construction get the default results.
		initWithoutCallback();
	}
	
	public FusionManager (Context context, int caller)
	{
		this.context = context;
		call = caller;
		// Any other caller value leaves this instance unbound, and init or initWithoutCallback
		// must be called before the forwarding methods can reach the service.
		if (call == 1)
		{
		initWithoutCallback();
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Adds nothing beyond the superclass and does not unbind, so deinit or
		// deinitWithoutCallback has to be called explicitly.
		super.finalize();
	}

	/**
	 * Allows the same object to be shared across multiple activities
	 * @param context The android context to be used
	 * @return A reference to a shared instance of FusionManager
	 */
	public static synchronized FusionManager getInstance(Context context)
	{
		// The first context passed in is kept for the life of the instance, and contexts given on
		// later calls are ignored. Because the constructor binds through the silent connection,
		// once that binding has connected bound is true, init does not bind again, and a listener
		// passed to it is not called.
		if (mFusionManager == null) {
	        mFusionManager = new FusionManager(context);
	    }
		return mFusionManager;
	}

	/**
	 * Initialize the instance of Fusion. The listener is notified once the service is connected.
	 */
	public void init(FusionListener listener)
	{
		// The listener has to be stored before binding, because the connection callback calls it
		// unconditionally as soon as the service connects.
		mOnInitListener = listener;
		bindFusionService();

	}
	
	public synchronized void initWithoutCallback()
	{
		bindFusionServiceWithoutCallback();
	}

	/**
	 * Deinitialize the instance of Fusion
	 */
	public void deinit()
	{
		// Unbinds the listener connection, so it pairs with init, and a silent binding made before
		// init with it; an instance bound only by a constructor, getInstance or
		// initWithoutCallback must use deinitWithoutCallback instead.
		unbindFusionService();
	}
	public synchronized void deinitWithoutCallback()
	{
		unbindFusionServiceWithoutCallBack();
	}

	/**
	 * This method gets all the component versions
	 * @return A HashMap containing the component name and version pair
	 */
	public HashMap<String, String> getAllComponentVersions() throws RemoteException
	{
		// Unlike most methods here nothing is caught: a RemoteException, or a NullPointerException
		// while service is still null, reaches the caller. The returned map is cast to HashMap.
		return (HashMap<String, String>)service.getAllComponentVersions();
	}

	/**
	 * This method gets software component version information.
	 * @param component component name.
	 * @return component version information suitable for display to end user.
	 * @return null if fails
	 */
	public String getComponentVersion(String component) throws RemoteException 
	{
		String ret = null;
		// Catching Exception also covers the NullPointerException thrown while service is null, so
		// before connection this returns null instead of throwing.
		try {
			ret = service.getComponentVersion(component);
		} catch (Exception e) {
			e.printStackTrace();
		    ret = null;
		}
		return ret;
	}

	
	/**
	 * Gets the current status of the 802.11d country information elements.
	 * @return true if 802.11d feature is enabled.
	 */
	public boolean is80211dEnabled() throws RemoteException
	{
		boolean ret;
		try {
			// A failed call or an unconnected service reads as disabled, so false cannot tell a
			// disabled feature from an unknown state.
			ret = service.is80211dEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;
	}
	
	/**
	 * Gets the current status of the Pre-authentication feature.
	 * @return
	 * true if 802.11i pre-authentication is enabled.
	 */
	public boolean isPreauthEnabled() throws RemoteException
	{
		boolean ret;
		try {
			ret = service.isPreauthEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;
	}
	
	/**
	 * Gets the current status of the Auto In Time feature.
	 * @return true if automatic time set  is enabled
	 */
	public boolean isAutotimeEnabled() throws RemoteException 
	{
		boolean ret;
		try {
			ret = service.isAutotimeEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;

	}
	
	/**
	 * This method gets the current state of the 802.11d strict mode feature.
	 * @return true if 802.11d strict mode feature is enabled
	 */
	public boolean is80211dStrictModeEnabled() throws RemoteException {
		boolean ret;
		try {
			ret = service.is80211dStrictModeEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;

	}

	/**
	 * Enables or disables the 802.11d country information elements
	 * @return true if the feature is enabled successfully
	 * false if the feature is not enabled successfully
	 */
	public boolean set80211dEnabled(boolean enabled) throws RemoteException
	{
		boolean ret = false;
		try {
			// A false result may mean the service refused the change or that the call failed; the
			// two cases are not told apart.
			ret = service.set80211dEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;
	}

	/**
	 * This method sets the current state of the 802.11d strict mode feature.
	 * @return true if the feature is enabled successfully
	 * false if the feature is not enabled successfully
	 */
	public boolean set80211dStrictModeEnabled(boolean enabled)
			throws RemoteException {
		boolean ret = false;
		try {
			ret = service.set80211dStrictModeEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;

	}
	/**
	 * This method enables/disables the Pre-authentication feature.
	 * @return true if 802.11i pre-authentication is enabled successfully
	 * false if 802.11i pre-authentication is not enabled successfully
	 */
	public boolean setPreauthEnabled(boolean enabled) throws RemoteException
	{
		boolean ret = false;
		try {
			ret = service.setPreauthEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;

	}

	/**
	 * This method enables/disables the Auto In Time feature.
	 * @return true if automatic time set is enabled successfully,
	 * false if automatic time set is not enabled successfully
	 */
	public boolean setAutotimeEnabled(boolean enabled) throws RemoteException
	{
		boolean ret = false;
		try {
			ret = service.setAutotimeEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		    ret = false;
		}
		return ret;
	}
	/**
	  * This API function enables or disables high verbosity logs for Fusion.
	  * @param enabled Determines whether advanced logging is enabled
	  * @return true if success else fail
	  */
	 public boolean setFusionAdvancedLogging(boolean enabled) throws RemoteException
	 {
		 boolean ret = false;
		 try
		 {
			 // Only RemoteException is caught here, so a call made before the service connects
			 // throws NullPointerException to the caller.
			 ret = service.setFusionLogging(enabled);
		 }
		 catch (RemoteException e)
		 {
			 e.printStackTrace();
		 }
		 return ret;
	 }
	 /**
	  * This API function returns if Fusion verbose logging is enabled or disabled
	  * @return true if enabled, false if disabled
	  */
	 public boolean getFusionAdvancedLogging() throws RemoteException
	 {
		 boolean ret = false;
		 try
		 {
			 ret = service.getFusionAdvancedLogging();
		 }
		 catch (RemoteException e)
		 {
			 e.printStackTrace();
		 }
		 return ret;
	 }
	 /**
	  * API to set the userType
	  * @param userType the user type to set
	  * @return true if success else false
	  */
	 public boolean setUserType(int userType)
	 {
		 boolean ret = false;
		 try
		 {
			 ret = service.setUserType(userType);
		 }
		 catch (RemoteException e)
		 {
			 e.printStackTrace();
		 }
		 return ret;
	 }

	/**
	 * This function returns user type
	 * @return user type value, -1 if fails
	 */
	public int getUserType() {
		// -1 stays as the failure marker when the remote call throws.
		int ret = -1;
		try {
			ret = service.getUserType();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}
	public boolean deleteLogFile()
	{
		 boolean ret = false;
		 try
		 {
			 ret = service.deleteLogFile();
		 }
		 catch (RemoteException e)
		 {
			 e.printStackTrace();
		 }
		 return ret;
	}
	/**
	 * This method sets the current country. The country "ZZ" enables 802.11d instead.
	 * @param country
	 * @return true if the feature is enabled successfully
	 * false if the feature is not enabled successfully
	 */
	public boolean setCountry(String country) throws RemoteException {
		boolean ret = false;
		try {
			// Example: "ZZ" calls set80211dEnabled(true) and never setCountry, while "US" is
			// passed to setCountry unchanged. A null country throws NullPointerException here,
			// which the catch turns into false.
			if(country.equals("ZZ"))
			{
				Log.i("Pollux","FusionManager::KEY_FUSION_COUNTRY_SELECTION::ZZ") ;
				ret = service.set80211dEnabled(true);
				
			}else
			{
				 Log.i("Pollux","FusionManager::KEY_FUSION_COUNTRY_SELECTION::2") ;
				 ret = service.setCountry(country);
				 
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * This method returns the current country code, taken from the driver
	 * when 802.11d is enabled
	 * @return the current country code, null if fails.
	 */
	public String getCountry() throws RemoteException {
		String ret = null;
		try {
			// Reports the driver's country while 802.11d is on and the configured country
			// otherwise, matching setCountry where "ZZ" switches to 802.11d. Two remote calls are
			// made, and a failure in either gives null.
			if(service.is80211dEnabled())
			{
				ret = service.getDriverCountry();
			}
			else
			{
				ret = service.getCountry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		    ret = null;
		}
		return ret;

	}

	public Country[] getCountryList()
	{
		Country[] ret = null;
		try
		{
			// When the remote call fails the result is null, and only the log records why.
			ret = service.get_country_list();
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Failed to get country list", e);
		}
		return ret;
	}
	
	/**
	 * This method returns the current driver country code
	 * @return the current driver country code, null if fails.
	 */
	public String getDriverCountry() throws RemoteException
	{
		String ret = null;
		try
		{
			ret = service.getDriverCountry();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	
	public List<String> getAllCountries() throws RemoteException
	{
		List<String> ret = null;
		try
		{
			// Any failure, including an unconnected service, gives null instead of an empty list.
			ret = service.getAllCountries();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	public boolean setWifiBandChannels(WifiSpectrumBand band, int channels)
	{
		boolean ret = false;
		try
		{
			// The channels value is forwarded unchanged. A null band matches neither branch, so
			// ret stays false and the service is not called.
			if (band == WifiSpectrumBand._2_4_GHZ)
			{
				ret = service.setChannelList("G", channels);
			}
			else if (band == WifiSpectrumBand._5_GHZ)
			{
				ret = service.setChannelList("A", channels);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public int[] getBandChannels(WifiSpectrumBand band, String sCountryCode)
	{
		int[] lstChannels;
		lstChannels = null;

		// Unlike its neighbours this method checks service for null, so before connection it
		// returns null instead of throwing.
		if (service != null)
		{
			boolean bIs2_4GHz;
			// Any band other than _2_4_GHZ, including null, is sent as false.
			bIs2_4GHz = (WifiSpectrumBand._2_4_GHZ == band);

			try
			{
				lstChannels = service.getChannelListAPI(bIs2_4GHz, sCountryCode);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed to get channel list", e);
			}
		}
		return lstChannels;
	}
	
	public int getWifiBandChannels(WifiSpectrumBand band, WifiChannelType type)
	{
		// 0 is returned for a null band or a failed call, and callers cannot tell that from a real
		// result of 0.
		int channels = 0;
		try
		{
			if (band == WifiSpectrumBand._2_4_GHZ)
			{
				// Example: band _2_4_GHZ with type Enabled sends ("G", 1) to the service.
				channels = service.getChannelList("G", type.ordinal());
			}
			else if (band == WifiSpectrumBand._5_GHZ)
			{
				channels = service.getChannelList("A", type.ordinal());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return channels;
	}

	/**
	 * Builds an N-by-2 table from getCountryList, with getCountry() in column 0 and
	 * getCountryCode() in column 1; three countries give a 3x2 array.
	 */
	private String[][] sendCountries()
	{
		Country[] wifiCountries;
		String[][] sendCountries;

		int nCountries = 0;

		wifiCountries = getCountryList();

		// Counts elements one at a time, so nCountries ends equal to wifiCountries.length.
		for (Country country : wifiCountries)
		{
			nCountries++;
		}

		sendCountries = new String[nCountries][2];

		for (int i = 0; i < nCountries; i++)
		{
			sendCountries[i][0] = wifiCountries[i].getCountry();
			sendCountries[i][1] = wifiCountries[i].getCountryCode();
		}

		return sendCountries;
	}

	public void setFrequencyBand(int band)
	{
		try
		{
			// Failures, including an unconnected service, are printed and swallowed; the caller
			// gets no result to check.
			service.setFrequencyBand(band);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getSupportedBandForCountry(String sCountryCode)
	{
		int nRet;

		nRet = 0;
		try
		{
			// 0 serves as both the starting value and the failure result.
			nRet = service.getSupportedBandForCountry(sCountryCode);
		}
		catch (RemoteException e)
		{
			nRet = 0;
			e.printStackTrace();
		}

		return nRet;
	}

	public boolean setProfileRoamingEnabled(boolean enabled) {
		boolean ret = false;
		try {
			// The feature toggles from here down share one shape: forward to the service, print
			// and swallow RemoteException, and return false on failure. A NullPointerException
			// before connection is not caught.
			ret = service.setProfileRoamingEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isProfileRoamingEnabled() {
		boolean ret = false;
		try {
			ret = service.isProfileRoamingEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setHFSREnabled(boolean enabled) {
		boolean ret = false;

		try {
			ret = service.setHFSREnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isHFSREnabled() {
		boolean ret = false;

		try {
			ret = service.isHFSREnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setCCKMEnabled(boolean enabled) {
		boolean ret = false;

		try {
			ret = service.setCCKMEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isCCKMEnabled() {
		boolean ret = false;

		try {
			ret = service.isCCKMEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean setFTEnabled(boolean enabled) {
		boolean ret = false;

		try {
			ret = service.setFTEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isFTEnabled() {
		boolean ret = false;

		try {
			ret = service.isFTEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setFTRICEnabled(boolean enabled) {
		boolean ret = false;

		try {
			ret = service.setFTRICEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isFTRICEnabled() {
		boolean ret = false;

		try {
			ret = service.isFTRICEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setOKCEnabled(boolean enabled) {
		boolean ret = false;

		try {
			ret = service.setOKCEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isOKCEnabled() {
		boolean ret = false;

		try {
			ret = service.isOKCEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setPMKIDEnabled(boolean enabled) {
		boolean ret = false;

		try {
			ret = service.setPMKIDEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isPMKIDEnabled() {
		boolean ret = false;

		try {
			ret = service.isPMKIDEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setPowerSaveMode(int psm) {
		boolean ret = false;

		try {
			ret = service.setPowerSaveMode(psm);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int getPowerSaveMode() {
		// 0 is both the default and the failure result, so callers cannot tell a failed call from
		// a reported 0.
		int ret = 0;

		try {
			ret = service.getPowerSaveMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setFIPSEnabled(boolean enabled) {
		boolean ret = false;

		try {
			ret = service.setFIPSEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isFIPSEnabled() {
		boolean ret = false;

		try {
			ret = service.isFIPSEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setAPChannel(int channel) {
		boolean ret = false;

		try {
			ret = service.setAPChannel(channel);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int getAPChannel() {
		int ret = 0;

		try {
			ret = service.getAPChannel();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setAPTXPower(int power) {
		boolean ret = false;

		try {
			ret = service.setAPTXPower(power);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int getAPTXPower() {
		int ret = 0;

		try {
			ret = service.getAPTXPower();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getProfilePassword(String name) {
		String ret = null;

		try {
			// Returns whatever string the service gives back, or null when the remote call fails.
			ret = service.getProfilePassword(name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getPreSharedKey(String name) {
		String ret = null;

		try {
			ret = service.getPreSharedKey(name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String [] getWepKeys(String name) {
		String [] ret = null;

		try {
			// The array is whatever the service returns, or null on a RemoteException.
			ret = service.getWepKeys(name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Connects to the service; the init listener is notified once connected.
	 */
	private void bindFusionService()
	{
		// bound turns true only in onServiceConnected, so a second call made before the connection
		// arrives binds again.
		if (bound == false)
		{
			Intent i = new Intent();
			i.setClassName("com.zalvidor.fusionservice", "com.zalvidor.fusionservice.FusionService");
			// The boolean result of bindService is ignored, so a missing service shows only as
			// service staying null and the listener never being called. BIND_AUTO_CREATE starts
			// the service if it is not running.
			context.bindService(i, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Disconnects from the service.
	 */
	private void unbindFusionService() {
		if (bound == true) {
			// onServiceDisconnected is not called for a deliberate unbind, so bound is reset here
			// before releasing the connection.
			bound = false;
			context.unbindService(connection);
			if (boundWithoutCallback) {
				boundWithoutCallback = false;
				context.unbindService(conn);
			}
		}
	}
	/**
	 * Connects to the service without notifying a listener.
	 */
	private synchronized void bindFusionServiceWithoutCallback() {
		if (bound == false) {
			Intent i = new Intent();
			i.setClassName("com.zalvidor.fusionservice", "com.zalvidor.fusionservice.FusionService");
			// Binds through conn, which never calls a listener, so it works even when init has
			// never set one.
			context.bindService(i, conn, Context.BIND_AUTO_CREATE);
			boundWithoutCallback = true;
		}
	}
	/**
	 * Disconnects from the service.
	 */
	private synchronized void unbindFusionServiceWithoutCallBack() {
		if (bound == true) {
			bound = false;
			boundWithoutCallback = false;
			// Releases conn, the same object that bindFusionServiceWithoutCallback bound;
			// releasing the other connection object instead would not undo this binding.
			context.unbindService(conn);
		}
	}

	public boolean setPowerSaveType(int type) {
		boolean ret = false;
		try {
			// The type is forwarded unchecked; which values are valid is up to the service.
			ret = service.setPowerSaveType(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int getPowerSaveType() {
		int ret = 0;
		try {
			ret = service.getPowerSaveType();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean set80211kEnabled(boolean enabled) {
		boolean ret = false;
		try {
			ret = service.set80211kEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean is80211kEnabled() {
		boolean ret = false;
		try {
			ret = service.is80211kEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean setBandPreference(int type) {
		boolean ret = false;
		try {
			// The preference value is forwarded unchecked, and 0 from getBandPreference is also
			// its failure result.
			ret = service.setBandPreference(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int getBandPreference() {
		int ret = 0;
		try {
			ret = service.getBandPreference();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	// Tracks the service connection and notifies the init listener
	private ServiceConnection connection = new ServiceConnection() {
		// Runs on the main thread once the bind succeeds and turns the IBinder into the proxy that
		// the forwarding methods use.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The parameter shadows the field, so the outer instance is named explicitly.
			FusionManager.this.service = IFusionService.Stub
					.asInterface(service);
			Log.i(TAG, "Service connected "
					+ className.getClassName());
			bound = true;
			// Called unconditionally, so init must have set a listener before this connection was
			// bound.
			mOnInitListener.onInitDone();

		}

		// Runs when the service's process stops or crashes, not on unbind; calls made afterwards
		// hit a null service until the system reconnects and onServiceConnected runs again.
		public void onServiceDisconnected(ComponentName className) {
			FusionManager.this.service = null;
			Log.i(TAG, "Service disconnected "
					+ className.getClassName());
			bound = false;
		}
	};

	// Tracks the service connection without a listener
	private ServiceConnection conn = new ServiceConnection() {
		// Same as connection but with no listener; this is the connection used by the
		// constructors, getInstance and initWithoutCallback.
		public void onServiceConnected(ComponentName className, IBinder service) {
			FusionManager.this.service = IFusionService.Stub
					.asInterface(service);
			Log.i(TAG, "Service connected "
					+ className.getClassName());
			bound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the shared field here also affects an instance that bound through the other
			// connection, since both write the same service and bound.
			FusionManager.this.service = null;
			Log.i(TAG, "Service disconnected "
					+ className.getClassName());
			bound = false;
		}
	};

}

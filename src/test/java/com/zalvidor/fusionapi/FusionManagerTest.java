/*
 * Exercises FusionManager against the stub FusionService that FusionHost binds, so each expected
 * value follows from that service's country, channel and component tables. Each test gets a new
 * manager after the main looper is idled, which lets the service connection arrive before any
 * call. wire builds a new service for every test, so in-memory values start over each time. User
 * type, band, logging state and profile secrets go through the runtime DB that FusionWifiManager
 * also reads, which lets tests cross-check one against the other.
 */
package com.zalvidor.fusionapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalvidor.fusionapi.FusionManager.WifiChannelType;
import com.zalvidor.fusionapi.FusionManager.WifiSpectrumBand;
import com.zalvidor.fusionservice.FusionWifiManager;
import com.zalvidor.fusionsettings.FusionHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FusionManagerTest
{
	private Application application;
	private FusionManager manager;

	@Before
	public void bind()
	{
		FusionHost.wire();
		application = RuntimeEnvironment.getApplication();
		manager = new FusionManager(application);
		// The tests use manager without calling init, so its connection has to come through while
		// the looper idles here.
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindsAndUnbindsThroughEitherConnection() throws Exception
	{
		// With 0 as the second argument nothing is connected until init runs, so the version
		// lookup still gives null.
		FusionManager unbound = new FusionManager(application, 0);
		assertNull(unbound.getComponentVersion("Fusion"));
		boolean[] done = new boolean[1];
		// The one-element array lets the lambda record that the callback ran; it runs only once
		// the looper is idled.
		unbound.init(() -> done[0] = true);
		idle();
		assertTrue(done[0]);
		assertEquals("X_2.10.0.0.012", unbound.getComponentVersion("Fusion"));
		unbound.deinit();
		// deinit unbinds exactly one connection, the one that init made.
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());

		// A manager built with 1, on which init was never called, unbinds nothing, so the count
		// stays at one.
		new FusionManager(application, 1).deinitWithoutCallback();
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
		manager.initWithoutCallback();
		manager.deinitWithoutCallback();
		// manager, connected in setup, adds the second unbind.
		assertEquals(2, shadowOf(application).getUnboundServiceConnections().size());
		// Repeated getInstance calls for one context give the same object.
		assertSame(FusionManager.getInstance(application), FusionManager.getInstance(application));
	}

	@Test
	public void beforeTheServiceConnectsCallsGiveDefaultsOrThrow() throws Exception
	{
		FusionManager unbound = new FusionManager(application, 0);
		assertNull(unbound.getComponentVersion("Fusion"));
		assertFalse(unbound.is80211dEnabled());
		assertFalse(unbound.setCountry("US"));
		assertNull(unbound.getCountry());
		assertNull(unbound.getBandChannels(WifiSpectrumBand._2_4_GHZ, "US"));
		assertEquals(0, unbound.getWifiBandChannels(WifiSpectrumBand._2_4_GHZ, WifiChannelType.ALL));
		// Before a connection exists, lookups give null, false or 0, but these three calls throw
		// NullPointerException, so callers must wait for the connection first.
		assertThrows(NullPointerException.class, unbound::getAllComponentVersions);
		assertThrows(NullPointerException.class, unbound::getUserType);
		assertThrows(NullPointerException.class, () -> unbound.setFusionAdvancedLogging(true));
	}

	@Test
	public void versions() throws Exception
	{
		// Values come straight from the service's component table; a name missing from it, such as
		// Bluetooth, gives null.
		assertEquals("X_2.10.0.0.012", manager.getAllComponentVersions().get("Fusion"));
		assertEquals("4.2.0.11", manager.getComponentVersion("WLAN Driver"));
		assertNull(manager.getComponentVersion("Bluetooth"));
	}

	@Test
	public void regulatory() throws Exception
	{
		// DE is in the service's country table, so the driver country follows it. XX is not, so it
		// is refused.
		assertTrue(manager.setCountry("DE"));
		assertEquals("DE", manager.getCountry());
		assertEquals("DE", manager.getDriverCountry());
		assertFalse(manager.setCountry("XX"));

		// ZZ must switch 802.11d on rather than overwrite the stored country. The service's own
		// setCountry clears that flag, and once the flag is turned off the country reads DE again.
		assertTrue(manager.setCountry("ZZ"));
		assertTrue(manager.is80211dEnabled());
		assertEquals("ZZ", manager.getCountry());
		assertTrue(manager.set80211dEnabled(false));
		assertEquals("DE", manager.getCountry());

		assertTrue(manager.set80211dStrictModeEnabled(true));
		assertTrue(manager.is80211dStrictModeEnabled());
		assertEquals("ZZ", manager.getCountryList()[0].getCountryCode());
		assertEquals("World Wide", manager.getCountryList()[0].getCountry());
		assertEquals(manager.getCountryList().length, manager.getAllCountries().size());
		// ZZ's table has no 5 GHz channels, so it maps to 2 (2.4 GHz only). US has both bands and
		// gives 0.
		assertEquals(2, manager.getSupportedBandForCountry("ZZ"));
		assertEquals(0, manager.getSupportedBandForCountry("US"));
	}

	@Test
	public void preauthenticationAndAutoTime() throws Exception
	{
		assertTrue(manager.setPreauthEnabled(true));
		assertTrue(manager.isPreauthEnabled());
		// Autotime starts off because the service treats an unset value as 0.
		assertFalse(manager.isAutotimeEnabled());
		assertTrue(manager.setAutotimeEnabled(true));
		assertTrue(manager.isAutotimeEnabled());
	}

	@Test
	public void loggingAndItsLogFile() throws Exception
	{
		assertFalse(manager.getFusionAdvancedLogging());
		assertTrue(manager.setFusionAdvancedLogging(true));
		assertTrue(manager.getFusionAdvancedLogging());

		File dir = Files.createTempDirectory("fusionlogs").toFile();
		assertTrue(new FusionWifiManager(application).fusionBooleanCommand("FUSION_START_LOGGING " + dir + " append"));
		// deleteLogFile deletes the path stored under LogFile in the runtime DB, so the start
		// command must have recorded fusion.log there for this call to succeed. The second call
		// fails because the file is already gone.
		assertTrue(manager.deleteLogFile());
		assertFalse(new File(dir, "fusion.log").exists());
		assertFalse(manager.deleteLogFile());
	}

	@Test
	public void userType()
	{
		// A new runtime DB gives UserType "0". setUserType stores the string form, which
		// FusionWifiManager reads back.
		assertEquals(0, manager.getUserType());
		assertTrue(manager.setUserType(1));
		assertEquals(1, manager.getUserType());
		assertEquals("1", new FusionWifiManager(application).fusionPersistenceGet("UserType"));
	}

	@Test
	public void channelsAndBand()
	{
		// The US allows 2.4 GHz channels 1-11, which are bits 0-10 of the channel table, giving
		// 0x7FF.
		assertEquals(0x7FF, manager.getWifiBandChannels(WifiSpectrumBand._2_4_GHZ, WifiChannelType.ALL));
		// 0x3005 sets bits 0, 2, 12 and 13. Only bits 0 and 2 (channels 1 and 3) are allowed, so
		// 0x5 is kept and the call succeeds.
		assertTrue(manager.setWifiBandChannels(WifiSpectrumBand._2_4_GHZ, 0x3005));
		assertEquals(0x5, manager.getWifiBandChannels(WifiSpectrumBand._2_4_GHZ, WifiChannelType.Enabled));
		// An empty mask keeps nothing and is refused. No 5 GHz mask is stored, so the enabled
		// query falls back to all 24 allowed bits.
		assertFalse(manager.setWifiBandChannels(WifiSpectrumBand._5_GHZ, 0));
		assertEquals(0xFFFFFF, manager.getWifiBandChannels(WifiSpectrumBand._5_GHZ, WifiChannelType.Enabled));
		assertFalse(manager.setWifiBandChannels(null, 1));

		// getBandChannels lists channel numbers, not a mask. Japan's 5 GHz list has eight channels
		// and its 2.4 GHz list all 14.
		assertArrayEquals(new int[] {36, 40, 44, 48, 52, 56, 60, 64}, manager.getBandChannels(WifiSpectrumBand._5_GHZ, "JP"));
		assertEquals(14, manager.getBandChannels(WifiSpectrumBand._2_4_GHZ, "JP").length);

		manager.setFrequencyBand(1);
		// The band is written to the runtime DB, where FusionWifiManager reads it.
		assertEquals(1, new FusionWifiManager(application).getFrequencyBand());
	}

	@Test
	public void roamingFeatures()
	{
		// With &&, the getter is checked only if the setter returned true, so a failure of either
		// one fails the assertion.
		assertTrue(manager.setProfileRoamingEnabled(true) && manager.isProfileRoamingEnabled());
		assertTrue(manager.setHFSREnabled(true) && manager.isHFSREnabled());
		assertTrue(manager.setCCKMEnabled(true) && manager.isCCKMEnabled());
		assertTrue(manager.setFTEnabled(true) && manager.isFTEnabled());
		assertTrue(manager.setFTRICEnabled(true) && manager.isFTRICEnabled());
		assertTrue(manager.setOKCEnabled(true) && manager.isOKCEnabled());
		assertTrue(manager.setPMKIDEnabled(true) && manager.isPMKIDEnabled());
		assertTrue(manager.set80211kEnabled(true) && manager.is80211kEnabled());
		// FT is turned back off to show that its getter follows the latest write.
		assertTrue(manager.setFTEnabled(false));
		assertFalse(manager.isFTEnabled());
	}

	@Test
	public void powerSave()
	{
		assertTrue(manager.setPowerSaveMode(2));
		assertEquals(2, manager.getPowerSaveMode());
		assertTrue(manager.setPowerSaveType(1));
		assertEquals(1, manager.getPowerSaveType());
	}

	@Test
	public void fips()
	{
		assertTrue(manager.setFIPSEnabled(true));
		assertTrue(manager.isFIPSEnabled());
	}

	@Test
	public void accessPointChannelIsSetNotFips()
	{
		assertTrue(manager.setAPChannel(6));
		assertEquals(6, manager.getAPChannel());
		// FIPS reads false here even though fips() sets it, because each test binds a newly built
		// service whose values start at 0. Setting the AP channel doesn't touch FIPS.
		assertFalse(manager.isFIPSEnabled());
		assertTrue(manager.setAPTXPower(15));
		assertEquals(15, manager.getAPTXPower());
	}

	@Test
	public void profileSecrets()
	{
		FusionWifiManager db = new FusionWifiManager(application);
		// Secrets are seeded under Profile.<name>.<field> keys in the runtime DB, the keys the
		// service reads.
		db.fusionPersistenceSet("Profile.Office.Password", "secret");
		db.fusionPersistenceSet("Profile.Office.PreSharedKey", "psk-1234");
		for (int i = 1; i <= 4; i++)
			db.fusionPersistenceSet("Profile.Office.WepKey" + i, "key" + i);
		assertEquals("secret", manager.getProfilePassword("Office"));
		assertEquals("psk-1234", manager.getPreSharedKey("Office"));
		assertArrayEquals(new String[] {"key1", "key2", "key3", "key4"}, manager.getWepKeys("Office"));
		// Home has no entries. Its password is null, and because its first WEP key is null the
		// whole key array is null too.
		assertNull(manager.getProfilePassword("Home"));
		assertNull(manager.getWepKeys("Home"));
	}

	@Test
	public void bandPreference()
	{
		assertTrue(manager.setBandPreference(2));
		assertEquals(2, manager.getBandPreference());
	}
}

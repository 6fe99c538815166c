/*
 * Stand-in for the vendor's WifiManager, whose Fusion additions no SDK has. It hands the plain Wi-Fi
 * calls on to the system WifiManager and keeps the Fusion runtime DB that it shares with the
 * FusionService stand-in; its commands write the Fusion log file.
 */
package com.zalvidor.fusionservice;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FusionWifiManager
{
	private final Context context;
	private final WifiManager wifiManager;

	public FusionWifiManager(Context context)
	{
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiEnabled()
	{
		return wifiManager.isWifiEnabled();
	}

	public WifiInfo getConnectionInfo()
	{
		return wifiManager.getConnectionInfo();
	}

	public boolean isDualBandSupported()
	{
		return wifiManager.is5GHzBandSupported();
	}

	public int getFrequencyBand()
	{
		return Integer.parseInt(FusionService.persistenceGet(context, "FrequencyBand"));
	}

	/** 0: the runtime DB exists. */
	public int fusionRuntimeDBExists()
	{
		return 0;
	}

	public String fusionPersistenceGet(String key)
	{
		return FusionService.persistenceGet(context, key);
	}

	public boolean fusionPersistenceSet(String key, String value)
	{
		FusionService.persistenceSet(context, key, value);
		return true;
	}

	/**
	 * Carries out "FUSION_START_LOGGING <dir> append|delete", "FUSION_STOP_LOGGING" and
	 * "EXTENDED_FCC 1"; any other command answers false.
	 */
	public boolean fusionBooleanCommand(String command)
	{
		String[] words = command.split(" ");
		if (words[0].equals("FUSION_START_LOGGING") && words.length == 3)
		{
			File dir = new File(words[1]);
			File logFile = new File(dir, "fusion.log");
			if (!dir.isDirectory() && !dir.mkdirs())
				return false;
			if (words[2].equals("delete"))
				logFile.delete();
			FusionService.persistenceSet(context, "LogFile", logFile.getPath());
			return appendLog(logFile.getPath(), "logging started");
		}
		if (words[0].equals("FUSION_STOP_LOGGING"))
		{
			String logFile = FusionService.persistenceGet(context, "LogFile");
			return logFile != null && appendLog(logFile, "logging stopped");
		}
		if (command.equals("EXTENDED_FCC 1"))
		{
			FusionService.persistenceSet(context, "ExtendedFCC", "1");
			return true;
		}
		return false;
	}

	private static boolean appendLog(String logFile, String line)
	{
		try (FileWriter writer = new FileWriter(logFile, true))
		{
			writer.write(line + "\n");
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}

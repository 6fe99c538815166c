package com.zalvidor.fusionsettings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads entries of the WLAN configuration INI files.
 */
public class WLANConfigINIRW
{
	/**
	 * Gives the entry of the INI file for the key, as "key=value", or an empty string when the
	 * file can't be read or has no such key.
	 */
	public String getINIValue(String file, String key)
	{
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				int equals = line.indexOf('=');
				if (equals > 0 && line.substring(0, equals).trim().equals(key))
					return line;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}
}

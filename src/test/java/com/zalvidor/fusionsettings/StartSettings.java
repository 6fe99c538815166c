/*
 * Opens the settings screen on the FusionHost setup and prints each preference as key | title |
 * summary | enabled or disabled. Nested groups are walked depth first, with four more spaces of
 * indent per level. It asserts nothing.
 */
package com.zalvidor.fusionsettings;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the settings app on its host (README: the start command) and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartSettings
{
	@Test
	public void start()
	{
		FusionHost.wire();
		print(FusionHost.fragment(FusionHost.start()).getPreferenceScreen(), "");
	}

	private static void print(PreferenceGroup group, String indent)
	{
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getKey() + " | " + preference.getTitle() + " | "
					+ preference.getSummary() + " | " + (preference.isEnabled() ? "enabled" : "disabled"));
			// Each group is printed before its children, so the output reads as the screen's tree.
			if (preference instanceof PreferenceGroup)
				print((PreferenceGroup) preference, indent + "    ");
		}
	}
}

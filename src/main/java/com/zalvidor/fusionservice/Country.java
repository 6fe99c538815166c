/*
 * Holds a country's name and code and carries them across Parcel boundaries, writing and reading
 * the two strings in one fixed order. Both fields are final and set only by the constructor.
 */
package com.zalvidor.fusionservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country of the Fusion service's regulatory table: its name and its two-letter code.
 */
public class Country implements Parcelable
{
	private final String country;
	private final String countryCode;

	public Country(String country, String countryCode)
	{
		this.country = country;
		this.countryCode = countryCode;
	}

	public String getCountry()
	{
		return country;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(country);
		dest.writeString(countryCode);
	}

	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>()
	{
		public Country createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the first string read becomes the name
			// and the second the code, matching writeToParcel. Reordering either side would swap
			// name and code.
			return new Country(in.readString(), in.readString());
		}

		public Country[] newArray(int size)
		{
			return new Country[size];
		}
	};
}

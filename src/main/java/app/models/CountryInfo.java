package app.models;

import java.text.Collator;

/**
 * A country's dial code and display name. The natural order is by name, in the default locale's
 * collation.
 */
public class CountryInfo implements Comparable<CountryInfo> {
	private String dialCode;
	private String name;

	public CountryInfo(String dialCode, String name){
		this.dialCode = dialCode;
		this.name = name;
	}

	public String getDialCode(){
		return dialCode;
	}

	public String getName(){
		return name;
	}

	public int compareTo(CountryInfo other){
		return Collator.getInstance().compare(name, other.name);
	}
}

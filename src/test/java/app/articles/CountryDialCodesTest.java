/*
 * Checks CountryDialCodes' full list, its search by name or dial code and its lookup by country
 * code, with the default locale pinned because the search matches localized names; the finally
 * block restores the JVM-wide default so later tests see the locale they started with.
 */
package app.articles;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;

import app.models.CountryInfo;

public class CountryDialCodesTest {
	@Test
	public void findsDialCodes(){
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			ArrayList<CountryInfo> all = CountryDialCodes.getAllCountries();
			assertEquals("Afghanistan", all.get(0).getName());
			assertEquals("Zimbabwe", all.get(all.size() - 1).getName());
			ArrayList<CountryInfo> found = CountryDialCodes.searchCountries("germ");
			assertEquals(1, found.size());
			assertEquals("+49", found.get(0).getDialCode());
			assertEquals(4, CountryDialCodes.searchCountries("+44").size());
			assertEquals("+44", CountryDialCodes.getDialCode("gb"));
			Locale.setDefault(Locale.GERMANY);
			assertEquals("+49", CountryDialCodes.searchCountries("deutschland").get(0).getDialCode());
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void fallsBackToPlusOne(){
		// A null code and an unknown code both give +1.
		assertEquals("+1", CountryDialCodes.getDialCode(null));
		assertEquals("+1", CountryDialCodes.getDialCode("ZZ"));
	}
}

/*
 * Checks which locales UnitLocale treats as imperial and how SparkerSingleton formats a height
 * given in inches, restoring the default locale after the test.
 */
package co.syraria.Tung;

import co.syraria.Tung.Helpers.UnitLocale;
import co.syraria.Tung.Services.SparkerSingleton;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class UnitsTest extends AppHarness {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void milesAndFeetOnlyInTheUsLiberiaAndMyanmar() {
        for (String country : new String[] {"US", "LR", "MM"}) {
            Locale.setDefault(new Locale("en", country));
            assertEquals(country, UnitLocale.Imperial, UnitLocale.getDefault());
        }
        Locale.setDefault(Locale.US);
        assertEquals("5' 10\"", SparkerSingleton.getInstance().getHeight(70));
        assertEquals("6' 0\"", SparkerSingleton.getInstance().getHeight(72));

        // new Locale("my") has a language but no country; it gives metric while en-MM gives
        // imperial, so the choice follows the country.
        for (Locale metric : new Locale[] {Locale.UK, Locale.GERMANY, new Locale("my")}) {
            Locale.setDefault(metric);
            assertEquals(metric.toString(), UnitLocale.Metric, UnitLocale.getDefault());
        }
        // 70 inches times 2.54 is 177.8, shown rounded as 178 cm.
        assertEquals("178 cm", SparkerSingleton.getInstance().getHeight(70));
    }
}

package co.syraria.Tung.Helpers;

import java.util.Locale;

// The measuring system of the device's locale: miles and feet in the US, Liberia and Myanmar.
public enum UnitLocale {
    Imperial, Metric;

    public static UnitLocale getDefault() {
        String country = Locale.getDefault().getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return Imperial;
        }
        return Metric;
    }
}

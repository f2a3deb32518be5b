/*
 * Builds a new map on each call, keyed by every two-letter code from Locale.getISOCountries, e.g.
 * JP maps to Japan under an English default locale.
 */
package com.normetor.cloudserver.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountriesNames {

    // ISO country code to its name in the device language
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();
        for (String code : Locale.getISOCountries()) {
            countries.put(code, new Locale("", code).getDisplayCountry());
        }
        return countries;
    }
}

package com.pellavo.paythunderexpress.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Telephone prefixes of the countries the registration form offers (array
 * preregistro_telefono_custom), by ISO 3166 country code.
 */
public class CountryCodes {
    private static final Map<String, String> PREFIXES = new HashMap<String, String>();

    static {
        String[] pairs = {"ES", "+34", "PT", "+351", "FR", "+33", "IT", "+39", "DE", "+49", "GB", "+44",
                "IE", "+353", "BE", "+32", "NL", "+31", "CH", "+41", "AT", "+43", "AD", "+376", "MA", "+212",
                "US", "+1", "MX", "+52", "AR", "+54", "CL", "+56", "CO", "+57", "PE", "+51", "VE", "+58",
                "EC", "+593", "UY", "+598", "PY", "+595", "BO", "+591"};
        for (int i = 0; i < pairs.length; i += 2) {
            PREFIXES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The prefix, such as "+34" for "ES"; "" for a country the form doesn't offer. */
    public static String getCountryCode(String countryIso) {
        String code = countryIso == null ? null : PREFIXES.get(countryIso.toUpperCase());
        return code == null ? "" : code;
    }
}

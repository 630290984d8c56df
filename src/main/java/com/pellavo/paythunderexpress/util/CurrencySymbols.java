/*
 * Maps a currency code to its symbol: EUR, USD and GBP become €, $ and £, and any other code comes
 * back unchanged. A null code throws.
 */
package com.pellavo.paythunderexpress.util;

public class CurrencySymbols {

    public static String currencySymbol(String currency){
        String symbol = currency;
        switch (currency){
            case "EUR":
                symbol = "€";
                break;
            case "USD":
                symbol = "$";
                break;
            case "GBP":
                symbol = "£";
                break;
            default:
                break;
        }
        return symbol;
    }
}

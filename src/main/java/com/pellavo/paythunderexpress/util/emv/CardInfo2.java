package com.pellavo.paythunderexpress.util.emv;

/**
 * Data read from a bank card over NFC: the card number (digits only) and the expiry as two-digit
 * month ("07") and two-digit year ("27"), the same form the expiry pickers use.
 */
public class CardInfo2 {

    private final String pan;
    private final String month;
    private final String year;

    public CardInfo2(String pan, String month, String year) {
        this.pan = pan;
        this.month = month;
        this.year = year;
    }

    public String getPan() {
        return pan;
    }

    public String getMonth() {
        return month;
    }

    public String getYear() {
        return year;
    }
}

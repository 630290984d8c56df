/*
 * Groups per-session values: an int index, seed and signature strings, a second signature tied to
 * the mPIN, and four Boolean flags. One constructor takes all eight values, and the accessors only
 * read or replace them.
 */
package com.pellavo.paythunderexpress.model;

public class Session {
    /**
     * The fields are package-private, so classes in this package can change them without using the
     * setters.
     */
    int index;
    String seed;
    String signature;
    /**
     * The flags are boxed Booleans, so any of them can be null if the caller passes null. Testing
     * such a value in an if, or with !, unboxes it and throws NullPointerException.
     */
    Boolean mPINDefined;
    String signature_mPIN;
    Boolean mobileNumberOK;
    Boolean fingerPrintDefined;
    Boolean cardsAdded;

    public Session(int index, String seed, String signature, Boolean mPINDefined, String signature_mPIN, Boolean mobileNumberOK, Boolean fingerPrintDefined, Boolean cardsAdded) {
        this.index=index;
        this.seed=seed;
        this.signature=signature;
        this.mPINDefined=mPINDefined;
        this.signature_mPIN=signature_mPIN;
        this.mobileNumberOK=mobileNumberOK;
        this.fingerPrintDefined=fingerPrintDefined;
        this.cardsAdded=cardsAdded;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Getter names follow the field names, so this one is getmPINDefined with a lower-case m.
     */
    public Boolean getmPINDefined() {
        return mPINDefined;
    }

    public void setmPINDefined(Boolean mPINDefined) {
        this.mPINDefined = mPINDefined;
    }

    public String getSignature_mPIN() {
        return signature_mPIN;
    }

    public void setSignature_mPIN(String signature_mPIN) {
        this.signature_mPIN = signature_mPIN;
    }

    public Boolean getMobileNumberOK() {
        return mobileNumberOK;
    }

    public void setMobileNumberOK(Boolean mobileNumberOK) {
        this.mobileNumberOK = mobileNumberOK;
    }

    public Boolean getFingerPrintDefined() {
        return fingerPrintDefined;
    }

    public void setFingerPrintDefined(Boolean fingerPrintDefined) {
        this.fingerPrintDefined = fingerPrintDefined;
    }

    public Boolean getCardsAdded() {
        return cardsAdded;
    }

    public void setCardsAdded(Boolean cardsAdded) {
        this.cardsAdded = cardsAdded;
    }
}

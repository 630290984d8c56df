/*
 * Dialog callbacks keyed by dialog id: a chosen option string, or cancel.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface OptionChoiceListener{
    public void onOptionChosen(int dialogId, String option);
    public void respOnCancelListener(int dialogId);
}

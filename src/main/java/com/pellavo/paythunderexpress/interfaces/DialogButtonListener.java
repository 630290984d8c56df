/*
 * Dialog callbacks, keyed by dialog id, for accept, cancel button, or dismissal-style cancel.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface DialogButtonListener{
    public void respButtonAccept(int dialogId);
    public void respButtonCancel(int dialogId);
    public void respOnCancelListener(int dialogId);
}

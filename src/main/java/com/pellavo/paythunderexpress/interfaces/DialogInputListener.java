/*
 * Input-dialog callbacks keyed by dialog id: two result strings on success, or either cancel path.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface DialogInputListener{
    public void onInputResult(int dialogId, String input, String text);
    public void respButtonCancel(int dialogId);
    public void respOnCancelListener(int dialogId);
}

/*
 * Dialog callbacks, keyed by dialog id, for a result string or either cancel path.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface DialogActionListener{
    void onDialogResult(int dialogId, String result);
    void respOnCancelListener(int dialogId);
    void respButtonCancel(int dialogId);
}

/*
 * Carries only a code, sub-code and message, which it passes unchanged to ResponseData.
 */
package com.pellavo.paythunderexpress.model;

public class DeleteCardHttpModel extends ResponseData {

    public DeleteCardHttpModel(int code, int subCode, String message) {
        super(code, subCode, message);
    }
}

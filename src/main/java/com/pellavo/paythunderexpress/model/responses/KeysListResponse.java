/*
 * Adds to BaseResponse the llaves value as one raw string, null until set.
 */
package com.pellavo.paythunderexpress.model.responses;

/**
 * Lista de Keys
 * @see BaseResponse
 */
public class KeysListResponse extends BaseResponse {
    private String llaves = null;

    public String getLlaves() {
        return llaves;
    }

    public void setLlaves(String llaves) {
        this.llaves = llaves;
    }
}

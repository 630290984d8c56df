/*
 * Holds a list of OperationModel entries on top of BaseResponse; the constructor and setter store
 * the caller's list as-is, so a null argument makes getOps return null.
 */
package com.pellavo.paythunderexpress.model.responses;

import java.util.ArrayList;

public class OperationListResponse extends BaseResponse {
    private ArrayList<OperationModel> ops = null;

    public OperationListResponse(ArrayList<OperationModel> ops) {
        this.ops = ops;
    }

    public ArrayList<OperationModel> getOps() {
        return ops;
    }

    public void setOps(ArrayList<OperationModel> ops) {
        this.ops = ops;
    }

}

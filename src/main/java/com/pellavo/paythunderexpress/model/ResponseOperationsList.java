/*
 * Same shape as the other list responses: BaseModel gets the code, subcode, message and an empty
 * string, and the Operation list is kept by reference and may be null.
 */
package com.pellavo.paythunderexpress.model;

import java.util.ArrayList;

public class ResponseOperationsList extends BaseModel {

    private ArrayList<Operation> listaOperaciones=null;

    public ResponseOperationsList(int code, int subCode, String message, ArrayList<Operation> listaOperaciones) {
        super(code, subCode, message,"");
        this.listaOperaciones=listaOperaciones;
    }

    public ArrayList<Operation> getListaOperaciones() {
        return listaOperaciones;
    }

    public void setListaOperaciones(ArrayList<Operation> listaOperaciones) {
        this.listaOperaciones = listaOperaciones;
    }
}

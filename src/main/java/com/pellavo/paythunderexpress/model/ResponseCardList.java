/*
 * Wraps a list of CardModel objects together with the code, subcode and message sent to BaseModel,
 * passing an empty string as BaseModel's fourth argument. The list is stored as given and may be
 * null.
 */
package com.pellavo.paythunderexpress.model;

import com.pellavo.paythunderexpress.model.responses.CardModel;

import java.util.ArrayList;

public class ResponseCardList extends BaseModel {

    private ArrayList<CardModel> listaTarjetas=null;

    public ResponseCardList(int code, int subCode, String message, ArrayList<CardModel> listaTarjetas) {
        super(code, subCode, message,"");
        this.listaTarjetas=listaTarjetas;
    }

    public ArrayList<CardModel> getListaTarjetas() {
        return listaTarjetas;
    }

    public void setListaTarjetas(ArrayList<CardModel> listaTarjetas) {
        this.listaTarjetas = listaTarjetas;
    }
}

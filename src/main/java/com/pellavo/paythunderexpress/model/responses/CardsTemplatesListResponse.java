/*
 * Adds to BaseResponse a list of CardsTemplate objects, null until set. The getter returns the
 * stored list itself, so changes a caller makes to it affect this response.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.CardsTemplate;

import java.util.ArrayList;

/**
 * Lista de plantillas de tarjetas
 * @see BaseResponse
 */
public class CardsTemplatesListResponse extends BaseResponse {
    private ArrayList<CardsTemplate> plantillas = null;

    public ArrayList<CardsTemplate> getPlantillas() {
        return plantillas;
    }

    public void setPlantillas(ArrayList<CardsTemplate> plantillas) {
        this.plantillas = plantillas;
    }
}

package com.pellavo.paythunderexpress.search.listener;

import com.pellavo.paythunderexpress.model.SearchModel;

/*
Interfaz para Dialogo de Filtros de búsqueda
 */
public interface SearchFilterListener {

    /**
     * Receives the built filter. what matches the code passed to showFilterDialog.
     */
    public void onSearch(int what, SearchModel what_then);
    public void respButtonCancel(int what);
    public void respOnCancelListener(int what);
}

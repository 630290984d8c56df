/*
 * Carries type and subtype codes, a name, a logo, front and back images and data, an id_comercio,
 * a weight, a url_alta, and four flags for deletion and for adding by QR, text or MIFARE. Both
 * constructors leave every field with a value: the no-argument one relies on the field
 * initializers, and the other overwrites each field from its sixteen arguments. The numeric fields
 * are boxed Integers, so they can hold null, and unboxing a null one into an int throws
 * NullPointerException.
 */
package com.pellavo.paythunderexpress.model;

public class CardsTemplate {

    /**
     * These initializers are the values a template keeps after the no-argument constructor until
     * setters change them. id starts null; type, subtype and id_comercio start at -1; weight
     * starts at 0; name starts empty; the other strings start null.
     */
    private Integer id = null;
    private Integer type = -1;
    private Integer subtype = -1;
    private String name = "";
    private String logo = null;
    private String frontImg = null;
    private String frontData = null;
    private String backImg = null;
    private String backData = null;
    private Integer id_comercio = -1;
    private Integer weight = 0;
    private String url_alta = null;
    /**
     * All four flags start false, so every is-accessor returns false until its setter is called.
     */
    private boolean allowDelete = false;
    private boolean addByQR = false;
    private boolean addByText = false;
    private boolean addByMIFARE = false;



    public CardsTemplate() {


    }

    /**
     * Arguments map one to one onto the fields in declaration order. The final four parameters are
     * adjacent booleans, so swapping any of them still compiles.
     */
    public CardsTemplate(Integer id, Integer type, Integer subtype, String name, String logo, String frontImg, String frontData, String backImg, String backData, Integer id_comercio, Integer weight, String url_alta, boolean allowDelete, boolean addByQR, boolean addByText, boolean addByMIFARE) {
        this.id = id;
        this.type = type;
        this.subtype = subtype;
        this.name = name;
        this.logo = logo;
        this.frontImg = frontImg;
        this.frontData = frontData;
        this.backImg = backImg;
        this.backData = backData;
        this.id_comercio = id_comercio;
        this.weight = weight;
        this.url_alta = url_alta;
        this.allowDelete = allowDelete;
        this.addByQR = addByQR;
        this.addByText = addByText;
        this.addByMIFARE = addByMIFARE;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSubtype() {
        return subtype;
    }

    public void setSubtype(Integer subtype) {
        this.subtype = subtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getFrontImg() {
        return frontImg;
    }

    public void setFrontImg(String frontImg) {
        this.frontImg = frontImg;
    }

    public String getFrontData() {
        return frontData;
    }

    public void setFrontData(String frontData) {
        this.frontData = frontData;
    }

    public String getBackImg() {
        return backImg;
    }

    public void setBackImg(String backImg) {
        this.backImg = backImg;
    }

    public String getBackData() {
        return backData;
    }

    public void setBackData(String backData) {
        this.backData = backData;
    }

    public Integer getId_comercio() {
        return id_comercio;
    }

    public void setId_comercio(Integer id_comercio) {
        this.id_comercio = id_comercio;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getUrl_alta() {
        return url_alta;
    }

    public void setUrl_alta(String url_alta) {
        this.url_alta = url_alta;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public boolean isAddByQR() {
        return addByQR;
    }

    public void setAddByQR(boolean addByQR) {
        this.addByQR = addByQR;
    }

    public boolean isAddByText() {
        return addByText;
    }

    public void setAddByText(boolean addByText) {
        this.addByText = addByText;
    }

    public boolean isAddByMIFARE() {
        return addByMIFARE;
    }

    public void setAddByMIFARE(boolean addByMIFARE) {
        this.addByMIFARE = addByMIFARE;
    }

}

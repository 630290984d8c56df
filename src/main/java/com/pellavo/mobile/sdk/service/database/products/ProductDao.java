/*
 * Holds one product as both a Realm record and a Gson-mapped JSON object. Only @Expose fields take
 * part in JSON, matching how GsonRequest builds its Gson, and two fields use wire names that
 * differ from their Java names. RealmQueries finds products by commerce and productId and sorts
 * them by meetingTimeStamp, always using the Java field names rather than the JSON keys.
 */
package com.pellavo.mobile.sdk.service.database.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class ProductDao extends RealmObject {
    @Expose
    private String op_type;

    @Expose
    private String name;

    /**
     * Read from and written to JSON under the key "com", but queried in Realm as "commerce".
     */
    @Expose
    @SerializedName("com")
    private String commerce;

    /**
     * The JSON key is "product_id", while Realm queries such as findProductById use "productId".
     */
    @Expose
    @SerializedName("product_id")
    private String productId;

    @Expose
    private String url;

    @Expose
    private String description;

    @Expose
    private String price;

    @Expose
    private String currency;

    @Expose
    private String img;

    /**
     * Stays 86400 when the JSON omits the key or the no-argument constructor is used; the full
     * constructor overrides it.
     */
    @Expose
    private int timer = 86400;

    /**
     * Exposed, so it is also read from and written to JSON; findProductsByTimestamp sorts on it,
     * newest first.
     */
    @Expose
    private long meetingTimeStamp;

    /**
     * Stays -1 unless JSON, the full constructor or setVersion supplies a value.
     */
    @Expose
    private int version = -1;

    public ProductDao() {}

    /**
     * Sets all twelve fields directly, so timer and version take the passed values instead of
     * their defaults.
     */
    public ProductDao(String op_type, String name, String commerce, String productId,
                      String url, String description, String price, String currency,
                      String img, int timer, long meetingTimeStamp, int version) {
        this.op_type = op_type;
        this.name = name;
        this.commerce = commerce;
        this.productId = productId;
        this.url = url;
        this.description = description;
        this.price = price;
        this.currency = currency;
        this.img = img;
        this.timer = timer;
        this.meetingTimeStamp = meetingTimeStamp;
        this.version = version;
    }

    public String getOp_type() {
        return op_type;
    }

    public String getName() {
        return name;
    }

    public String getCommerce() {
        return commerce;
    }

    public String getProductId() {
        return productId;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getImg() {
        return img;
    }

    public int getTimer() {
        return timer;
    }

    public long getMeetingTimeStamp() {
        return meetingTimeStamp;
    }

    public void setMeetingTimeStamp(long meetingTimeStamp) {
        this.meetingTimeStamp = meetingTimeStamp;
    }

    public void setOp_type(String op_type) {
        this.op_type = op_type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCommerce(String commerce) {
        this.commerce = commerce;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

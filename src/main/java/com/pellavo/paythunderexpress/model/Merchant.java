package com.pellavo.paythunderexpress.model;

/**
 * A merchant entry of ResponseMerchantsList; no caller reads any of its data.
 */
public class Merchant {
}

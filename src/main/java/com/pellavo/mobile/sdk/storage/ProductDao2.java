/*
 * Storage contract: insert a BeaconRecord returning a long, and find one by numeric id.
 */
package com.pellavo.mobile.sdk.storage;

import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;

public abstract class ProductDao2 {

    public abstract long insert(BeaconRecord fp);
    public abstract BeaconRecord findProduct(long productId);
}

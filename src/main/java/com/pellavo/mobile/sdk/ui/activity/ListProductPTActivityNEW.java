/*
 * Lists stored products as BeaconRecord offers in a ListView. On every resume the list is rebuilt
 * from Realm in the order given by findProductsByTimestamp. Products that fail conversion are
 * collected and deleted in a single transaction after the loop, so the query results are not
 * changed while they are iterated. removeOffer deletes both the Realm record and the list row at
 * the same position, which depends on offers and the adapter staying in step.
 */
package com.pellavo.mobile.sdk.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.adapter.ProductListAdapter;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.util.RealmQueries;
import com.pellavo.mobile.sdk.storage.StorageFactory;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListProductPTActivityNEW extends AppCompatActivity {

    public final String tag = ListProductPTActivityNEW.class.getName();

    private Realm realm;
    private ProductListAdapter adapter = null;
    private List<BeaconRecord> offers = null;
    private StorageFactory helper = null;
    private Context context = null;
    private ListView listView = null;
    private RelativeLayout listLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.list_products_old);
        // offers is handed to the adapter below and is afterwards only changed in place, never
        // reassigned, before each notifyDataSetChanged.
        this.offers = new ArrayList<BeaconRecord>();
        this.helper = new StorageFactory(context);
        listLayout = (RelativeLayout)findViewById(R.id.content);
        listView = (ListView) findViewById(R.id.list_products);
        this.adapter = new ProductListAdapter(context, this.offers, this);
        listView.setAdapter(adapter);
        // Held for the activity's lifetime and closed in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps repeated resumes from duplicating rows.
        offers.clear();
        List<ProductDao> invalidProducts = new ArrayList<ProductDao>();

        for (Iterator<ProductDao> iterator = RealmQueries.findProductsByTimestamp(realm).iterator(); iterator.hasNext();){
            ProductDao productSel = iterator.next();
            try {
                // Long.valueOf throws NumberFormatException for a non-numeric product id; that, or
                // any other exception while building the record, moves the product to the invalid
                // list.
                BeaconRecord offer = new BeaconRecord(Long.valueOf(productSel.getProductId()), productSel.getName(), productSel.getPrice(),
                                                      productSel.getImg(), productSel.getOp_type(), -1, -1,
                                                      productSel.getTimer(), -1, -1, productSel.getDescription(), productSel.getUrl());
                offers.add(offer);
            } catch (Exception e) {
                Log.e("El producto recuperado contiene errores"," -se elimina-");
                invalidProducts.add(productSel);
            }
        }
        // The write transaction is opened only when something must be removed.
        if (!invalidProducts.isEmpty()) {
            realm.beginTransaction();
            for (ProductDao invalidProduct : invalidProducts) {
                invalidProduct.removeFromRealm();
            }
            realm.commitTransaction();
        }
        adapter.notifyDataSetChanged();

        // check if not found any records
        if (offers.size() == 0)
            Snackbar.make(listLayout, this.context.getString(R.string.no_offers_found), Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy(){
        realm.close();
        super.onDestroy();
    }

    public void removeOffer(View v){
        // ListView positions index offers directly, which holds while no header views are added to
        // the list.
        int position = listView.getPositionForView(v);
        //obtenemos el producto
        BeaconRecord oferta = offers.get(position);
        // The product is found again by the offer's timestamp turned into a string, and the record
        // must still exist for the removal below.
        ProductDao productSel = RealmQueries.findProductById(realm, String.valueOf(oferta.getTimestamp()));
        //eliminamos el producto
        realm.beginTransaction();
        productSel.removeFromRealm();
        realm.commitTransaction();
        // And update adapter
        removeAt(position);
    }

    /**
     * Removes the row and refreshes the list; position must be from 0 to size-1 or List.remove
     * throws.
     */
    public void removeAt(int position) {
        offers.remove(position);
        adapter.notifyDataSetChanged();
    }
}

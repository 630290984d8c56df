package com.pellavo.paythunderexpress;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.paythunderexpress.adapter.MerchantListAdapter;
import com.pellavo.paythunderexpress.interfaces.MerchantClickListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.MerchantModel;
import com.pellavo.paythunderexpress.model.responses.MerchantsListResponse;
import com.pellavo.paythunderexpress.util.AppUtils;

import org.json.JSONObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Drawer item "Comercios": the merchants the server knows ("merchants.list"), nearest first when
 * the user's place is known, each with its distance. A tap opens the merchant's page
 * (ComercioActivity.openMerchant).
 */
public class VerComerciosActivityNEW extends BaseActivity2 implements MerchantClickListener {

    private ListView listView;
    private TextView emptyView;
    private ProgressBar loadingBar;
    private final ArrayList<MerchantModel> merchants = new ArrayList<MerchantModel>();
    private MerchantListAdapter adapter;
    /** Where distances are measured from; placeholder at 0,0 when no place is known. */
    private Location location;
    private boolean located;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_comercios);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_comercios);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = (TextView) findViewById(R.id.txt_empty);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        listView = (ListView) findViewById(R.id.list_merchants);

        location = AppUtils.lastKnownLocation(this);
        located = location != null;
        if (!located) {
            location = new Location("none");
        }
        // The adapter always measures a distance; without a known place the distance is hidden.
        adapter = new MerchantListAdapter(this, merchants, location, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                if (!located) {
                    row.findViewById(R.id.txt_distance).setVisibility(View.GONE);
                }
                return row;
            }
        };
        listView.setAdapter(adapter);
        requestMerchants();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The adapter hands over the tapped row; its position gives the merchant. */
    @Override
    public void showMerchant(View view) {
        int position = listView.getPositionForView(view);
        if (position < 0 || position >= merchants.size()) {
            return;
        }
        ComercioActivity.openMerchant(this, view.findViewById(R.id.image), merchants.get(position));
    }

    /** The merchants list ("merchants.list"); the place, when known, lets the server sort it. */
    void requestMerchants() {
        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        try {
            JSONObject data = new JSONObject();
            if (located) {
                data.put("lat", location.getLatitude());
                data.put("lon", location.getLongitude());
            }
            TypedByteArray body = AppUtils.signedBody(this, "merchants.list", data);
            AppUtils.apiService(this, Constantes.URL_ESTABLECIMIENTOS_CONTROLLER)
                    .createLoadMerchantsListRequest(body, new Callback<MerchantsListResponse>() {
                @Override
                public void success(MerchantsListResponse result, Response response) {
                    loadingBar.setVisibility(View.GONE);
                    merchants.clear();
                    if (result.getEc() == 0) {
                        if (result.getEstablecimientos() != null) {
                            merchants.addAll(result.getEstablecimientos());
                        }
                    } else {
                        Toast.makeText(VerComerciosActivityNEW.this, result.getEd(), Toast.LENGTH_LONG).show();
                    }
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(merchants.isEmpty() ? View.VISIBLE : View.GONE);
                }

                @Override
                public void failure(RetrofitError error) {
                    loadingBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    showToast(getString(R.string.unexpected_error));
                }
            });
        } catch (Exception e) {
            loadingBar.setVisibility(View.GONE);
            AppUtils.logMessage(logTag, "merchants: " + e.getMessage());
        }
    }
}

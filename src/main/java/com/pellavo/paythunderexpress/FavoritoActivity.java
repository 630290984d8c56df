package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.pellavo.paythunderexpress.adapter.OfferAdapter2;
import com.pellavo.paythunderexpress.holder.OfferImageTag;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.OfferClickListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.Offer;
import com.pellavo.paythunderexpress.model.responses.BaseResponse;
import com.pellavo.paythunderexpress.model.responses.MerchantOffersResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Drawer item "Mis favoritos": the offers the user marked with the heart. The list is the offers
 * call ("merchants.listOffers") asking for the favourites only (fav 1); tapping a heart posts an
 * OfferImageTag on ApplicationManager.appHelper, and the heart of a favourite takes it off the
 * list ("deleteFavorito"). toggleFavourite serves any screen that shows the hearts.
 */
public class FavoritoActivity extends BaseActivity2 implements OfferClickListener {

    /** The source this screen gives OfferAdapter2, carried back by its OfferImageTag events. */
    static final String SOURCE = "favoritos";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar loadingBar;
    private final ArrayList<Offer> offers = new ArrayList<Offer>();
    private String email;
    private String terminalId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);
        email = prefs.getString("email", "");
        terminalId = prefs.getString("terminal_id", "");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.mis_favoritos);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = (TextView) findViewById(R.id.txt_empty);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new OfferAdapter2(this, offers, this, lastLocation(), SOURCE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationManager.appHelper.register(this);
        requestFavourites();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationManager.appHelper.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showOffer(View view, int position) {
        Offer offer = offers.get(position);
        Intent intent = new Intent(this, ShowOffer.class);
        intent.putExtra("url", offer.getUrl());
        intent.putExtra("name", offer.getNombre());
        intent.putExtra("ido", offer.getIdo());
        startActivity(intent);
    }

    /** A heart tapped in this list: the offer stops being a favourite and leaves the list. */
    @Subscribe
    public void onFavouriteTapped(OfferImageTag tag) {
        if (!SOURCE.equals(tag.getImageKey())) {
            return;
        }
        toggleFavourite(this, tag, new Runnable() {
            @Override
            public void run() {
                for (int i = offers.size() - 1; i >= 0; i--) {
                    if (offers.get(i).getFav() != 1) {
                        offers.remove(i);
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                emptyView.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private LatLng lastLocation() {
        Location l = AppUtils.lastKnownLocation(this);
        return l == null ? null : new LatLng(l.getLatitude(), l.getLongitude());
    }

    /** The user's favourite offers: the offers call asking for fav 1 only. */
    void requestFavourites() {
        loadingBar.setVisibility(View.VISIBLE);
        try {
            JSONObject data = new JSONObject();
            data.put("fav", 1);
            AppUtils.apiService(this, Constantes.URL_ESTABLECIMIENTOS_CONTROLLER).createGetMerchantOffersRequest(
                    AppUtils.signedBody(this, "merchants.listOffers", data), new Callback<MerchantOffersResponse>() {
                @Override
                public void success(MerchantOffersResponse result, Response response) {
                    loadingBar.setVisibility(View.GONE);
                    offers.clear();
                    if (result.getEc() == 0) {
                        if (result.getOfertas() != null) {
                            offers.addAll(result.getOfertas());
                        }
                    } else {
                        Toast.makeText(FavoritoActivity.this, result.getEd(), Toast.LENGTH_LONG).show();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                    emptyView.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
                }

                @Override
                public void failure(RetrofitError error) {
                    loadingBar.setVisibility(View.GONE);
                    emptyView.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
                    showToast(getString(R.string.unexpected_error));
                }
            });
        } catch (Exception e) {
            loadingBar.setVisibility(View.GONE);
            AppUtils.logMessage(logTag, "favourites: " + e.getMessage());
        }
    }

    /**
     * Adds the tapped offer to the favourites ("addFavorito") or takes it off ("deleteFavorito"),
     * as its fav says; when the server agrees, the offer's fav and its heart change and then runs.
     */
    public static void toggleFavourite(final Context context, OfferImageTag tag, final Runnable then) {
        final Offer offer = tag.getOffer();
        final ImageView heart = tag.getImageView();
        final boolean adding = offer.getFav() != 1;
        Callback<BaseResponse> callback = new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse result, Response response) {
                if (result.getEc() != 0) {
                    Toast.makeText(context, result.getEd(), Toast.LENGTH_LONG).show();
                    return;
                }
                offer.setFav(adding ? 1 : 0);
                if (heart != null) {
                    heart.setImageResource(adding ? R.drawable.ic_heart_on : R.drawable.ic_heart_off);
                }
                Toast.makeText(context, context.getString(adding ? R.string.favourite_added : R.string.favourite_removed),
                        Toast.LENGTH_SHORT).show();
                if (then != null) {
                    then.run();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
            }
        };
        try {
            JSONObject data = new JSONObject();
            data.put("ido", offer.getIdo());
            ApiEndpointInterface api = AppUtils.apiService(context, Constantes.URL_OFERTAS_CONTROLLER);
            if (adding) {
                api.createADDFavRequest(AppUtils.signedBody(context, "fav.add", data), callback);
            } else {
                api.createDELFavRequest(AppUtils.signedBody(context, "fav.delete", data), callback);
            }
        } catch (Exception e) {
            AppUtils.logMessage("FavoritoActivity", "favourite: " + e.getMessage());
        }
    }
}

/*
 * Shows one merchant's details screen, filled from the intent extras that openMerchant sets, and
 * fetches that merchant's offers with a signed server request. onCreate reads the stored terminal
 * id, registration id and email, fills the phone, address and description rows, and when an id
 * extra is present goes through refreshOffers, loadOffers and requestOffers. The request callback
 * picks a banner URL for loadBanner and builds the list through setupOffersList. The enter
 * transition, postponed in onCreate, is resumed by applyPaletteColor, by the failure callback, or
 * at once when there is no merchant id. The static logoUrl is written by openMerchant before
 * launch and cleared on back press, and row taps come back through showOffer.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.transition.Slide;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellavo.paythunderexpress.adapter.OfferAdapter;
import com.pellavo.paythunderexpress.design.StatusBarUtils;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.OfferClickListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.Offer;
import com.pellavo.paythunderexpress.model.responses.MerchantModel;
import com.pellavo.paythunderexpress.model.responses.MerchantOffersResponse;
import com.pellavo.paythunderexpress.util.AccountUtils;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CipherUtil;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Merchant screen that also serves as the OfferClickListener its OfferAdapter calls back into.
 */
public class ComercioActivity extends AppCompatActivity implements OfferClickListener {

    private Context context;
    private ListView offersList;
    private RelativeLayout contentLayout;
    private ArrayList<Offer> offers;
    private OfferAdapter offersAdapter;
    /**
     * Static, so it is shared by every instance; onCreate reassigns it each time.
     */
    private static SharedPreferences preferences = null;
    private ProgressDialog progressDialog;
    private ApplicationManager appManager;

    private String userEmail = null;
    private String registrationId = null;
    private static String terminalId = null;
    /**
     * Static so openMerchant can set it before the activity exists; it is the second banner choice
     * in handleOffers.
     */
    private static String logoUrl = null;

    private String latitude = null;
    private String longitude = null;

    /**
     * Merchant id from the "id" extra; -1 means the extra was missing and no offers request is
     * made.
     */
    private int merchantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and keeps the window contents out of recent-apps
        // thumbnails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Sets the window's slide transitions before the layout is inflated.
        setupTransitions();
        setContentView(R.layout.activity_comercio);
        // The enter transition stays paused until it is resumed, by applyPaletteColor once
        // loadBanner has loaded an image and its palette is ready, or directly when no banner
        // load is started.
        ActivityCompat.postponeEnterTransition(this);

        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Missing preferences give empty strings, not null, so later request fields are never null
        // from here.
        terminalId       = preferences.getString("terminal_id", "");
        registrationId   = preferences.getString("registration_id", "");
        userEmail        = preferences.getString("email", "");

        context = this;
        contentLayout = (RelativeLayout) findViewById(R.id.content);

        appManager = (ApplicationManager)getApplicationContext();

        String extraTitle = getIntent().getStringExtra("extraTitle");

        setTitle(extraTitle);

        final ImageView image = (ImageView) findViewById(R.id.image);

        try {
            // The name matches the "extraImage" name used in openMerchant's scene transition, so
            // the caller's image animates into this one.
            ViewCompat.setTransitionName(image, "extraImage");
        } catch (Throwable t) {
            Log.e("Exception: ", t.getMessage());
        }

        // Loads the launch image at once; the palette made here has an empty listener, so the
        // status bar color comes only from loadBanner.
        Picasso.with(this)
               .load(getIntent().getStringExtra("extraImage"))
               .into(image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // The cast assumes Picasso placed a BitmapDrawable; a null bitmap falls
                        // back to the app icon.
                        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                        if (bitmap == null) {
                            // Assign default value
                            bitmap             = ((BitmapDrawable)getResources().
                                                  getDrawable(R.drawable.pt_icon)).getBitmap();
                        }
                        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                              public void onGenerated(Palette palette) {
                        }});
                    }

                    @Override
                    public void onError() {

                    }
        });

        // openMerchant does not put an "extraLogo" extra, so this only fills logoUrl when it is
        // still null, for example after onBackPressed cleared it.
        if(logoUrl == null){
            if(getIntent().hasExtra("extraLogo")){
                logoUrl = getIntent().getStringExtra("extraLogo");
            }else{
                logoUrl = null;
            }
        }

        TextView txtTitle       = (TextView) findViewById(R.id.title);
        txtTitle.setText(extraTitle);

        TextView txtTelefono    = (TextView) findViewById(R.id.txt_telefono);
        // The phone row and its icon are hidden both when the extra is absent and when it is
        // blank; for example " " trims to "" and hides them.
        if(getIntent().hasExtra("telefono")){
            String telefono = getIntent().getStringExtra("telefono");
            telefono = (telefono != null) ? telefono : "";
            if(!telefono.trim().equals("")){
                txtTelefono.setText(telefono);
            }else{
                ((LinearLayout)findViewById(R.id.telefono_layout)).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.iv_telefono)).setVisibility(View.GONE);
            }

        }else{
            ((LinearLayout)findViewById(R.id.telefono_layout)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.iv_telefono)).setVisibility(View.GONE);
        }

        TextView txtDescripcion = (TextView) findViewById(R.id.txt_direccion);
        // Same rule as the phone row: a missing, null or whitespace-only address hides the row and
        // its icon.
        if(getIntent().hasExtra("address")){
            String address = getIntent().getStringExtra("address");
            address = (address != null) ? address : "";
            txtDescripcion.setText(address);
            if(!address.trim().equals("")){
                txtDescripcion.setText(address);
            }else{
                ((LinearLayout)findViewById(R.id.address_layout)).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.iv_address)).setVisibility(View.GONE);
            }

        }else{
            ((LinearLayout)findViewById(R.id.address_layout)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.iv_address)).setVisibility(View.GONE);
        }

        TextView txtDesc = (TextView) findViewById(R.id.txt_descripcion);
        // Only presence is checked, so an extra that is null or empty still leaves the view
        // visible.
        if(getIntent().hasExtra("desc")){
            txtDesc.setText(getIntent().getStringExtra("desc"));
        }else{
            txtDesc.setVisibility(View.GONE);
        }

        txtTitle.setText(extraTitle);
            offers = new ArrayList<>();

            // openMerchant always puts "id", so -1 here means the screen was started some other
            // way.
            merchantId = getIntent().getIntExtra("id", -1);
            if (merchantId != -1) {
                refreshOffers();
            } else {
                // With no request to wait for, the list is built from the empty offers list and
                // the transition is resumed here.
                showUnknownMerchantDialog();
                setupOffersList();
                ActivityCompat.startPostponedEnterTransition(this);
            }

            // Coordinates are only read later by gotoAddress; a missing extra leaves them null,
            // which disables it.
            if(getIntent().hasExtra("latitud")){
                latitude = getIntent().getStringExtra("latitud");
            }else{
                latitude = null;
            }

            if(getIntent().hasExtra("longitud")){
                longitude = getIntent().getStringExtra("longitud");
            }else{
                longitude = null;
            }
    }

    @Override
    public void onBackPressed() {
        // Clears the static logo so the next merchant opened does not reuse this one's logo.
        logoUrl = null;
        finish();
        super.onBackPressed();
    }

    private void loadOffers(){
        // Stays up until dismissProgress runs on success, on failure, or on an encoding error.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading_offers));

        JSONObject object = new JSONObject();
        try {
            // Logged-in users are identified by their stored email under "u"; others by the first
            // device account email and the registration id.
            if (appManager.getSessionManager().isLoggedIn()){
                object.put("u",userEmail);
            }else{
                AccountUtils.AccountInfo info = AccountUtils.getAccountInfo(this);
                // An empty email list falls back to the default address. The catch below swallows
                // any other failure, so the request is still signed and sent with whatever fields
                // were already set.
                object.put("email",(!info.getEmails().isEmpty() && info.getEmails().get(0)!=null)?info.getEmails().get(0):"regid@mail.example");
                object.put("regid",registrationId);
            }
            // "ide" carries the merchant id and "d" the current time from DateUtils.formatNow.
            object.put("ide", merchantId);
            object.put("d", DateUtils.formatNow());
        }catch (Throwable t){ }

        // Device info is added to the same object before it is handed, with the terminal id, to
        // buildSignedRequest.
        AppUtils.addDeviceInfo(object,context);
        requestOffers(AppUtils.
                buildSignedRequest("merchants.listOffers",object,terminalId,context));
    }

    void requestOffers( JSONObject request){

        // A new client is made per request, with 20 second read and connect timeouts.
        OkHttpClient okHttpClient= new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try{

            // The body is sent as raw UTF-8 JSON bytes; getBytes is what can throw the
            // UnsupportedEncodingException caught below.
            TypedByteArray typedByteArray =
                    new TypedByteArray("application/json", request.toString().getBytes("UTF-8"));

            // Retrofit 1 adapter pointed at the merchants controller, with errors routed through
            // RetrofitErrorHandler.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_ESTABLECIMIENTOS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);

            apiService.createGetMerchantOffersRequest(typedByteArray, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // The callback is untyped, so the body is cast to MerchantOffersResponse here.
                    handleOffers((MerchantOffersResponse)o,response);
                }
                public void handleOffers(MerchantOffersResponse offersResponse, Response response) {
                    // Dismissed first so the dialog closes even if the processing below throws.
                    dismissProgress();
                    // Debug logging sits in its own try, so a null offer list only logs the
                    // throwable and processing goes on.
                    try{
                        Log.e("### R",""+offersResponse.getR());
                        Log.e("### EC",""+offersResponse.getEc());
                        Log.e("### ED",""+offersResponse.getEd());
                        Log.e("### OFERTAS",""+offersResponse.getOfertas().size());
                    }catch (Throwable th){
                        Log.e("### TH",""+th.getMessage());
                    }

                    try {
                        // ec 0 marks success and replaces offers with the returned list, or an
                        // empty one; on any other ec the earlier offers list is kept, which is the
                        // empty list made in onCreate.
                        if (offersResponse.getEc() == 0) {
                            if (offersResponse.getOfertas() != null) {
                                offers = offersResponse.getOfertas();
                            } else {
                                offers = new ArrayList<Offer>();
                            }
                            // Banner choice: the server banner, else the static logoUrl, else the
                            // deciphered default merchant image constant.
                            if (offersResponse.getBanner() != null) {
                                loadBanner(offersResponse.getBanner());
                            } else {
                                if (logoUrl != null) {
                                    loadBanner(logoUrl);
                                } else {
                                    ImageView image = (ImageView) findViewById(R.id.image);
                                    ViewCompat.setTransitionName(image, "extraImage");
                                    loadBanner(CipherUtil.decipher(Constantes.URL_DEFAULT_MERCHANT_IMAGE));
                                }
                            }
                            // Rebuilds the adapter from the offers list just set.
                            setupOffersList();
                        } else {
                            // ed is the server's error description, logged and shown in a long
                            // snackbar.
                            Log.e("Error", offersResponse.getEd());
                            // Show Error
                            Snackbar snackbar =
                                    Snackbar.make(contentLayout, offersResponse.getEd(), Snackbar.LENGTH_LONG);
                            snackbar.show();

                            // The error path still picks and loads a banner in the same order, so
                            // the palette step can resume the transition.
                            if (offersResponse.getBanner() != null) {
                                loadBanner(offersResponse.getBanner());
                            } else {
                                if (logoUrl != null) {
                                    loadBanner(logoUrl);
                                } else {
                                    ImageView image = (ImageView) findViewById(R.id.image);
                                    ViewCompat.setTransitionName(image, "extraImage");
                                    loadBanner(CipherUtil.decipher(Constantes.URL_DEFAULT_MERCHANT_IMAGE));
                                }
                            }
                            setupOffersList();
                        }
                    } catch (NullPointerException ex) {
                    }
                }
                @Override
                public void failure(RetrofitError error)
                {
                    // No banner is loaded on failure, so the postponed transition is resumed here;
                    // both error kinds show the same message.
                    dismissProgress();
                    ActivityCompat.startPostponedEnterTransition(ComercioActivity.this);
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)){
                        Snackbar.make(contentLayout,"Error: \n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }else{
                        Snackbar.make(contentLayout,"Error: \n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });

        }catch (UnsupportedEncodingException e){
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
        }
    }

    @Override
    public void showOffer(View view, int position) {
        // The index is recomputed from the row view rather than taken from the position argument,
        // and is used against the offers list the adapter was built from.
        int pos      = offersList.getPositionForView(view);
        Offer offer = offers.get(pos);

        Intent intent = new Intent(context, ShowOffer.class);

        Bundle bObject = new Bundle();
        // ShowOffer receives the offer URL, its name, and "ido" as a long.
        bObject.putString("url", offer.getUrl());
        bObject.putString("name", offer.getNombre());
        bObject.putLong("ido", offer.getIdo());
        intent.putExtras(bObject);
        startActivity(intent);
    }

    public void gotoAddress(View view) {
        Log.e("#####", "gotoAddress");
        // Does nothing unless both coordinates were passed; otherwise it opens a maps directions
        // URL, e.g. daddr=40.4,-3.7 for those two values.
        if(latitude != null && longitude != null){
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr="+latitude+","+longitude));
            startActivity(intent);
        }
    }

    /**
     * Launches this screen for a merchant, packing the model fields into extras. The static
     * logoUrl is set before starting, and a null logo sends the default image URL as "extraImage"
     * and leaves logoUrl null, so handleOffers later falls back to the default banner.
     */
    public static void openMerchant(AppCompatActivity context, View transitionImage, MerchantModel merchantModel) {

        Intent intent = new Intent(context, ComercioActivity.class);

        if(merchantModel.getLogo() != null) {
            logoUrl        = merchantModel.getLogo();
            intent.putExtra("extraImage", merchantModel.getLogo());
        }else{
            logoUrl        = null;
            intent.putExtra("extraImage", CipherUtil.decipher(Constantes.URL_DEFAULT_MERCHANT_IMAGE));
        }
        intent.putExtra("extraTitle", merchantModel.getN());
        intent.putExtra("telefono", merchantModel.getT());
        intent.putExtra("address", merchantModel.getD());
        intent.putExtra("desc", merchantModel.getAd());
        intent.putExtra("id", merchantModel.getId());
        // String.valueOf turns the coordinates into the strings that onCreate reads back for
        // gotoAddress.
        intent.putExtra("latitud", String.valueOf(merchantModel.getLt()));
        intent.putExtra("longitud", String.valueOf(merchantModel.getLg()));
        // A NullPointerException while building the transition options or starting the activity is
        // only logged, and the screen is then not opened.
        try {
            ActivityCompat.startActivity(context, intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(context, transitionImage, "extraImage").toBundle());
        }catch (NullPointerException e){
            Log.e("***",e.getMessage());
        }
    }

    /**
     * The dialog cannot be cancelled, so only its button closes it; the screen stays open with an
     * empty offers list.
     */
    private void showUnknownMerchantDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.info));
        builder.setMessage(getString(R.string.merchant_unknown))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Delegates straight to loadOffers, which shows the progress dialog and sends the request.
     */
    private void refreshOffers(){
        loadOffers();
    }

     /**
      * Sets the shared transition name again, loads the URL, then builds the palette off the main
      * thread; applyPaletteColor then colors the status bar and resumes the enter transition.
      */
     public void loadBanner(String bannerUrl){
       final ImageView image = (ImageView) findViewById(R.id.image);
       ViewCompat.setTransitionName(image,"extraImage");
       Picasso.with(this)
               .load(bannerUrl)
               .into(image, new com.squareup.picasso.Callback() {
                   @Override
                   public void onSuccess() {
                       // Same BitmapDrawable cast and app-icon fallback as the first image load in
                       // onCreate.
                       Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                       if (bitmap == null) {
                           //Assign default value
                           bitmap             = ((BitmapDrawable)getResources().
                                                  getDrawable(R.drawable.pt_icon)).getBitmap();
                       }

                      // Palette API to sort that image and choose the color
                       Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                           public void onGenerated(Palette palette) {
                                   applyPaletteColor(palette, image);
                       }});
                   }

                   @Override
                   public void onError() {
                   }
               });
   }

    private void dismissProgress() {
        // Guards against a dialog never created, since offers are not loaded without an id, and
        // against one already dismissed.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Fetches the list view each time and attaches a new OfferAdapter with this activity as the
     * click listener.
     */
    private void setupOffersList() {
        offersList = (ListView) findViewById(R.id.offers_list);
        try {
            // A null offers list is replaced by an empty one, so the list view always gets an
            // adapter.
            if (offers != null) {
                offersAdapter = new OfferAdapter(this, offers, this);
                offersList.setAdapter(offersAdapter);
            } else {
                offers = new ArrayList<Offer>();
                offersAdapter = new OfferAdapter(this, offers, this);
                offersList.setAdapter(offersAdapter);
            }
        }catch (NullPointerException ex){
                Log.e("Exception: ",ex.getMessage());
        }
    }

    private void setupTransitions() {
        // Slide transitions need API 21; the status bar background is excluded so it does not
        // slide with the content.
        if(Build.VERSION.SDK_INT >= 21) {
            Slide slideTransition = new Slide();
            slideTransition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(slideTransition);
            getWindow().setReturnTransition(slideTransition);
        }
    }

    private void applyPaletteColor(Palette palette, ImageView image){
        try {
            // The dark muted swatch colors the status bar, falling back to primary_dark when the
            // palette has none.
            int defColor = getResources().getColor(R.color.primary_dark);
            int primaryColor = getResources().getColor(R.color.primary);
            StatusBarUtils.setStatusBarColor(getWindow(), palette.getDarkMutedColor(defColor));
            // Resumed only after the status bar color is set, so the screen appears already
            // tinted.
            ActivityCompat.startPostponedEnterTransition(this);
        }catch (NullPointerException ex){
            Log.e("Exception: ",ex.getMessage());
        }
    }
}

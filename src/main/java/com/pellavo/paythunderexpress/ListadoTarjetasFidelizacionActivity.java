/*
 * Lists the loyalty card templates of one card type, fetched from the server, and routes a chosen
 * template to its sign-up screen. onCreate picks the type, then loadCards leads to
 * requestTemplates, which builds and signs the JSON payload, and to postTemplatesRequest, which
 * sends it through Retrofit. The callback converts the returned templates with toLoyaltyCards,
 * stores them in cards and binds them with showCards. onCardSelected reads the same cards list by
 * position. The chosen card is shared through the application manager, and onResume clears it.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.adapter.LoyaltyCardAdapter;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.CardsTemplate;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.LoyaltyCards;
import com.pellavo.paythunderexpress.model.responses.CardsTemplatesListResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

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

public class ListadoTarjetasFidelizacionActivity extends AppCompatActivity {

    /**
     * Assigned at the start of onCreate. The Retrofit error handler and the empty-list snackbar
     * both use it, so it must be set before loadCards runs.
     */
    private Context context;

    private ApplicationManager appManager;

    private SharedPreferences preferences = null;
    private LoyaltyCardAdapter adapter = null;
    /**
     * Backing list for the adapter. Each successful response replaces it as a whole, and
     * onCardSelected indexes it, so positions must refer to the list last shown.
     */
    private ArrayList<LoyaltyCards> cards;

    private Toolbar toolbar;
    private ListView listTarjetas;
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;

    private String terminalId = null;
    private String email = null;

    /**
     * Stays -1 only until onCreate resolves it. It is then sent as the request's type field, and
     * the value 3 also changes the title.
     */
    private int cardType = -1;


    /* * * * * * * * * *
     * ACTIVITY EVENTS *
     * * * * * * * * * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logMessage("####ListadoTarjetasFidelizacionActivity", "onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_nueva_tarjeta_fidelizacion);
        // Lock the screen to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.context = this;
        this.appManager = (ApplicationManager) context.getApplicationContext();
        this.preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Both values default to empty when absent. The email goes out as the request's u field,
        // and the terminal id is handed to the request signer.
        this.email = preferences.getString("email", "");
        this.terminalId = preferences.getString("terminal_id", "");

        Bundle extras = getIntent().getExtras();
        // An intent extra takes precedence, and extras without a type key give 2. Without extras,
        // the type is taken from the card left on the application manager. This works only because
        // onCreate runs before onResume clears that card.
        if (extras != null) {
            this.cardType = extras.getInt("type", 2);
        } else {
            LoyaltyCards lc = appManager.getLoyaltyCards();
            if (lc != null) {
                this.cardType = lc.getType();
            } else {
                this.cardType = 2;
            }
        }

        initViews();

        setSupportActionBar(toolbar);
        // For example, type 3 replaces the title with the trans_card string. Types 2 and others
        // keep the default title.
        if (cardType == 3) {
            this.setTitle(getString(R.string.trans_card));
        }
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts empty so onCardSelected has a non-null list before the first response arrives.
        this.cards = new ArrayList<LoyaltyCards>();

        loadCards();

        com.google.android.gms.analytics.Tracker mTracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        // The title is read after the type 3 change above, so the screen hit is reported under
        // whichever title is shown.
        mTracker.setScreenName(this.getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logMessage("####ListadoTarjetasFidelizacionActivity", "onResume");
        // Drops any card chosen in onCardSelected each time the screen returns to the front.
        appManager.setLoyaltyCards((LoyaltyCards) null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the spinner when the screen leaves view. The response callbacks hide it as well.
        progressBar.setVisibility(View.GONE);
    }


    /* * * * * * * * * * *
     * INTERNAL METHODS  *
     * * * * * * * * * * */

    // Link layout elements from XML
    public void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listTarjetas = (ListView) findViewById(R.id.list_tarjetas_loyalty);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        progressBar = (ProgressBar) findViewById(R.id.loading);
    }

    private void loadCards() {
        requestTemplates();
    }

    /**
     * Copies ten template fields onto new LoyaltyCards objects, keeping input order. A null
     * template list yields an empty list, never null.
     */
    private ArrayList<LoyaltyCards> toLoyaltyCards(ArrayList<CardsTemplate> listTemplates) {
        ArrayList<LoyaltyCards> list = new ArrayList<LoyaltyCards>();
        if (listTemplates != null) {
            LoyaltyCards lc;
            for (CardsTemplate ct : listTemplates) {
                lc = new LoyaltyCards();
                lc.setId(ct.getId());
                lc.setType(ct.getType());
                lc.setSubtype(ct.getSubtype());
                lc.setName(ct.getName());
                lc.setLogo(ct.getLogo());
                lc.setUrl_alta(ct.getUrl_alta());
                lc.setAllowDelete(ct.isAllowDelete());
                lc.setAddByQR(ct.isAddByQR());
                lc.setAddByText(ct.isAddByText());
                lc.setAddByMIFARE(ct.isAddByMIFARE());
                list.add(lc);
            }
        }
        return list;
    }

    private void showCards() {
        // A new adapter is built on every call over whatever list cards holds at that moment.
        adapter = new LoyaltyCardAdapter(this, cards);
        listTarjetas.setAdapter(adapter);
        // An empty list is still bound and shown, with a snackbar added. This is the path taken
        // when the server sends no templates.
        if ((cards!=null) && (cards.size() == 0)) {
            Snackbar.make(contentLayout, context.getString(R.string.no_cards_received), Snackbar.LENGTH_LONG).show();
        }
        listTarjetas.setVisibility(View.VISIBLE);
    }


    /* * * * * * * * * * * * * *
     * PUBLIC INTERFACE METHOD *
     * * * * * * * * * * * * * */

    // Called when a card template is selected
    public void onCardSelected(int position) {
        // The chosen card is put on the application manager before either route is taken.
        appManager.setLoyaltyCards(cards.get(position));

        LoyaltyCards lc = cards.get(position);
        // A non-null sign-up URL opens the web view, with the card name used as both title and
        // body. Otherwise the native add-card screen opens.
        if (lc.getUrl_alta() != null) {
            AppUtils.logMessage("### ALTA POR WEB", lc.getUrl_alta());

            Bundle bundle = new Bundle();
            bundle.putString("m.title", lc.getName());
            bundle.putString("m.body", lc.getName());
            bundle.putString("url", lc.getUrl_alta());

            Intent i = new Intent(context, P2PWebview.class);
            // If a P2PWebview instance already exists in the task, it is brought to the front
            // instead of a new one being stacked.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtras(bundle);
            context.startActivity(i);
        } else {
            Intent i = new Intent(context, NuevaTarjetaLoyaltyActivity.class);
            context.startActivity(i);
        }
    }


    /* * * * * * * * * * * * * *
     * SERVER REQUEST METHOD *
     * * * * * * * * * * * * * */

    private void requestTemplates() {

        // The empty catch means a failed put is ignored, and the request is still signed and sent
        // with whatever fields were set.
        JSONObject request = new JSONObject();
        try {
            request.put("u", this.email);
            request.put("d", DateUtils.formatNow());
            request.put("type", this.cardType);
        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(request, this.context);
        // The payload is wrapped and signed under the method name using the terminal id. The logs
        // below run after posting, because the post only enqueues an asynchronous call.
        JSONObject extRequest = AppUtils.buildSignedRequest("ltTtype", request, terminalId, this.context);

        postTemplatesRequest(extRequest);

        AppUtils.logMessage("####### INTERNO: ", request.toString());
        AppUtils.logMessage("####### EXTERNO: ", extRequest.toString());
    }

    void postTemplatesRequest(JSONObject extRequest) {

        // A fresh client per request, with 20-second read and connect timeouts.
        OkHttpClient httpClient = new OkHttpClient();

        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            // getBytes with a named charset declares the checked UnsupportedEncodingException
            // caught below. The Java platform always supports UTF-8.
            TypedByteArray typedInput = new TypedByteArray("application/json", extRequest.toString().getBytes("UTF-8"));

            AppUtils.logMessage("####### URL: ", Constantes.URL_TARJETAS_CONTROLLER + "/listTtype");

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(httpClient))
                    .build();

            Callback c = new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // The cast depends on the endpoint method declaring CardsTemplatesListResponse
                    // as its result type.
                    CardsTemplatesListResponse resp = (CardsTemplatesListResponse) o;
                    handleTemplatesResponse(resp, response);
                }

                public void handleTemplatesResponse(CardsTemplatesListResponse resp, Response response) {

                    // The spinner is hidden first, so it goes away on every outcome.
                    progressBar.setVisibility(View.GONE);

                    // Only an r of OK together with an ec of 0 replaces cards. A null template
                    // list becomes an empty list, so showCards still runs and shows the no-cards
                    // snackbar. Any other r value shows the server's ed text in a toast.
                    if (resp.getR().equals("OK")) {
                        if (resp.getEc() == 0) {

                            if (resp.getPlantillas() != null) {
                                cards = toLoyaltyCards(resp.getPlantillas());
                                showCards();
                            } else {
                                Log.e("---", "No Cards");
                                cards = new ArrayList<LoyaltyCards>();
                                showCards();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), resp.getEd(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    progressBar.setVisibility(View.GONE);

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            };

            ApiEndpointInterface apiEndpointInterface = adapter.create(ApiEndpointInterface.class);
            // Returns immediately; the outcome arrives later through c.
            apiEndpointInterface.createLoadTemplateLoyaltyCardsListRequest(typedInput, c);

        } catch (UnsupportedEncodingException e) {

            // No callback will fire on this path, so the spinner is hidden here.
            Log.e("Exception", " " + e.getMessage());
            progressBar.setVisibility(View.GONE);
        }
    }
}

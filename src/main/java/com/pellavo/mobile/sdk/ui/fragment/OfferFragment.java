/*
 * Displays a stored offer product, found in Realm by the long id in its arguments, with a
 * description, an image, and buttons to close or open the product URL. onCreate opens a Realm
 * instance and resolves the product once. onCreateView wires up the views only when that lookup
 * succeeded, and otherwise shows the bare layout. The "more" button opens the URL only while
 * DeviceInfo reports a network connection, and shows a no-internet toast otherwise. Tapping the
 * image opens the URL without that check. The Realm instance lives from onCreate to onDestroy.
 */
package com.pellavo.mobile.sdk.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.device.DeviceInfo;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.util.RealmQueries;
import com.pellavo.mobile.sdk.storage.StorageFactory;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

@SuppressWarnings("FieldCanBeLocal")
public class OfferFragment extends Fragment {

    protected final String tag = OfferFragment.class.getName();

    private Context context = null;
    private StorageFactory helper = null;

    private TextView descriptionView;
    private ImageView imageView;
    private Realm realm;
    private ProductDao product;

    public OfferFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        helper = new StorageFactory(context);
        // Opened whether or not arguments exist, so the close in onDestroy always has an instance.
        realm = Realm.getDefaultInstance();

        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 when the key is missing, so such a bundle looks up product "0"
            // instead of failing; an id of 1234 is searched as "1234".
            Long prodid = args.getLong("com.pellavo.mobile.sdk.ui.activity.productid");
            ProductDao productSel = RealmQueries.findProductById(realm, prodid.toString());
            // product stays null when nothing matches, and onCreateView then leaves the layout
            // unfilled.
            if (productSel != null){
                product = productSel;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cv = inflater.inflate(R.layout.product_pt_fragment_new, container, false);
        // These fields are set even when no product was found.
        this.descriptionView = (TextView) cv.findViewById(R.id.tvDescription);
        this.imageView = (ImageView) cv.findViewById(R.id.imageViewProductDetail);
        if (product != null){

            TextView tvDescription = (TextView) cv.findViewById(R.id.tvDescription);
            // The local shadows the field but refers to the same view, found by the same id.
            final ImageView imageView = (ImageView) cv.findViewById(R.id.imageViewProductDetail);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read when the image is tapped, and a null URL does nothing.
                    String url = product.getUrl();
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
            });

            Button btnOk = (Button) cv.findViewById(R.id.bOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });

            Button btnMore = (Button) cv.findViewById(R.id.bSaberMas);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = product.getUrl();
                    if (url != null) {
                        // Connectivity is checked at tap time, so changes after the view was built
                        // are taken into account.
                        if (DeviceInfo.isNetworkConnected(context)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // An empty description hides the view, a null one leaves the layout's default text,
            // and any other text is rendered as HTML.
            if (product.getDescription() != null){
                if (product.getDescription().length() > 0) {
                    tvDescription.setText(Html.fromHtml(product.getDescription()));
                } else {
                    tvDescription.setVisibility(View.GONE);
                }
            }

            // Loads asynchronously into the image view and falls back to the regular-size icon on
            // error.
            Picasso.with(getActivity())
                    .load(product.getImg())
                    .error(R.drawable.pt_icon)
                    .into(imageView);
        }

        return cv;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy(){
        // Matches the getDefaultInstance call in onCreate.
        realm.close();
        super.onDestroy();
    }

}

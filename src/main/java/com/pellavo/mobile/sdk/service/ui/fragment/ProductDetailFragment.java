/*
 * Shows one stored product from the Realm database and lets the user open its URL or delete it.
 * newInstance puts the product id into the arguments, and onCreate reads it and opens a Realm
 * instance. onCreateView looks the product up and fills in the description, image and button
 * handlers. The options menu then acts on the product found there. The Realm opened in onCreate
 * belongs to the fragment and is closed in onDestroy.
 */
package com.pellavo.mobile.sdk.service.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.util.RealmQueries;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

public class ProductDetailFragment extends Fragment {

    private Realm realm;
    private String productId;
    private ProductDao product;

    /**
     * Carries the product id in the argument bundle so that it survives fragment recreation; use
     * this rather than the empty constructor.
     */
    public static ProductDetailFragment newInstance(String productId) {

        ProductDetailFragment f = new ProductDetailFragment();
        Bundle args = new Bundle();
        args.putString("product_id", productId);
        f.setArguments(args);
        return f;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; all state
     * comes from the arguments.
     */
    public ProductDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required in practice: realm is opened only here, and both onCreateView and
        // onDestroy use it without a check.
        if (getArguments() != null) {
            productId = getArguments().getString("product_id");
            realm = Realm.getDefaultInstance();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View cv = inflater.inflate(R.layout.fragment_product_detail_new, container, false);

        // A null result, for an unknown or deleted id, leaves the inflated layout unfilled and
        // product null, which sends every menu action to the default handling.
        final ProductDao productSel = RealmQueries.findProductById(realm, productId);
        if (productSel != null){
            product = productSel;
            TextView tvDescription = (TextView) cv.findViewById(R.id.tvDescription);
            ImageView imageView = (ImageView) cv.findViewById(R.id.imageViewProductDetail);
            // The image and the "more" button both open the product URL in another app; a null URL
            // makes them do nothing.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = productSel.getUrl();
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
                    // OK simply closes the host activity.
                    getActivity().finish();
                }
            });

            Button btnMore = (Button) cv.findViewById(R.id.bSaberMas);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = productSel.getUrl();
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
            });

            // An empty description hides the text view, a null one leaves the view as inflated,
            // and any other text is rendered as HTML.
            if (productSel.getDescription() != null){
                if (productSel.getDescription().length() > 0) {
                    tvDescription.setText(Html.fromHtml(productSel.getDescription()));
                } else {
                    tvDescription.setVisibility(View.GONE);
                }
            }

            // Picasso loads the image asynchronously and shows the small icon if loading fails.
            Picasso.with(getActivity())
                    .load(productSel.getImg())
                    .error(R.drawable.pt_icon_small)
                    .into(imageView);
        }

        return cv;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.product_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        int id = item.getItemId();
        // Without a product, every menu item goes to the default handling.
        if (product == null) {
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.action_delete) {
            // Deletion must run inside a Realm write transaction; once it is committed the product
            // object no longer refers to a record, so the activity is closed straight away.
            realm.beginTransaction();
            product.removeFromRealm();
            realm.commitTransaction();
            getActivity().finish();
        } else {
            if (id == R.id.action_info) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(product.getUrl()));
                startActivity(i);
            }
            // The info item starts a view intent and then still falls through to the default
            // handler, whose result becomes the return value.
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onDestroy(){
        // Closes the instance obtained from getDefaultInstance in onCreate; every such call must
        // be matched by a close.
        realm.close();
        super.onDestroy();
    }

}

/*
 * Displays coupons as cards that expand to show the coupon page in an embedded WebView. bindHolder
 * fills in the title, the expiry text, a colour theme chosen by coupon type and the label. It
 * restores whether the card is expanded from the adapter-wide expandedCoupons set, then loads the
 * coupon URL through a CouponWebClient that decides for each tapped link whether to follow a deep
 * link, open a merchant-code intent, open an external browser or stay in the WebView. Tapping a
 * card updates that set, lets the holder animate the WebView open or closed and reports the
 * position to the IndexChangeListener. When a row leaves the window, its WebView cache is cleared.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.IndexChangeListener;
import com.pellavo.paythunderexpress.model.MyCoupons;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class CouponAdapter2 extends RecyclerView.Adapter {
    IndexChangeListener clickListener;
    ArrayList<MyCoupons> coupons = new ArrayList<>();
    Context context;
    /**
     * Set to the WebView's measured width after its first layout; every bound holder writes here,
     * so it holds the width of the most recently laid-out row.
     */
    private int webViewWidth = 0;
    /**
     * Remembers which coupons are expanded apart from the view holders, so the expanded state
     * follows the coupon when rows are recycled or scrolled back into view; membership relies on
     * MyCoupons equality.
     */
    private HashSet<MyCoupons> expandedCoupons = new HashSet<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CouponViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Runs each time a row scrolls off; clearCache(true) removes the disk cache files as well as
     * the in-memory cache.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        CouponViewHolder holder = (CouponViewHolder) viewHolder;
        releaseWebView(holder);
    }

    public CouponAdapter2(ArrayList<MyCoupons> data, Context context, IndexChangeListener clickListener){
        this.coupons = data;
        this.context = context;
        this.clickListener = clickListener;
    }

    public CouponViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_coupon, parent, false);
        CouponViewHolder vh = new CouponViewHolder(itemView);
        // Every holder shares the adapter's listener, which the holder's onClick calls with the
        // tapped row's position.
        vh.clickListener = clickListener;
        return vh;
    }

    public void bindHolder(final CouponViewHolder holder, final int position){
        final MyCoupons item = coupons.get(position);
        // This line is outside the try blocks below, so an exception from getOferta or getNombre
        // here is not caught.
        holder.titleView.setText(item.getOferta().getNombre());

        // With no expiry date, or one parseDate returns null for, the field is blanked; if
        // formatRemaining returns null, R.string.caducado is shown; otherwise R.string.expira_en
        // is shown, then a space and the remaining-time text. Any exception from the date helpers
        // also blanks the field.
        try{
            if(item.getOferta().getT_expiration()!=null){
                Date dexpirate = DateUtils.parseDate(item.getOferta().getT_expiration());
                if(dexpirate!=null){
                    String remaining = DateUtils.formatRemaining(dexpirate);
                    if(remaining==null){
                        holder.expiresView.setText(context.getString(R.string.caducado));
                    }
                    else {
                        holder.expiresView.setText(context.getString(R.string.expira_en) + " " + remaining);
                    }
                }
                else {
                    holder.expiresView.setText("");
                }
            }
            else {
                holder.expiresView.setText("");
            }
        }
        catch (Throwable e){
            holder.expiresView.setText("");
        }

        // Recomputes visibility from expandedCoupons, because this holder may last have shown a
        // different coupon.
        holder.webVisibility = expandedCoupons.contains(item) ? View.VISIBLE : View.GONE;
        // Replaces the listener the holder set on itself in its constructor; this wrapper captures
        // the item so the set can be updated before the holder toggles.
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads webVisibility before holder.onClick flips it: a visible WebView is about
                // to close, so the item leaves the set, and a hidden one is about to open, so it
                // joins.
                if (holder.webVisibility == View.VISIBLE) expandedCoupons.remove(item); else expandedCoupons.add(item);
                holder.onClick(view);
            }
        });

        if(holder.webVisibility!=View.VISIBLE){
            holder.webView.setVisibility(View.GONE);
        }
        else{
            holder.webView.setVisibility(View.VISIBLE);
        }

        // Types 0 to 3 each pick a pair of card and label drawables plus a label text colour. Any
        // other type, or an exception while reading the type, falls back to the same morado pair
        // and colour as type 1.
        try{
            switch (item.getType()){
                case 0:
                    // setBackground exists from API 16; older versions take the
                    // setBackgroundDrawable branch, and the same check repeats for each background
                    // below.
                    if (Build.VERSION.SDK_INT >= 16)
                        holder.midLayout.setBackground(context.getResources().getDrawable(R.drawable.cuponera_rosa));
                    else
                        holder.midLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cuponera_rosa));

                    if (Build.VERSION.SDK_INT >= 16)
                        holder.labelLayout.setBackground(context.getResources().getDrawable(R.drawable.etiqueta_rosa));
                    else
                        holder.labelLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.etiqueta_rosa));

                    holder.labelText.setTextColor(context.getResources().getColor(R.color.primary));
                    break;
                case 1:
                    if (Build.VERSION.SDK_INT >= 16)
                        holder.midLayout.setBackground(context.getResources().getDrawable(R.drawable.cuponera_morado));
                    else
                        holder.midLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cuponera_morado));

                    if (Build.VERSION.SDK_INT >= 16)
                        holder.labelLayout.setBackground(context.getResources().getDrawable(R.drawable.etiqueta_morada));
                    else
                        holder.labelLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.etiqueta_morada));

                    holder.labelText.setTextColor(context.getResources().getColor(R.color.morado));
                    break;
                case 2:

                    if (Build.VERSION.SDK_INT >= 16)
                        holder.midLayout.setBackground(context.getResources().getDrawable(R.drawable.cuponera_azul));
                    else
                        holder.midLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cuponera_azul));

                    if (Build.VERSION.SDK_INT >= 16)
                        holder.labelLayout.setBackground(context.getResources().getDrawable(R.drawable.etiqueta_azul));
                    else
                        holder.labelLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.etiqueta_azul));

                    holder.labelText.setTextColor(context.getResources().getColor(R.color.accent));
                    break;
                case 3:
                    if (Build.VERSION.SDK_INT >= 16)
                        holder.midLayout.setBackground(context.getResources().getDrawable(R.drawable.cuponera_negro_pt));
                    else
                        holder.midLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cuponera_negro_pt));

                    if (Build.VERSION.SDK_INT >= 16)
                        holder.labelLayout.setBackground(context.getResources().getDrawable(R.drawable.etiqueta_negra));
                    else
                        holder.labelLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.etiqueta_negra));
                    holder.labelText.setTextColor(context.getResources().getColor(R.color.negro_cuponera));
                    break;
                default:
                    if (Build.VERSION.SDK_INT >= 16)
                        holder.midLayout.setBackground(context.getResources().getDrawable(R.drawable.cuponera_morado));
                    else
                        holder.midLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cuponera_morado));

                    if (Build.VERSION.SDK_INT >= 16)
                        holder.labelLayout.setBackground(context.getResources().getDrawable(R.drawable.etiqueta_morada));
                    else
                        holder.labelLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.etiqueta_morada));

                    holder.labelText.setTextColor(context.getResources().getColor(R.color.morado));
                    break;
            }
        }
        catch (Throwable e){

            if (Build.VERSION.SDK_INT >= 16)
                holder.midLayout.setBackground(context.getResources().getDrawable(R.drawable.cuponera_morado));
            else
                holder.midLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cuponera_morado));

            if (Build.VERSION.SDK_INT >= 16)
                holder.labelLayout.setBackground(context.getResources().getDrawable(R.drawable.etiqueta_morada));
            else
                holder.labelLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.etiqueta_morada));

            holder.labelText.setTextColor(context.getResources().getColor(R.color.morado));
        }

        // A null label clears the text so a recycled row doesn't keep the previous coupon's label.
        if(item.getLabel()!=null){
            holder.labelText.setText(item.getLabel());
        }
        else{
            holder.labelText.setText("");
        }

        // Zoom support with overview mode and a wide viewport lets the page lay out at its own
        // width and start zoomed out to fit the card.
        holder.webView.getSettings().setSupportZoom(true);
        holder.webView.getSettings().setLoadWithOverviewMode(true);
        holder.webView.getSettings().setUseWideViewPort(true);

        holder.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        try{
            // The listener removes itself after the first layout pass, so the width is read once
            // per bind instead of on every later layout.
            holder.webView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        webViewWidth = holder.webView.getWidth();
                        holder.webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            );
        }
        catch (Throwable e){
            Log.e("ERROR: ", e.getMessage());
        }

        // loadUrl runs on every bind, so a row scrolled back into view reloads its coupon page.
        loadCoupon(holder, item.getUrl());
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public void releaseWebView(CouponViewHolder holder){
        holder.webView.clearCache(true);
    }

    /**
     * Sets JavaScript, plugins and the routing client before every load; the CouponWebClient
     * installed here is what handles links tapped inside the coupon page.
     */
    private void loadCoupon(CouponViewHolder holder, String url){
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        holder.webView.setWebViewClient(new CouponWebClient());
        // setMixedContentMode exists from API 21; with MIXED_CONTENT_NEVER_ALLOW, an HTTPS page
        // doesn't load HTTP subresources.
        if (Build.VERSION.SDK_INT >= 21) {
            holder.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        holder.webView.loadUrl(url);
    }

    public static class CouponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView expiresView;
        public RelativeLayout containerLayout;
        public RelativeLayout labelLayout;
        public RelativeLayout midLayout;
        public TextView labelText;
        /**
         * Mirrors the WebView's visibility so onClick can toggle without asking the view;
         * bindHolder sets it from expandedCoupons before each use.
         */
        public int webVisibility = View.GONE;
        public WebView webView = null;
        IndexChangeListener clickListener;


        public CouponViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title_coupon);
            expiresView = (TextView)v.findViewById(R.id.expirates);
            containerLayout = (RelativeLayout) v.findViewById(R.id.container);
            labelLayout = (RelativeLayout) v.findViewById(R.id.label);
            labelText = (TextView) v.findViewById(R.id.label_text);
            webView = (WebView) v.findViewById(R.id.webview);
            // bindHolder replaces this listener with one that first updates the adapter's expanded
            // set and then calls onClick.
            containerLayout.setOnClickListener(this);
            midLayout = (RelativeLayout)v.findViewById(R.id.mid);
        }

        /**
         * Plays slidedown when opening and updown when closing, flips the view's visibility and
         * webVisibility together, then reports the holder's current adapter position, which
         * RecyclerView gives as -1 when the holder is no longer bound.
         */
        @Override
        public void onClick(View view) {
            Animation down  =
                    AnimationUtils.loadAnimation(view.getContext(),
                            R.anim.slidedown);

            Animation up  =
                    AnimationUtils.loadAnimation(view.getContext(),
                            R.anim.updown);

            if(webVisibility == View.VISIBLE){

                webView.startAnimation(up);
                webView.setVisibility(View.GONE);
                webVisibility = View.GONE;
            }
            else{
                webView.startAnimation(down);
                webView.setVisibility(View.VISIBLE);
                webVisibility = View.VISIBLE;
            }

            clickListener.onIndexChanged(getAdapterPosition());

        }
    }

    private class CouponWebClient extends WebViewClient {

        /**
         * Opens the URL with ACTION_VIEW limited to browsable activities; clearing the component
         * and selector leaves resolution to the action, data and category alone. It always returns
         * true, so the WebView does not load the URL itself.
         */
        public boolean openExternal(String url){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            context.startActivity(intent);
            return true;
        }

        /**
         * Returning true stops the WebView from loading the URL and returning false lets it load
         * in place. Links handled by AppUtils.handleDeepLink and merchant-code links return true;
         * only short URLs containing the fixed host string checked below return false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean webkit = true;

            //check if it is a deeplink
            if(AppUtils.handleDeepLink(url, context, null)){
                webkit = true;
            }
            //check if it contains a merchant code
            else {
                try {
                    // A URL with at least five semicolon-separated parts is treated as carrying a
                    // merchant code in its fourth part. For a;b;c;S.m=42;e the fourth part is
                    // S.m=42, and substring(4) drops the four-character prefix to leave 42.
                    String[] array = url.split(";");

                    if (array != null) {

                        if (array.length > 4) {

                            String merchantCode = null;

                            if (array[3].toString().startsWith("S.m=")) {
                                merchantCode = array[3].toString().substring(4); //get the merchant code without S.m=
                            }

                            // When the fourth part lacks the S.m= prefix, the URL goes to an
                            // external browser instead.
                            if (merchantCode == null){
                                webkit = openExternal(url);
                            } else {
                                // The merchant code becomes the m query parameter of a
                                // custom-scheme URI opened with ACTION_VIEW. webkit stays true, so
                                // the WebView does not follow the original link.
                                android.net.Uri webpage = android.net.Uri.parse("shopwallet://?m=" + merchantCode);
                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                context.startActivity(intent);

                            }
                        } else {

                            // URLs with four or fewer parts stay inside the WebView only if they
                            // contain the fixed host string; all others open externally.
                            if (url.contains("shopwallet.example")){
                                webkit = false;
                            }
                            else
                                webkit = openExternal(url);
                        }
                    } else {
                        webkit = openExternal(url);
                    }
                }catch(Exception ex){
                    // Any exception while splitting or starting the activity falls back to opening
                    // the URL externally.
                    Log.e("***", ex.getMessage());
                    webkit = openExternal(url);
                }
            }
            return webkit;
        }
        @Override
        public void onPageFinished(final WebView view, String url) {
        }
    }
}

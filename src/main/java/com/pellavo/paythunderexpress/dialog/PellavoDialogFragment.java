/*
 * Builds and shows one dialog per fragment, then reports what the user chose through
 * appManager.appHelper. newInstance packs a DialogType, the button texts, the message, a numeric
 * dialog id and a parameter table into the fragment arguments. onCreateDialog copies those
 * arguments into static fields and asks the chosen DialogType to build the Dialog. Only CUSTOM
 * reads that state: it fills R.layout.pellavo_dialog, shows or hides parts of it by dialog id, and
 * wires the buttons so that accept() or the cancel path posts a ParamsHolder. Because every field
 * is static, each onCreateDialog overwrites the values that the previous dialog left behind.
 */
package com.pellavo.paythunderexpress.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.TransportesActivity;
import com.pellavo.paythunderexpress.adapter.CardItemAdapter;
import com.pellavo.paythunderexpress.design.CircleTransform;
import com.pellavo.paythunderexpress.holder.EmptyHolder;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.holder.TextHolder;
import com.pellavo.paythunderexpress.model.CardItemData;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

public class PellavoDialogFragment extends android.support.v4.app.DialogFragment {

    private static final Random random = new Random();
    /**
     * Application context, set in onCreateDialog. Static code such as accept() uses it for toasts
     * and string resources, and appHelper register and unregister receive this object, not the
     * activity.
     */
    private static Context context;
    /**
     * The application object cast to ApplicationManager. Its appHelper receives every
     * ParamsHolder, EmptyHolder and TextHolder this class posts.
     */
    private static ApplicationManager appManager;
    /**
     * Set to the fragment whose onCreateDialog ran most recently.
     */
    private static PellavoDialogFragment instance;
    /**
     * Id taken from the arguments. It decides which views CUSTOM shows, which checks the accept
     * button runs and which branch of accept() posts. An id with no branch, such as 13, gets the
     * plain layout, and pressing accept posts nothing.
     */
    private static int dialogId;
    private static String okText;
    /**
     * When this is null, CUSTOM hides the cancel button altogether, so the dialog can then only be
     * closed through accept or outside callers.
     */
    private static String cancelText;
    private static String messageText;
    /**
     * Table from the arguments. For ids 9, 15, 17, 18, 19 and 20, accept() replaces it with a
     * fresh table, and the cancel paths post whatever table it holds at that moment.
     */
    private static Hashtable<String, Object> params;
    /**
     * Looked up only for id 9. The accept handler reads it later through this static reference.
     */
    private static EditText paycodeField;
    /**
     * Trimmed code from paycodeField. It is set only when the accept handler runs for id 9.
     */
    private static String paycode = null;
    /**
     * Bound for ids 15 and 19. The accept handler rounds its star value into ratingValue.
     */
    private static RatingBar ratingBar;
    /**
     * Stays -1 until the accept handler for id 15 or 19 sets it. The handler rejects values below
     * 1, so accept() sends only 1 or more.
     */
    private static int ratingValue = -1;
    private static EditText opinionField;
    /**
     * Shown only for id 12, holding the HTML amount from "amount_to_pay".
     */
    private static TextView amountView;
    private static String opinion = null;

    /**
     * The taxi fields below are copied out of params by ids 17, 18, 19 and 20 to fill the layout.
     * Of them, accept() sends back only taxiId (ids 17 and 20) and serviceId (id 19).
     */
    private static String avatarUrl;
    private static String driverName;
    private static String taxiId;
    private static String distance;
    private static String info;
    private static String plate;
    private static String licence;
    private static String brand;
    private static String model;
    private static String taxiTime;
    private static String serviceId;
    /**
     * Reset to 0.0 before each parse in ids 17 and 18. Without the reset, a bad "taxi.rating"
     * would keep the previous dialog's value, because this field is static.
     */
    private static Double rating = 0.0;
    /**
     * The filter and category values are parsed with Integer.parseInt. A null or non-numeric
     * string throws, which sends the whole branch to its catch.
     */
    private static int petFilter;
    private static int accessibilityFilter;
    private static int categoryFilter;
    private static ArrayList<CardItemData> cards;
    /**
     * Object stored under "taxi.adapter" and cast to TransportesActivity. Id 20 hands it the card
     * spinner and the note field so that it can read them later.
     */
    private static TransportesActivity taxiAdapter;

    /** Whether the dialog may be swiped away (the dialog library's option; on by default). */
    private boolean dismissible = true;

    /**
     * Stores the flag on this instance, unlike the static dialog state.
     */
    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    // Called when the dialog is swiped away (flag: towards the right). Cancels the dialog;
    // returning true would keep it open.
    public boolean b(boolean flag) {
        // Delegates everything to cancel(), so a swipe posts -1, unregisters and dismisses exactly
        // as cancel() does.
        cancel();
        return false;
    }

    @Override
    public void onDestroy() {
        // Only calls through. The static fields keep their values after the fragment is destroyed.
        super.onDestroy();
    }

    /**
     * Every DialogType constant implements this. The fragment argument lets the CUSTOM button
     * handlers dismiss their owner.
     */
    private interface DialogFactory {
        public Dialog createDialog(Context context, PellavoDialogFragment fragment);
    }

    /**
     * Enum constants are Serializable, which lets newInstance store the style in the argument
     * Bundle. Except for CUSTOM, every constant builds a dialog with literal texts and null
     * listeners, ignoring okText, cancelText, messageText and params, so its buttons post nothing.
     */
    public enum DialogType implements DialogFactory {
        APPCOMPAT {
            @Override
            public Dialog createDialog(Context context, final PellavoDialogFragment fragment) {
                return new AlertDialog.Builder(context).setTitle("Title").setMessage("Message")
                        .setIcon(R.drawable.ic_launcher).setPositiveButton("OK", null).setNegativeButton("Cancel", null)
                        .create();
            }
        },
        APPCOMPAT_LIST {
            @Override
            public Dialog createDialog(Context context, final PellavoDialogFragment fragment) {
                return new AlertDialog.Builder(context).setTitle("Title").setIcon(R.drawable.ic_launcher)
                        .setItems(new String[] {
                                "Item 1", "Item 2", "Item 3", "Item 4", "Item 5",
                                "Item 6", "Item 7", "Item 8", "Item 9", "Item 10" }, null)
                        .setPositiveButton("OK", null).setNegativeButton("Cancel", null).create();
            }
        },
        /**
         * Same as APPCOMPAT, but built with the framework android.app.AlertDialog instead of the
         * support-library one.
         */
        DEFAULT {
            @Override
            public Dialog createDialog(Context context, final PellavoDialogFragment fragment) {
                return new android.app.AlertDialog.Builder(context).setTitle("Title").setMessage("Message")
                        .setIcon(R.drawable.ic_launcher).setPositiveButton("OK", null).setNegativeButton("Cancel", null)
                        .create();
            }
        },
        /**
         * Same list as APPCOMPAT_LIST, built with the framework builder.
         */
        DEFAULT_LIST {
            @Override
            public Dialog createDialog(Context context, final PellavoDialogFragment fragment) {
                return new android.app.AlertDialog.Builder(context).setTitle("Title").setIcon(R.drawable.ic_launcher)
                        .setItems(new String[] {
                                "Item 1", "Item 2", "Item 3", "Item 4", "Item 5",
                                "Item 6", "Item 7", "Item 8", "Item 9", "Item 10" }, null)
                        .setPositiveButton("OK", null).setNegativeButton("Cancel", null).create();
            }
        },
        PROGRESS {
            @Override
            public Dialog createDialog(Context context, final PellavoDialogFragment fragment) {
                // Title and message are literals. Nothing in this class updates or closes the
                // progress dialog.
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setTitle("Title");
                dialog.setMessage("Message");
                return dialog;
            }
        },
        DATE {
            @Override
            public Dialog createDialog(Context context, final PellavoDialogFragment fragment) {
                // Starts on today's date in the device's default time zone. Calendar.MONTH is
                // zero-based, as DatePickerDialog expects, so March arrives as 2.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                return new DatePickerDialog(context, null, year, month, day);
            }
        },
        TIME {
            @Override
            public Dialog createDialog(Context context, final PellavoDialogFragment fragment) {
                Calendar cal = Calendar.getInstance();
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                // The true argument selects 24-hour mode, so a quarter past two in the afternoon
                // shows as 14:15.
                return new TimePickerDialog(context, null, hourOfDay, minute, true);
            }
        },
        CUSTOM {
            @Override
            public Dialog createDialog(final Context context, final PellavoDialogFragment fragment) {

                // Registers the static application context before any handler exists. Every button
                // path in this dialog later unregisters the same object.
                appManager.appHelper.register(PellavoDialogFragment.context);

                final AppCompatDialog dialog = new AppCompatDialog(context);

                // The content view has to be set before any findViewById call; otherwise every
                // lookup below would return null.
                dialog.setContentView(R.layout.pellavo_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.fragment_bg);

                final TextView tv_msg = ((TextView) dialog.findViewById(R.id.tv_message));
                // Plain text first. Id 13 replaces it with HTML, and ids 17 to 20 hide this view.
                tv_msg.setText(messageText);

                // Ids 7, 11, 12 and 21 through 28 each hide the datos block, leaving the message
                // and buttons. Each check is independent, so an id can match several blocks: 12
                // also shows the amount further down.
                if (dialogId == 7 || dialogId == 11) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 9) {
                    // Kept in a static field because the accept handler, created later in this
                    // method, validates its text.
                    paycodeField = (EditText) dialog.findViewById(R.id.code);
                    paycodeField.setVisibility(View.VISIBLE);
                }

                if (dialogId == 12) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 23) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 22) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 25) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 28) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 24) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 21) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 26) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                if (dialogId == 27) {
                    LinearLayout dialog_data = dialog.findViewById(R.id.datos);
                    dialog_data.setVisibility(View.GONE);
                }

                // Unlike id 19, this bar keeps the rating and indicator setting from the layout,
                // and this branch sets no labels.
                if (dialogId == 15) {
                    ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
                    ratingBar.setVisibility(View.VISIBLE);

                    opinionField = (EditText) dialog.findViewById(R.id.opinion);
                    opinionField.setVisibility(View.VISIBLE);
                }

                // Id 20 shows the driver as a header line and lets the user pick a card and type a
                // note. All of it sits in one try, so any failure skips the rest of the branch.
                if (dialogId == 20) {
                    try {
                        dialog.setCanceledOnTouchOutside(true);

                        // Kept so that accept() can send it back as "taxi.id".
                        taxiId = (String) params.get("taxi.id");

                        avatarUrl = (String) params.get("taxi.avatar");
                        driverName = (String) params.get("taxi.nombre");
                        // Unchecked generic cast. Only the ArrayList type itself is checked at
                        // runtime, so wrong element types would fail later inside the adapter.
                        cards = (ArrayList<CardItemData>) params.get("taxi.tarjetas");
                        taxiAdapter = (TransportesActivity) params.get("taxi.adapter");

                        TextView dur = ((TextView) dialog.findViewById(R.id.duration)); //No la usamos en este layout
                        dur.setVisibility(View.GONE);

                        final TextView lbl_info = ((TextView) dialog.findViewById(R.id.lbl_info));
                        lbl_info.setText(driverName);
                        lbl_info.setTextColor(context.getResources().getColor(R.color.primary));
                        lbl_info.setPadding(25, 0, 0, 0);
                        lbl_info.setGravity(Gravity.LEFT);
                        lbl_info.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_user), null, null, null);

                        tv_msg.setVisibility(View.GONE);

                        // Without an avatar URL the logo view keeps its layout image and size.
                        // LayoutParams sizes are pixels, so 150 means 150 px at any density.
                        if (avatarUrl != null) {
                            ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_logo);
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = 150;
                            layoutParams.height = 150;
                            imageView.setLayoutParams(layoutParams);
                            // Picasso loads asynchronously, so the image appears after the dialog
                            // has been returned and shown.
                            Picasso.with(context).load(avatarUrl).transform(new CircleTransform()).into(imageView);
                        }
                        LinearLayout dialog_data = (LinearLayout) dialog.findViewById(R.id.datos);
                        dialog_data.setVisibility(View.GONE);

                        final LinearLayout separator = (LinearLayout) dialog.findViewById(R.id.separator);
                        separator.setVisibility(View.VISIBLE);

                        final LinearLayout obs = (LinearLayout) dialog.findViewById(R.id.obs);
                        obs.setVisibility(View.VISIBLE);
                        obs.setPadding(25, 0, 0, 0);

                        Spinner spinnerObs = ((Spinner) dialog.findViewById(R.id.spinner_obs));
                        // The spinner lists the cards from "taxi.tarjetas", with taxiAdapter
                        // passed as the adapter's first argument.
                        spinnerObs.setAdapter(new CardItemAdapter(taxiAdapter, R.layout.card_row, R.id.text2, cards));
                        // The screen's order (requestService) reads the card chosen here.
                        taxiAdapter.cardSpinner = spinnerObs;

                        EditText editObs = (EditText) dialog.findViewById(R.id.edit_obs);
                        editObs.setVisibility(View.VISIBLE);
                        editObs.setPadding(15, 0, 0, 20);
                        // The order reads the note typed here, as it reads the card.
                        taxiAdapter.obsField = editObs;

                    } catch (Throwable t){
                        // A missing view, a bad cast or a missing key lands here. The -1 post
                        // reports the failure, yet building continues below, and the partly filled
                        // dialog is still returned and shown.
                        Log.e("Error", t.getMessage());
                        Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                        appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
                    }

                }

                // Id 19 shows the driver and car and asks for a star rating and an opinion. It
                // reads serviceId so that accept() can send it with the rating.
                if (dialogId == 19) {
                    try {
                        dialog.setCanceledOnTouchOutside(true);

                        avatarUrl = (String) params.get("taxi.avatar");
                        driverName = (String) params.get("taxi.nombre");
                        plate = (String) params.get("taxi.matricula");
                        licence = (String) params.get("taxi.licencia");
                        serviceId = (String) params.get("taxi.id.servicio");
                        String car = (String) params.get("taxi.coche");

                        TextView dur = ((TextView) dialog.findViewById(R.id.duration)); //No la usamos en este layout
                        dur.setVisibility(View.GONE);

                        TextView lbl_info = ((TextView) dialog.findViewById(R.id.lbl_info)); //No la usamos en este layout
                        lbl_info.setVisibility(View.GONE);

                        tv_msg.setVisibility(View.GONE);

                        if (avatarUrl != null) {
                            ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_logo);
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = 150;
                            layoutParams.height = 150;
                            imageView.setLayoutParams(layoutParams);
                            Picasso.with(context).load(avatarUrl).transform(new CircleTransform()).into(imageView);
                        }
                        LinearLayout dialog_data = (LinearLayout) dialog.findViewById(R.id.datos);
                        dialog_data.setVisibility(View.VISIBLE);

                        TextView name = (TextView) dialog.findViewById(R.id.tv_nombre);
                        name.setText(driverName);

                        TextView car_info = (TextView) dialog.findViewById(R.id.tv_coche);
                        // String concatenation turns a missing value into the text "null". For
                        // example, car "A", plate "1" and licence "2" become "A\n1 - 2".
                        car_info.setText(car + "\n" + plate + " - " + licence);

                        LinearLayout filters = (LinearLayout) dialog.findViewById(R.id.filtros);
                        filters.setVisibility(View.GONE);

                        final LinearLayout separator = (LinearLayout) dialog.findViewById(R.id.separator);
                        separator.setVisibility(View.VISIBLE);

                        TextView lb_rate = (TextView) dialog.findViewById(R.id.lb_rate);
                        lb_rate.setVisibility(View.VISIBLE);

                        ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
                        ratingBar.setVisibility(View.VISIBLE);
                        // Makes the bar editable and clears it to 0. The accept handler therefore
                        // refuses to close until the user picks at least one star.
                        ratingBar.setIsIndicator(false);

                        ratingBar.setRating(0);

                        TextView lb_opi = (TextView) dialog.findViewById(R.id.lb_opi);
                        lb_opi.setVisibility(View.VISIBLE);

                        opinionField = (EditText) dialog.findViewById(R.id.opinion);
                        opinionField.setVisibility(View.VISIBLE);


                    } catch (Throwable t){
                        Log.e("Error", t.getMessage());
                        Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                        appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
                    }

                }

                // Id 17 shows one nearby taxi: distance, driver, car, rating, filter icons and a
                // category icon. A parse failure in the filter fields aborts the branch before any
                // view is filled.
                if (dialogId == 17) { //TAXI CERCANO
                    try {
                        dialog.setCanceledOnTouchOutside(true);

                        taxiId = (String) params.get("taxi.id");

                        avatarUrl = (String) params.get("taxi.avatar");
                        distance = (String) params.get("taxi.distance");
                        driverName = (String) params.get("taxi.nombre");
                        info = (String) params.get("taxi.info");
                        plate = (String) params.get("taxi.matricula");
                        licence = (String) params.get("taxi.licencia");
                        brand = (String) params.get("taxi.marca");
                        model = (String) params.get("taxi.modelo");
                        // Cleared before parsing, because the field is static and would otherwise
                        // carry the previous dialog's rating.
                        rating = 0.0;
                        petFilter = Integer.parseInt((String) params.get("taxi.filtro.mascotas"));
                        accessibilityFilter = Integer.parseInt((String) params.get("taxi.filtro.accesibilidad"));
                        categoryFilter = Integer.parseInt((String) params.get("taxi.categoria"));

                        // Only this parse reads the rating, and its own catch leaves 0.0 for a bad
                        // value. Further down, the rating bar shows the value parsed here.
                        try {
                            rating = Double.valueOf((String) params.get("taxi.rating"));
                        } catch (Throwable t) {
                            Log.e("Error", "Rating value not valid");
                        }

                        if (avatarUrl != null) {
                            ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_logo);
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = 150;
                            layoutParams.height = 150;
                            imageView.setLayoutParams(layoutParams);
                            Picasso.with(context).load(avatarUrl).transform(new CircleTransform()).into(imageView);
                        }

                        TextView view_distance = ((TextView) dialog.findViewById(R.id.lbl_info));
                        // Parses "taxi.distance" again rather than using the distance field,
                        // treats it as kilometres and truncates to whole metres. "2.75" gives 2750
                        // and shows "2 km", since integer division drops the rest. "0.4567" gives
                        // 456 and shows "456 m".
                        int dist = (int) (Double.valueOf((String) params.get("taxi.distance")) * 1000);
                        if (dist >= 1000) {
                            view_distance.setText((dist / 1000) + " km");
                        } else {
                            view_distance.setText(dist + " m");
                        }
                        view_distance.setTextColor(context.getResources().getColor(R.color.primary));


                        tv_msg.setVisibility(View.GONE);

                        LinearLayout dialog_data = (LinearLayout) dialog.findViewById(R.id.datos);
                        dialog_data.setVisibility(View.VISIBLE);

                        TextView name = (TextView) dialog.findViewById(R.id.tv_nombre);
                        name.setText(driverName);

                        TextView car_info = (TextView) dialog.findViewById(R.id.tv_coche);
                        car_info.setText(brand + " - " + model + "\n" + plate + " - " + licence);

                        RatingBar ratingbar = (RatingBar) dialog.findViewById(R.id.ratingBar);
                        ratingbar.setVisibility(View.VISIBLE);
                        // A missing or invalid "taxi.rating" shows as 0, as tolerated above.
                        ratingbar.setRating(rating.floatValue());

                        if (petFilter == 1) {
                            ImageView mascotas = (ImageView) dialog.findViewById(R.id.img_mascotas);
                            mascotas.setVisibility(View.VISIBLE);
                        }
                        if (accessibilityFilter == 1) {
                            ImageView adaptado = (ImageView) dialog.findViewById(R.id.img_adaptado);
                            adaptado.setVisibility(View.VISIBLE);
                        }

                        // Category 0, 1 or 2 picks an icon to the left of the car text. Any other
                        // value leaves the text without one.
                        switch (categoryFilter) {
                            case 0:
                                car_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_normal, 0, 0, 0);
                                break;
                            case 1:
                                car_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_exe, 0, 0, 0);
                                break;
                            case 2:
                                car_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eco, 0, 0, 0);
                                break;
                        }

                    } catch (Throwable t){
                        Log.e("Error", t.getMessage());
                        Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                        appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
                    }

                }

                // Id 18 shows the taxi on its way: travel time, driver, car and rating, plus
                // separate cancel and call controls. There is no avatar.
                if (dialogId == 18) { //TAXI EN CAMINO
                    try {
                        dialog.setCanceledOnTouchOutside(true);

                        taxiTime = (String) params.get("taxi.time");
                        driverName = (String) params.get("taxi.nombre");
                        plate = (String) params.get("taxi.matricula");
                        licence = (String) params.get("taxi.licencia");
                        brand = (String) params.get("taxi.marca");
                        model = (String) params.get("taxi.modelo");
                        // Final so that the call listener below can capture it.
                        final String phone = (String) params.get("taxi.telefono");
                        rating = 0.0;
                        petFilter = Integer.parseInt((String) params.get("taxi.filtro.mascotas"));
                        accessibilityFilter = Integer.parseInt((String) params.get("taxi.filtro.accesibilidad"));
                        categoryFilter = Integer.parseInt((String) params.get("taxi.categoria"));

                        ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_logo); //No hay imagen en este layout
                        imageView.setVisibility(View.GONE);

                        TextView duration = ((TextView) dialog.findViewById(R.id.duration));
                        duration.setVisibility(View.VISIBLE);
                        // Moves the minutes onto a second line when the time has hours: "1h 20
                        // min" becomes "1h\n20 min". A time without "h" gets extra padding
                        // instead. A time with "h" but no following space stays unchanged.
                        if (taxiTime.contains("h")) {
                            taxiTime = taxiTime.replace("h ", "h\n");
                        } else {
                            duration.setPadding(10, 25, 10, 25);
                        }

                        duration.setText(taxiTime);

                        TextView lbl_info = ((TextView) dialog.findViewById(R.id.lbl_info)); //No la usamos en este layout
                        lbl_info.setVisibility(View.GONE);

                        LinearLayout cancel_call = (LinearLayout) dialog.findViewById(R.id.cancelcall); //Mostramos los botones de cancelar llamar
                        cancel_call.setVisibility(View.VISIBLE);

                        TextView cancelar = (TextView) dialog.findViewById(R.id.cancelar);
                        // Posts an EmptyHolder and unregisters, but does not dismiss the fragment
                        // itself.
                        cancelar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EmptyHolder e = null;
                                e = new EmptyHolder();
                                appManager.appHelper.post(e);
                                appManager.appHelper.unregister(PellavoDialogFragment.context);
                            }
                        });

                        ImageView llamar = (ImageView) dialog.findViewById(R.id.llamar);
                        // Posts a TextHolder carrying "taxi.telefono" and unregisters. Like
                        // cancelar, it leaves dismissal to others.
                        llamar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextHolder t = new TextHolder();
                                t.setText(phone);
                                appManager.appHelper.post(t);
                                appManager.appHelper.unregister(PellavoDialogFragment.context);
                            }
                        });

                        tv_msg.setVisibility(View.GONE);

                        LinearLayout dialog_data = (LinearLayout) dialog.findViewById(R.id.datos);
                        dialog_data.setVisibility(View.VISIBLE);

                        TextView name = (TextView) dialog.findViewById(R.id.tv_nombre);
                        name.setText(driverName);

                        TextView car_info = (TextView) dialog.findViewById(R.id.tv_coche);
                        car_info.setText(brand + " - " + model + "\n" + plate + " - " + licence);

                        RatingBar ratingbar = (RatingBar) dialog.findViewById(R.id.ratingBar);
                        ratingbar.setVisibility(View.VISIBLE);
                        // Same tolerant parse as in id 17: a missing or malformed value leaves the
                        // 0.0 set above.
                        try {
                            rating = Double.valueOf((String) params.get("taxi.rating"));
                        } catch (Throwable t) {
                            Log.e("Error", "Rating value not valid");
                        }
                        ratingbar.setRating(rating.floatValue());

                        if (petFilter == 1) {
                            ImageView mascotas = (ImageView) dialog.findViewById(R.id.img_mascotas);
                            mascotas.setVisibility(View.VISIBLE);
                        }
                        if (accessibilityFilter == 1) {
                            ImageView adaptado = (ImageView) dialog.findViewById(R.id.img_adaptado);
                            adaptado.setVisibility(View.VISIBLE);
                        }

                        switch (categoryFilter) {
                            case 0:
                                car_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_normal, 0, 0, 0);
                                break;
                            case 1:
                                car_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_exe, 0, 0, 0);
                                break;
                            case 2:
                                car_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eco, 0, 0, 0);
                                break;
                        }

                    } catch (Throwable t){
                        Log.e("Error", t.getMessage());
                        Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                        appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
                    }

                }

                // Id 12 renders "amount_to_pay" as HTML. A failure here is only logged, with no -1
                // post, unlike the taxi branches.
                if (dialogId == 12) {
                    try {
                        String a_p = (String) params.get("amount_to_pay");
                        amountView = (TextView) dialog.findViewById(R.id.tv_amount);
                        amountView.setText(Html.fromHtml(a_p));
                        amountView.setVisibility(View.VISIBLE);
                    } catch (Throwable t){
                        Log.e("Error", t.getMessage());
                    }
                }

                if (dialogId == 13) {
                    try {
                        // Replaces the plain message set earlier with its HTML rendering, for id
                        // 13 only.
                        tv_msg.setText(Html.fromHtml(messageText));
                    } catch (Throwable t){
                        Log.e("Error", t.getMessage());
                    }
                }

                final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                // A plain float passed to setTextSize is read in sp, so 18 scales with the user's
                // font setting.
                if (dialogId == 19 || dialogId == 20) {
                    cancel.setTextColor(context.getResources().getColor(R.color.white));
                    cancel.setTextSize(18);
                    cancel.setAllCaps(true);
                }
                if (cancelText == null) {
                    cancel.setVisibility(View.GONE);
                } else {
                    cancel.setText(cancelText);
                    // Reports cancellation with -1 and the current params.
                    // dismissAllowingStateLoss avoids the IllegalStateException that dismiss()
                    // throws once the activity has saved its state.
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
                            appManager.appHelper.unregister(PellavoDialogFragment.context);
                            fragment.dismissAllowingStateLoss();
                        }
                    });
                }

                final Button accept = (Button) dialog.findViewById(R.id.btn_accept);
                accept.setText(okText);

                // Ids 17 to 20 get white text on the accept button. Ids 19 and 20 also get the
                // larger, uppercase style that was applied to cancel.
                if (dialogId == 17 || dialogId ==  18 || dialogId ==  19 || dialogId ==  20) { //TEXTO BLANCO
                    accept.setTextColor(context.getResources().getColor(R.color.white));
                    if (dialogId ==  19 || dialogId ==  20) {
                        accept.setTextSize(18);
                        accept.setAllCaps(true);
                    }
                }

                // Validation failures return early and leave the dialog open. Otherwise accept()
                // posts the result, then the handler unregisters and dismisses, in that order.
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (dialogId == 9) {
                                paycode = paycodeField.getText().toString().trim();
                                // For example, " 12 " trims to "12", which has length 2 and is
                                // rejected, while "1234" passes.
                                if (paycode.isEmpty() || paycode.length() < 4) {
                                    Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.invalid_paycode), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else if (dialogId == 15) { //VENTANA DE OPINION
                                // Math.round on the float rating: 0.5 stars rounds to 1 and
                                // passes, while 0.4 rounds to 0 and is refused.
                                ratingValue = Math.round(ratingBar.getRating());
                                opinion = opinionField.getText().toString().trim(); //No bloqueamos para que escriba algo.
                                if (ratingValue < 1) {
                                    Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }else if (dialogId == 19) { //VENTANA OPINION SERVICIO
                                ratingValue = Math.round(ratingBar.getRating());
                                opinion = opinionField.getText().toString().trim(); //No bloqueamos para que escriba algo.
                                if (ratingValue < 1) {
                                    Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        } catch (Throwable t) {
                            // This catch does not return, so after the toast the handler still
                            // falls through to accept() and dismisses the dialog.
                            Toast.makeText(PellavoDialogFragment.context, PellavoDialogFragment.context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                            Log.e("Error", t.getMessage());
                        }

                        accept();
                        appManager.appHelper.unregister(PellavoDialogFragment.context);
                        fragment.dismissAllowingStateLoss();
                    }
                });

                // Applied last, so it overrides the true set by ids 17 to 20. Every CUSTOM dialog
                // therefore ends up not cancelable by touching outside.
                dialog.setCanceledOnTouchOutside(false);

                return dialog;
            }
        };
    }

    /**
     * Stores every value in the argument Bundle, so a fragment rebuilt by the system gets the same
     * style, texts, id and table back through onCreateDialog. The id is autoboxed to an Integer.
     */
    public static PellavoDialogFragment newInstance(DialogType style, String okText, String cancelText, String msg,
                                                       int id, Hashtable<String, Object> p) {
        PellavoDialogFragment fragment = new PellavoDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", style);
        args.putSerializable("ok_text", okText);
        args.putSerializable("cancel_text", cancelText);
        args.putSerializable("message_text", msg);
        args.putSerializable("id", id);
        args.putSerializable("params", p);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Runs on every creation, including recreation. The static fields must be filled before
        // createDialog, because CUSTOM reads them while building.
        final DialogType type = (DialogType) getArguments().getSerializable("type");
        okText = (String) getArguments().getSerializable("ok_text");
        cancelText = (String) getArguments().getSerializable("cancel_text");
        messageText = (String) getArguments().getSerializable("message_text");
        dialogId = (int) getArguments().getSerializable("id");
        params = (Hashtable<String, Object>) getArguments().getSerializable("params");

        // The application object must be an ApplicationManager; any other Application class would
        // make this cast throw.
        appManager = (ApplicationManager) getActivity().getApplicationContext();
        context = getActivity().getApplicationContext();
        instance = this;
        // Builds with the activity rather than the stored application context, because a dialog
        // window needs an activity token and theme.
        return type.createDialog(getActivity(), this);
    }

    //Función para cada botón de aceptar con un dialogId
    public static void accept() {
        AppUtils.logMessage("###VENTANA-INFO", " -ACCEPT- " + dialogId);
        if (dialogId == 9) {
            try {
                params = new Hashtable<String,Object>();
                // Never null here, because the accept handler rejected empty and short codes
                // before calling.
                params.put("paycode", paycode);
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, params));
            } catch(Throwable t){
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
            }
        }
        if (dialogId == 15) { //VENTANA OPINION
            try {
                AppUtils.logMessage("###VENTANA-TYPE_RATING", " -RATING- " + ratingValue);
                AppUtils.logMessage("###VENTANA-TYPE_RATING", " -OPINION- " + opinion);
                params = new Hashtable<String,Object>();
                // Sent as text: a rating of 4 stars is posted as "4".
                params.put("service.rate", String.valueOf(ratingValue));
                params.put("service.opinion", opinion);
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, params));
            } catch(Throwable t){
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
            }
        }
        if (dialogId == 17) { //SELECCION DE TAXI CERCANO
            try {
                params = new Hashtable<String,Object>();
                // Hashtable rejects null values. A null taxiId throws here and takes the catch,
                // which posts -1 with the new, still empty table.
                params.put("taxi.id", taxiId);
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, params));
            } catch(Throwable t){
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
            }
        }
        if (dialogId == 20) { //CONFIRMACIÓN DE TAXI SELECCIONADO
            try {
                params = new Hashtable<String,Object>();
                params.put("taxi.id", taxiId);
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, params));
            } catch(Throwable t){
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
            }
        }
        if (dialogId == 18) { //TAXI EN CAMINO
            try {
                params = new Hashtable<String,Object>();
                // Posts -1 even on accept, with an empty table instead of the original params.
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
            } catch(Throwable t){
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
            }
        }
        if (dialogId == 19) { //VENTANA OPINION SERVICIO
            try {
                params = new Hashtable<String,Object>();
                params.put("taxi.id.servicio", serviceId);
                params.put("service.rate", String.valueOf(ratingValue));
                // Reads the field's raw text, untrimmed, whereas id 15 sends the trimmed opinion
                // captured by the accept handler.
                params.put("service.opinion", opinionField.getText().toString());
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, params));
            } catch(Throwable t){
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
            }
        }
        if (dialogId == 7) {
            try {
                // These ids carry nothing back, so the table argument is null on both the success
                // path and the failure path.
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch(Throwable t){
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 11) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 12) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 22) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 24) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 21) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 26) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 27) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 23) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 25) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }
        if (dialogId == 28) {
            try {
                appManager.appHelper.post(new ParamsHolder(dialogId, 0, null));
            } catch (Throwable t) {
                Log.e("Error", t.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                appManager.appHelper.post(new ParamsHolder(dialogId, -1, null));
            }
        }

    }

    /**
     * Reads the static dialogId and params, so it reports on the most recently created dialog. It
     * posts -1, unregisters the application context and dismisses even if state has already been
     * saved.
     */
    public void cancel() {
        appManager.appHelper.post(new ParamsHolder(dialogId, -1, params));
        appManager.appHelper.unregister(context);
        dismissAllowingStateLoss();
    }
}

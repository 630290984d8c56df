/*
 * Builds the signed JSON envelopes sent to the server, collects device, version and location
 * details for them, and maps numeric category and subcategory codes to string-array and drawable
 * resource ids. The signing path is signedBody, which adds user, terminal, date and device fields
 * to the caller's data, then buildSignedRequest, which Base64-encodes that data and signs it
 * through computeSignature; the signature takes its key from getApiKey, which reads the manifest
 * meta-data on first use. The API key cache and the date formatters are static, so every caller
 * shares them. The remaining helpers check network, permission and fingerprint state, format money
 * and times, validate card numbers with the Luhn sum, build the Retrofit service, assemble menu
 * entries and route scanned merchant codes.
 */
package com.pellavo.paythunderexpress.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.wearable.Asset;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.AdminURL;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

/*
 * FUNCIONES INTERNAS DE LA APLICACION
 */
@SuppressLint("SimpleDateFormat")
public class AppUtils  {

    /**
     * Cache for the manifest API key: null means not yet read, and getApiKey fills it on first
     * use. If the meta-data entry is absent the lookup returns null, the cache stays null and the
     * manifest is read again on every later call.
     */
    private static String apiKey = null;
    /**
     * Pattern with no separators: four-digit year, then month, day, hour, minute and second, 14
     * digits in all.
     */
    private static DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Eight digits: day of month, 24-hour hour, minute, second. It holds no month or year, so the
     * same text comes back in any month that reaches the same day and time.
     */
    private static DateFormat shortTimestampFormat = new SimpleDateFormat("ddHHmmss");
    /**
     * Day-first pattern, chosen by getFormattedDateTime when the device language is Spanish.
     */
    private static DateFormat euDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Month-first pattern, used by getFormattedDateTime for every language other than Spanish.
     */
    private static DateFormat usDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");


    // Retorna la versión de la aplicacion (codigo = ej 19)
    public static int getAppVersionCode(Context ctx){
        try{
            // Flags 0 ask for no extra package details, since only versionCode is read.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }catch(PackageManager.NameNotFoundException e){
            // Turns the checked exception into an unchecked one, so callers need no handler. In
            // buildSignedRequest the catch-all swallows it and the envelope is returned without
            // the fields after "p". In addDeviceInfo the call is outside any try, so the exception
            // reaches that method's caller.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    // Formatea monto utilizando la moneda especificada en su formato internacional
    public static String formatCurrency(int amountCents, String country){
        // Cents become units by float division, e.g. 1999 becomes 19.99 and 5 becomes 0.05.
        Float amount = (float)amountCents/100;
        // Currency.getInstance takes an ISO 4217 currency code such as "EUR" and throws
        // IllegalArgumentException for an unknown code. Nothing here catches that exception, so it
        // reaches the caller.
        Currency currencyInstance = Currency.getInstance(country);
        // The formatter comes from the device's default locale, so the symbol position and
        // separators follow the device, while the currency itself comes from the argument.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        // Caps the output at two decimals, matching the cent input. Values are rounded to fit, not
        // truncated.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setCurrency(currencyInstance);
        return numberFormat.format(amount);
    }


    /**
     * Wraps ctx.getPackageName so any throwable, such as a null ctx, yields "" instead of an
     * exception. buildSignedRequest relies on this for its "p" field.
     */
    public static String getPackageName(Context ctx) {
        String p = "";
        try {
            p = ctx.getPackageName();
        } catch (Throwable t) {

        }
        return  p;
    }


    /**
     * Hashes the Base64 payload, the timestamp and the API key joined in that order with no
     * separator. The caller must pass the exact strings it puts in "msg" and "d", because changing
     * any character, the order or the key changes the signature. If getApiKey returns null, Java
     * concatenation appends the text "null".
     */
    public static String computeSignature(String base64Data, String timestamp, Context ctx) {
        String s = "";
        try {
            // Any failure in hashing or key lookup is swallowed, and the signature falls back to
            // "".
            s = CryptoUtils.hash(base64Data + timestamp + getApiKey(ctx));
        } catch (Throwable t) {

        }
        return s;
    }

    public static String getApiKey(Context ctx) {
        // Lazy load without locking. A second thread arriving before the first assignment simply
        // reads the meta-data again and stores the same value.
        if (apiKey == null) {
            apiKey = readApiKeyFromMetadata(ctx);
        }
        return apiKey;
    }


    // Retorna el API key declarado en los metadatos del manifiesto
    private static String readApiKeyFromMetadata(Context ctx) {
        // Returns null when "com.pellavo.API_KEY" is absent from the meta-data bundle, and ""
        // when the package is not found or the application has no meta-data bundle.
        String key = "";
        try {
            // GET_META_DATA is required for ApplicationInfo.metaData to be filled in. Without the
            // flag the bundle is null and the lookup ends in the caught NullPointerException.
            ApplicationInfo ai = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            key = bundle.getString("com.pellavo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return key;
    }

    public static boolean hasPermission(Context ctx, String permission) {
        // True only for PERMISSION_GRANTED. During an incoming IPC call,
        // checkCallingOrSelfPermission also checks the calling process. Otherwise it reflects this
        // app's own grants.
        return (ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Returns the current time in the ddHHmmss pattern, or "" if formatting throws.
     */
    public static String getShortTimestamp() {
        String s = "";
        try {
            Date now = new Date();
            s = shortTimestampFormat.format(now);
        } catch (Exception e) {

        }
        return s;
    }


    // Formatea fecha y hora según Idioma de preferencia
    public static String getFormattedDateTime() {
        String s = "";
        try {
            Date now = new Date();
            Locale l = Locale.getDefault();
            // Only the language code is compared, so any Spanish locale, whatever its country,
            // gets dd/MM/yyyy HH:mm. Every other language gets MM/dd/yyyy HH:mm.
            if (l.getLanguage().equalsIgnoreCase("es")) {
                s = euDateTimeFormat.format(now);
            } else {
                s = usDateTimeFormat.format(now);
            }
        } catch (Exception e) {

        }
        return s;

    }

    /**
     * Luhn check over the string. Digits are read from the right: those at even offsets are added
     * as they are, and those at odd offsets are doubled. Example "79927398713": reversed it is
     * "31789372997"; the even offsets give 3+7+9+7+9+7 = 42; the odd offsets 1, 8, 3, 2, 9 give 2,
     * 7, 6, 4, 9 = 28; 42 + 28 = 70, a multiple of 10, so the result is true. An empty string sums
     * to 0 and passes.
     */
    public static boolean luhnCheck(String creditCard) {
        boolean checked = false;
        // Reversing puts the check digit at index 0, so the even/odd rule lines up with the
        // right-hand end whatever the length.
        String reversed = new StringBuffer(creditCard).reverse().toString();
        int step1 = 0;
        int step2 = 0;
        int index = 0;
        while (index < reversed.length()) {
            // The input must be digits only. Character.digit gives -1 for spaces, dashes and
            // letters, and that -1 still enters the sum.
            int n = Character.digit(reversed.charAt(index), 10);
            if (index % 2 == 0) {
                step1 += n;
            } else {
                step2 += 2*n;
                // Doubling a digit of 5 or more gives 10 to 18. Subtracting 9 equals adding the
                // two digits of that result, e.g. 7 → 14 → 1+4 = 5 = 14−9.
                if (n >= 5) {
                    step2 -= 9;
                }
            }
            index++;
        }
        // Valid only when the combined sum ends in 0.
        if ( (step1 + step2) % 10 == 0) {
            checked = true;
        }
        return checked;
    }


    // Retorna el nombre del fabricante + nombre del modelo del dispositivo
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1",
        // model "X1" gives "Acme X1", and model "Acme X1" gives "Acme Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input returns "" rather than throwing.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character is changed, and the rest is kept as it is. A first character
        // with no uppercase form, such as a digit, comes back unchanged.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    // Revisa disponibilidad de internet
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return ((info != null) && info.isConnected());
    }

    // Muestra un TOAST con el mensaje de error asociado a falta de conexión a internet
    public static void showNoInternetToast(Context ctx) {
        // Toast.makeText needs a thread with a Looper, normally the main thread. The message text
        // comes from the string resources, so it follows the device language.
        Toast toast = Toast.makeText(ctx, ctx.getString(R.string.no_internet), Toast.LENGTH_LONG);
        toast.show();
    }

    // Muestra un TOAST con el mensaje solicitado
    public static void showToast(Context ctx, String msg) {
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        toast.show();
    }


    // Muestra un TOAST con el mensaje de error de imposibilidad de efectuar una operación por falta de i-net
    public static void showNoInternetToOperateToast(Context ctx) {
        Toast toast = Toast.makeText(ctx, ctx.getString(R.string.no_internet_to_operate), Toast.LENGTH_LONG);
        toast.show();
    }

    // Muestra un TOAST con el mensaje de error de imposibilidad de efectuar una operación por falta de i-net
    public static void showNoInternetAdviceToast(Context ctx) {
        Toast toast = Toast.makeText(ctx, ctx.getString(R.string.no_internet_to_operate_advice), Toast.LENGTH_LONG);
        toast.show();
    }


    public static org.json.JSONObject buildSignedRequest(String action, org.json.JSONObject msg, String type, Context ctx) {
        // A null message gives null, not an empty envelope. signedBody then fails when it calls
        // toString on the result.
        if (msg == null) {
            return null;
        }
        String messageContent = msg.toString();

        JSONObject request = new JSONObject();

        try {
            // Base64.DEFAULT inserts a line break every 76 output characters and adds a trailing
            // newline. The signature is computed over this exact string, line breaks included, so
            // the server must hash the "msg" value untouched.
            String encodedMessage = Base64.encodeToString(messageContent.getBytes("UTF-8"), Base64.DEFAULT);
            // One timestamp is read and used for both the "d" field and the signature, so the two
            // always agree.
            String d = DateUtils.formatNow();
            request.put("a", action);                 // Valor de la acción a ejecutar
            request.put("d", d);                      // Fecha/hora
            if (type != null) {
                request.put("t", type);               // Tipo (parametro opcional)
            }
            request.put("p", AppUtils.getPackageName(ctx));
            // getAppVersionCode can throw. The catch below then stops filling the object, and the
            // envelope is returned without "v", "msg" and "s".
            request.put("v", AppUtils.getAppVersionCode(ctx));   // Versión de la aplicación (codigo= ej 19)
            request.put("msg", encodedMessage);
            // The signature covers only the encoded message, the timestamp and the API key. "a",
            // "t", "p" and "v" are sent but not signed.
            request.put("s", AppUtils.computeSignature(encodedMessage, d, ctx));
        } catch (Throwable t) {
        }
        // Errors never give null here: whatever keys were put before a failure are returned.
        return request;
    }


    /**
     * Performs the same steps in the same order as buildSignedRequest, producing the same keys and
     * the same signature scheme. For equal input and the same timestamp the two results match.
     */
    public static org.json.JSONObject buildSignedEnvelope(String action, JSONObject msg, String type, Context ctx) {
        if (msg == null) {
            return null;
        }
        String messageContent = msg.toString();

        JSONObject request = new JSONObject();

        try {
            String encodedMessage = Base64.encodeToString(messageContent.getBytes("UTF-8"), Base64.DEFAULT);
            String d = DateUtils.formatNow();
            request.put("a", action);                 // Valor de la acción a ejecutar
            request.put("d", d);                      // Fecha/hora
            if (type != null) {
                request.put("t", type);               // Tipo (parametro opcional)
            }
            request.put("p", AppUtils.getPackageName(ctx));
            request.put("v", AppUtils.getAppVersionCode(ctx));   // Versión de la aplicación (codigo= ej 19)
            request.put("msg", encodedMessage);
            request.put("s", AppUtils.computeSignature(encodedMessage, d, ctx));
        } catch (Throwable t) {
        }

        return request;
    }



    public static void addDeviceInfo(JSONObject json,Context ctx) {
        // putSafely drops any single failure, so one bad field does not stop the others from being
        // added.
        putSafely(json, "OSType","ANDROID");
        putSafely(json, "OSVersion",""+ Build.VERSION.SDK_INT);
        putSafely(json, "lang", Locale.getDefault().toString()); // Idioma
        putSafely(json, "DeviceId", AppUtils.getDeviceName());               // Nombre del dispositivo
        // Calls ctx.getPackageName directly, not the guarded getPackageName, so a null ctx throws
        // here.
        putSafely(json, "AppPackage", ctx.getPackageName());
        // getAppVersionCode sits outside any try, so its RuntimeException propagates to the caller
        // and the location fields are never added.
        putSafely(json, "AppVersion", "" + AppUtils.getAppVersionCode(ctx));     // Versión de la aplicación (codigo= ej 19)

        // Without a location permission, getLastKnownLocation throws SecurityException. The
        // catch-all then leaves the coordinates out and keeps the fields already added.
        try {
            // Solicitar coordenadas de ubicación del dispositivo
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first, with the network provider as fallback. Both return the last
            // cached fix, which may be old, and no new fix is requested.
            android.location.Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                // Coordinates are stored as strings built by concatenation, not as JSON numbers.
                // Both keys are written only when a fix exists.
                putSafely(json, "UserLong","" + location.getLongitude());          // Longitud del dispositivo
                putSafely(json, "UserLat", "" + location.getLatitude());           // Latitud del dispositivo
            }

        } catch (Throwable t) {

        }

    }


    /**
     * JSONObject.put throws JSONException for a null key or a non-finite number, and such failures
     * are swallowed, leaving dest unchanged. With org.json, a null value removes the key instead
     * of storing it.
     */
    public static void putSafely(org.json.JSONObject dest, String key, Object value) {
        try {
            dest.put(key, value);
        } catch (Throwable t) {

        }
    }


    // Retorna ArrayRes (listado de subcategorias) para una Categoria propia definida por region
    public static int getCategoryArrayRes(int cat) {
        // -1 is returned for any code outside 1 to 32. It is not a valid resource id, so callers
        // must check for it before loading the array.
        int res = -1;
        switch (cat) {
            case 1:
                res = R.array.cat_ocio;
                break;
            case 2:
                res = R.array.cat_textil;
                break;
            case 3:
                res = R.array.cat_joyeria;
                break;
            case 4:
                res = R.array.cat_alimentacion;
                break;
            case 5:
                res = R.array.cat_regalo;
                break;
            case 6:
                res = R.array.cat_electrodomesticos;
                break;
            case 7:
                res = R.array.cat_libreria;
                break;
            case 8:
                res = R.array.cat_optica;
                break;
            case 9:
                res = R.array.cat_automovil;
                break;
            case 10:
                res = R.array.cat_juguetes;
                break;
            case 11:
                res = R.array.cat_farmacias;
                break;
            case 12:
                res = R.array.cat_hoteles;
                break;
            case 13:
                res = R.array.cat_autoescuelas;
                break;
            case 14:
                res = R.array.cat_informatica;
                break;
            case 15:
                res = R.array.cat_sp;
                break;
            case 16:
                res = R.array.cat_belleza;
                break;
            case 17:
                res = R.array.cat_muebles;
                break;
            case 18:
                res = R.array.cat_floristerias;
                break;
            case 19:
                res = R.array.cat_perfumerias;
                break;
            case 20:
                res = R.array.cat_mercado_gastronomico;
                break;
            case 21:
                res = R.array.cat_galeria_arte;
                break;
            case 22:
                res = R.array.cat_telecomunicacion;
                break;
            case 23:
                res = R.array.cat_parking;
                break;
            case 24:
                res = R.array.cat_agencia_publicidad;
                break;
            case 25:
                res = R.array.cat_servicios_financieros;
                break;
            case 26:
                res = R.array.cat_bibliotecas;
                break;
            case 27:
                res = R.array.cat_lugar_religioso;
                break;
            case 28:
                res = R.array.cat_museo;
                break;
            case 29:
                res = R.array.cat_deportes;
                break;
            case 30:
                res = R.array.cat_salud;
                break;
            case 31:
                res = R.array.cat_jardineria;
                break;
            case 32: //Ferreteria
                res = R.array.cat_ferreteria;
                break;
        }
        return res;
    }



    // Retorna ICONO para una Categoria propia definida por region
    public static int getCategoryIconRes(int cat) {
        // Uses the same code range as getCategoryArrayRes, with -1 outside 1 to 32. The codes must
        // stay aligned with the array lookup and with getSubcategoryIconRes, or a category would
        // show the wrong list or icon.
        int res = -1;
        switch (cat) {
            case 1:
                res = R.drawable.ic_ocio;
                break;
            case 2:
                res = R.drawable.ic_textil;
                break;
            case 3:
                res = R.drawable.ic_joyeria;
                break;
            case 4:
                res = R.drawable.ic_alimentacion;
                break;
            case 5:
                res = R.drawable.ic_regalo;
                break;
            case 6:
                res = R.drawable.ic_electrodomesticos;
                break;
            case 7:
                res = R.drawable.ic_libreria;
                break;
            case 8:
                res = R.drawable.ic_optica;
                break;
            case 9:
                res = R.drawable.ic_automovil;
                break;
            case 10:
                res = R.drawable.ic_dice;
                break;
            case 11:
                res = R.drawable.ic_farmacias;
                break;
            case 12:
                res = R.drawable.ic_hotel;
                break;
            case 13:
                res = R.drawable.ic_driving_school;
                break;
            case 14:
                res = R.drawable.ic_computing;
                break;
            case 15:
                res = R.drawable.ic_sp;
                break;
            case 16:
                res = R.drawable.ic_belleza;
                break;
            case 17:
                res = R.drawable.ic_muebles_decoracion;
                break;
            case 18:
                res = R.drawable.ic_florist;
                break;
            case 19:
                res = R.drawable.ic_perfume;
                break;
            case 20:
                res = R.drawable.ic_gastronomic_market;
                break;
            case 21:
                res = R.drawable.ic_art_gallery;
                break;
            case 22:
                res = R.drawable.ic_telecommunications;
                break;
            case 23:
                res = R.drawable.ic_parking;
                break;
            case 24:
                res = R.drawable.ic_graphic_arts;
                break;
            case 25:
                res = R.drawable.ic_financial_services;
                break;
            case 26:
                res = R.drawable.ic_library;
                break;
            case 27:
                res = R.drawable.ic_church;
                break;
            case 28:
                res = R.drawable.ic_museum;
                break;
            case 29:
                res = R.drawable.ic_sports;
                break;
            case 30:
                res = R.drawable.ic_health;
                break;
            case 31:
                res = R.drawable.ic_gardening;
                break;
            case 32: //Ferreteria
                res = R.drawable.ic_crew;
                break;
        }
        return res;
    }


    // Retorna ICONO para una SubCategoria propia definida por region
    public static int getSubcategoryIconRes(int cat, int subcat) {
        // Two-level lookup. An unknown category gives -1, while a known category with an unknown
        // subcat gives that category's fallback icon from its helper. Example: cat 12, subcat 3
        // gives ic_3_hotel; cat 12, subcat 99 gives ic_hotel; cat 40 gives -1.
        int res = -1;
        switch (cat) {
            case 1:
                res = getOcioSubIconRes(subcat);
                break;
            case 2:
                res = getTextilSubIconRes(subcat);
                break;
            case 3:
                res = getJoyeriaSubIconRes(subcat);
                break;
            case 4:
                res = getAlimentacionSubIconRes(subcat);
                break;
            case 5:
                res = getRegaloSubIconRes(subcat);
                break;
            case 6:
                res = getElectrodomesticosSubIconRes(subcat);
                break;
            case 7:
                res = getLibreriaSubIconRes(subcat);
                break;
            case 8:
                res = getOpticaSubIconRes(subcat);
                break;
            case 9:
                res = getAutomovilSubIconRes(subcat);
                break;
            case 10:
                res = getJugueteSubIconRes(subcat);
                break;
            case 11:
                res = getFarmaciasSubIconRes(subcat);
                break;
            case 12:
                res = getHotelSubIconRes(subcat);
                break;
            case 13:
                res = getDrivingSchoolSubIconRes(subcat);
                break;
            case 14:
                res = getComputingSubIconRes(subcat);
                break;
            case 15:
                res = getTransportSubIconRes(subcat);
                break;
            case 16:
                res = getBeautySubIconRes(subcat);
                break;
            case 17:
                res = getFurnitureSubIconRes(subcat);
                break;
            case 18:
                res = getFloristSubIconRes(subcat);
                break;
            case 19:
                res = getPerfumeSubIconRes(subcat);
                break;
            case 20:
                res = getGastronomicSubIconRes(subcat);
                break;
            case 21:
                res = getArtGallerySubIconRes(subcat);
                break;
            case 22:
                res = getTelecomSubIconRes(subcat);
                break;
            case 23:
                res = getParkingSubIconRes(subcat);
                break;
            case 24:
                res = getGraphicArtsSubIconRes(subcat);
                break;
            case 25:
                res = getFinancialSubIconRes(subcat);
                break;
            case 26:
                res = getLibrarySubIconRes(subcat);
                break;
            case 27:
                res = getReligiousSubIconRes(subcat);
                break;
            case 28:
                res = getMuseumSubIconRes(subcat);
                break;
            case 29:
                res = getSportsSubIconRes(subcat);
                break;
            case 30:
                res = getHealthSubIconRes(subcat);
                break;
            case 31:
                res = getGardeningSubIconRes(subcat);
                break;
            case 32:
                res = getCrewSubIconRes(subcat);
                break;

        }
        return res;
    }

    

    //SUBCATEGORIES

    public static int getOcioSubIconRes(int subcat) {
        // Each subcategory helper starts from its category's icon and overrides it only for listed
        // subcat values, so unknown codes, zero and negatives fall back instead of returning -1.
        int res = R.drawable.ic_ocio;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_restaurantes;
                break;
            case 2:
                res = R.drawable.ic_bares;
                break;
            case 3:
                res = R.drawable.ic_comida_rapida;
                break;
            case 4:
                res = R.drawable.ic_zoo;
                break;
            case 5:
                res = R.drawable.ic_cines;
                break;
            case 6:
                res = R.drawable.ic_actividades_urbanas;
                break;
            case 7:
                res = R.drawable.ic_parque_infantil;
                break;
            case 8:
                // Subcategories 4 and 8 use two different drawables, ic_zoo and ic_zoos.
                res = R.drawable.ic_zoos;
                break;
        }
        return res;
    }

    public static int getTextilSubIconRes(int subcat) {
        int res = R.drawable.ic_textil;
        switch (subcat) {
            case 1:
                // Subcategories 1 and 3 map to different drawables, ic_moda_joven_new and
                // ic_moda_joven.
                res = R.drawable.ic_moda_joven_new;
                break;
            case 2:
                res = R.drawable.ic_moda_hombre;
                break;
            case 3:
                res = R.drawable.ic_moda_joven;
                break;
            case 4:
                res = R.drawable.ic_moda_ninos;
                break;
            case 5:
                res = R.drawable.ic_alta_costura;
                break;
            case 6:
                res = R.drawable.ic_sastreria;
                break;
            case 7:
                res = R.drawable.ic_novia;
                break;
            case 8:
                res = R.drawable.ic_peleteria;
                break;
            case 9:
                res = R.drawable.ic_ropa_deportiva;
                break;
            case 10:
                res = R.drawable.ic_ropa_interior;
                break;
            case 11:
                res = R.drawable.ic_vestuario_laboral;
                break;
            case 12:
                res = R.drawable.ic_complementos;
                break;
            case 13:
                res = R.drawable.ic_zapaterias;
                break;
        }
        return res;
    }

    public static int getJoyeriaSubIconRes(int subcat) {
        int res = R.drawable.ic_joyeria;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_alta_joyeria;
                break;
            case 2:
                res = R.drawable.ic_bisuteria;
                break;
            case 3:
                res = R.drawable.ic_empenos;
                break;
        }
        return res;
    }


    public static int getAlimentacionSubIconRes(int subcat) {
        int res = R.drawable.ic_alimentacion;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_supermercados;
                break;
            case 2:
                res = R.drawable.ic_tiendas;
                break;
            case 3:
                res = R.drawable.ic_congelados;
                break;
            case 4:
                res = R.drawable.ic_fruteria;
                break;
            case 5:
                res = R.drawable.ic_panaderia;
                break;
            case 6:
                res = R.drawable.ic_carniceria;
                break;
            case 7:
                res = R.drawable.ic_pescaderia;
                break;
            case 8:
                res = R.drawable.ic_pasteleria;
                break;
            case 9:
                res = R.drawable.ic_bodegas;
                break;
            case 10:
                res = R.drawable.ic_24h;
                break;
        }
        return res;
    }

    public static int getRegaloSubIconRes(int subcat) {
        int res = R.drawable.ic_regalo;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_hogar;
                break;
            case 2:
                res = R.drawable.ic_comics;
                break;
        }
        return res;
    }

    public static int getElectrodomesticosSubIconRes(int subcat) {
        int res = R.drawable.ic_electrodomesticos;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_gran_electrodomestico;
                break;
            case 2:
                res = R.drawable.ic_pequeno_electrodomestico;
                break;
            case 3:
                res = R.drawable.ic_audio_video;
                break;
            case 4:
                res = R.drawable.ic_fotografia;
                break;
            case 5:
                res = R.drawable.ic_climatizacion;
                break;
            case 6:
                res = R.drawable.ic_domotica;
                break;
        }
        return res;
    }

    public static int getLibreriaSubIconRes(int subcat) {
        int res = R.drawable.ic_libreria;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_literaria;
                break;
            case 2:
                res = R.drawable.ic_tecnica;
                break;
            case 3:
                res = R.drawable.ic_prensa;
                break;
        }
        return res;
    }


    public static int getOpticaSubIconRes(int subcat) {
        int res = R.drawable.ic_optica;
        // The switch has no cases, so every subcat value returns the category icon ic_optica.
        switch (subcat) {
        }
        return res;
    }

    public static int getAutomovilSubIconRes(int subcat) {
        int res = R.drawable.ic_automovil;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_talleres;
                break;
            case 2:
                res = R.drawable.ic_neumaticos;
                break;
            case 3:
                res = R.drawable.ic_recambios;
                break;
            case 4:
                res = R.drawable.ic_cars;
                break;
            case 5:
                res = R.drawable.ic_lavaderos;
                break;
            case 6:
                res = R.drawable.ic_itv;
                break;
        }

        return res;
    }

    public static int getJugueteSubIconRes(int subcat) {
        // The fallback is ic_dice, the same icon getCategoryIconRes gives category 10.
        int res = R.drawable.ic_dice;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_educativos;
                break;
            case 2:
                res = R.drawable.ic_maquetas;
                break;
            case 3:
                res = R.drawable.ic_disfraces;
                break;
            case 4:
                res = R.drawable.ic_manualidades;
                break;
            case 5:
                res = R.drawable.ic_toys;
                break;
        }
        return res;
    }

    public static int getFarmaciasSubIconRes(int subcat) {
        // The fallback here is ic_pharmacy, while subcat 1 gives ic_farmacias, the icon
        // getCategoryIconRes uses for category 11.
        int res = R.drawable.ic_pharmacy;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_farmacias;
                break;
            case 2:
                res = R.drawable.ic_parafarmacias;
                break;
            case 3:
                res = R.drawable.ic_herboristerias;
                break;
            case 4:
                res = R.drawable.ic_biotrans;
                break;
        }
        return res;
    }


    public static int getHotelSubIconRes(int subcat) {
        int res = R.drawable.ic_hotel;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_5_hotel;
                break;
            case 2:
                res = R.drawable.ic_4_hotel;
                break;
            case 3:
                res = R.drawable.ic_3_hotel;
                break;
            case 4:
                res = R.drawable.ic_2_hotel;
                break;
            case 5:
                res = R.drawable.ic_1_hotel;
                break;
            case 6:
                res = R.drawable.ic_hostal;
                break;
            case 7:
                res = R.drawable.ic_rural;
                break;
            case 8:
                res = R.drawable.ic_apartment;
                break;
        }
        return res;
    }


    public static int getDrivingSchoolSubIconRes(int subcat) {
        int res = R.drawable.ic_driving_school;

        // No cases are listed, so any subcat returns ic_driving_school.
        switch (subcat) {
        }

        return res;
    }

    public static int getComputingSubIconRes(int subcat) {
        int res = R.drawable.ic_computing;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_venta_equipos;
                break;
            case 2:
                res = R.drawable.ic_venta_componentes;
                break;
            case 3:
                res = R.drawable.ic_reparacion;
                break;
            case 4:
                res = R.drawable.ic_soluciones_it;
                break;
            case 5:
                res = R.drawable.ic_software;
                break;
            // Subcategories 5, 6 and 7 all resolve to ic_software.
            case 6:
                res = R.drawable.ic_software;
                break;
            case 7:
                res = R.drawable.ic_software;
                break;
        }
        return res;
    }


    public static int getTransportSubIconRes(int subcat) {
        // The fallback ic_sp matches category 15 in getCategoryIconRes, which this helper serves
        // through getSubcategoryIconRes.
        int res = R.drawable.ic_sp;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_aeropuertos;
                break;
            case 2:
                res = R.drawable.ic_trenes;
                break;
            case 3:
                res = R.drawable.ic_bus_interurbano;
                break;
            case 4:
                res = R.drawable.ic_bus_urbano;
                break;
            case 5:
                res = R.drawable.ic_taxi;
                break;
            case 6:
                res = R.drawable.ic_bicicleta;
                break;
            case 7:
                res = R.drawable.ic_coches_caballo;
                break;
        }
        return res;
    }


    public static int getBeautySubIconRes(int subcat) {
        int res = R.drawable.ic_belleza;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_peluqueria;
                break;
            case 2:
                res = R.drawable.ic_salon_belleza;
                break;
            case 3:
                res = R.drawable.ic_cirugia_estetica;
                break;
            case 4:
                res = R.drawable.ic_masajes;
                break;
            case 5:
                res = R.drawable.ic_depilacion;
                break;
            case 6:
                res = R.drawable.ic_spa;
                break;
        }
        return res;
    }


    public static int getFurnitureSubIconRes(int subcat) {
        int res = R.drawable.ic_muebles_decoracion;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_mobiliario_general;
                break;
            case 2:
                res = R.drawable.ic_mobiliario_infantil;
                break;
            case 3:
                res = R.drawable.ic_muebles_oficina;
                break;
            case 4:
                res = R.drawable.ic_muebles_ocasion;
                break;
            case 5:
                res = R.drawable.ic_cocinas;
                break;
            case 6:
                res = R.drawable.ic_banos;
                break;
            case 7:
                res = R.drawable.ic_colchones;
                break;
            case 8:
                res = R.drawable.ic_sofas;
                break;
            case 9:
                res = R.drawable.ic_lamparas;
                break;
            case 10:
                res = R.drawable.ic_decoracion;
                break;
        }
        return res;
    }

    public static int getFloristSubIconRes(int subcat) {
        int res = R.drawable.ic_florist;
        // With an empty switch, every subcat gives ic_florist.
        switch (subcat) {
        }
        return res;
    }

    public static int getPerfumeSubIconRes(int subcat) {
        int res = R.drawable.ic_perfume;
        // With an empty switch, every subcat gives ic_perfume.
        switch (subcat) {
        }
        return res;
    }

    public static int getGastronomicSubIconRes(int subcat) {
        int res = R.drawable.ic_gastronomic_market;
        // With an empty switch, every subcat gives ic_gastronomic_market.
        switch (subcat) {
        }
        return res;
    }

    public static int getArtGallerySubIconRes(int subcat) {
        int res = R.drawable.ic_art_gallery;
        // With an empty switch, every subcat gives ic_art_gallery.
        switch (subcat) {
        }
        return res;
    }


    public static int getTelecomSubIconRes(int subcat) {
        int res = R.drawable.ic_telecommunications;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_mobile_services;
                break;
            case 2:
                res = R.drawable.ic_mobile_stores;
                break;
            case 3:
                res = R.drawable.ic_mobile_repair;
                break;
            case 4:
                res = R.drawable.ic_locutorio;
                break;
        }
        return res;
    }


    public static int getParkingSubIconRes(int subcat) {
        int res = R.drawable.ic_parking;
        // With an empty switch, every subcat gives ic_parking.
        switch (subcat) {
        }
        return res;
    }


    public static int getGraphicArtsSubIconRes(int subcat) {
        int res = R.drawable.ic_graphic_arts;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_design;
                break;
            case 2:
                res = R.drawable.ic_3d;
                break;
            case 3:
                res = R.drawable.ic_camara_video;
                break;
        }
        return res;
    }



    public static int getFinancialSubIconRes(int subcat) {
        int res = R.drawable.ic_financial_services;
        // With an empty switch, every subcat gives ic_financial_services.
        switch (subcat) {
        }
        return res;
    }

    public static int getLibrarySubIconRes(int subcat) {
        int res = R.drawable.ic_library;
        // With an empty switch, every subcat gives ic_library.
        switch (subcat) {
        }
        return res;
    }


    public static int getReligiousSubIconRes(int subcat) {
        // The fallback ic_temple differs from the category 27 icon, ic_church, which here is
        // returned only for subcat 3.
        int res = R.drawable.ic_temple;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_mosque;
                break;
            case 2:
                res = R.drawable.ic_cathedral;
                break;
            case 3:
                res = R.drawable.ic_church;
                break;
            case 4:
                res = R.drawable.ic_parroquia;
                break;
            case 5:
                res = R.drawable.ic_ermita;
                break;
            case 6:
                res = R.drawable.ic_synagogue;
                break;
        }
        return res;
    }


    public static int getMuseumSubIconRes(int subcat) {
        int res = R.drawable.ic_museum;

        switch (subcat) {
            // Only subcat 2 is mapped, so 1 and every other value return ic_museum.
            case 2:
                res = R.drawable.ic_botanico;
                break;
        }
        return res;
    }


    public static int getSportsSubIconRes(int subcat) {
        int res = R.drawable.ic_sports;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_gym;
                break;
            case 2:
                res = R.drawable.ic_padel;
                break;
            case 3:
                res = R.drawable.ic_tenis;
                break;
            case 4:
                res = R.drawable.ic_squash;
                break;
            case 5:
                res = R.drawable.ic_futbol;
                break;
            case 6:
                res = R.drawable.ic_basketball;
                break;
            case 7:
                res = R.drawable.ic_deportes_nieve;
                break;
            case 8:
                res = R.drawable.ic_deportes_acuaticos;
                break;
            case 9:
                res = R.drawable.ic_deportes_aereos;
                break;
            case 10:
                res = R.drawable.ic_biking;
                break;
        }
        return res;
    }


    public static int getHealthSubIconRes(int subcat) {
        int res = R.drawable.ic_health;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_hospital;
                break;
            case 2:
                res = R.drawable.ic_hospital_privado;
                break;
            case 3:
                res = R.drawable.ic_centro_salud;
                break;
            case 4:
                res = R.drawable.ic_dentistas;
                break;
            case 5:
                res = R.drawable.ic_estimulacion;
                break;
        }
        return res;
    }


    public static int getGardeningSubIconRes(int subcat) {
        int res = R.drawable.ic_gardening;
        // With an empty switch, every subcat gives ic_gardening.
        switch (subcat) {
        }
        return res;
    }

    public static int getCrewSubIconRes(int subcat) {
        // The fallback ic_crew is the icon getCategoryIconRes returns for category 32.
        int res = R.drawable.ic_crew;
        switch (subcat) {
            case 1:
                res = R.drawable.ic_hammer;
                break;
            case 2:
                res = R.drawable.ic_drill;
                break;
            case 3:
                res = R.drawable.ic_blocks;
                break;
            case 4:
                res = R.drawable.ic_projects;
                break;
            case 5:
                res = R.drawable.ic_camera;
                break;
            case 6:
                res = R.drawable.ic_architecture;
                break;
        }
        return res;
    }



    // Registro de mensajes desactivado
    /** The device's last known place, from GPS or else the network; null when none or not allowed. */
    public static android.location.Location lastKnownLocation(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            android.location.Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider is queried only when GPS has no cached fix. Both may be null,
            // and then null is returned.
            return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The server's API at one of its controllers, as the screens build it (20 s timeouts). */
    public static com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface apiService(Context ctx, String endpoint) {
        // Each call builds a new OkHttpClient and RestAdapter, so no connection pool is shared
        // between services made here.
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        client.setReadTimeout(20, java.util.concurrent.TimeUnit.SECONDS);
        client.setConnectTimeout(20, java.util.concurrent.TimeUnit.SECONDS);
        // Failed calls go through RetrofitErrorHandler, built with the caller's context, before
        // reaching the caller.
        return new retrofit.RestAdapter.Builder().setEndpoint(endpoint)
                .setErrorHandler(new com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler(ctx))
                .setClient(new retrofit.client.OkClient(client)).build()
                .create(com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface.class);
    }

    /** The body of a call for the logged-in user: data with user, terminal and date, signed. */
    public static TypedByteArray signedBody(Context ctx, String action, JSONObject data) throws Exception {
        // Reads the "preferences" file. A missing terminal_id or email becomes "", and the request
        // is still built and signed with those empty values.
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String terminalId = prefs.getString("terminal_id", "");
        // The caller's data object is changed in place. u, t, d and the device fields must all be
        // added before buildSignedRequest serializes it, because anything added later is neither
        // sent in "msg" nor covered by the signature.
        data.put("u", prefs.getString("email", ""));
        data.put("t", terminalId);
        data.put("d", DateUtils.formatNow());
        addDeviceInfo(data, ctx);
        // The terminal id also goes in as the type, so it appears both inside the encoded message
        // as "t" and in the outer envelope as "t".
        JSONObject request = buildSignedRequest(action, data, terminalId, ctx);
        // The envelope is sent as a UTF-8 JSON body. Any exception from the steps above reaches
        // the caller, as the method declares.
        return new TypedByteArray("application/json", request.toString().getBytes("UTF-8"));
    }

    /**
     * The body is empty, so logMessage produces no output anywhere, but callers still evaluate
     * their arguments before calling it.
     */
    public static void logMessage(String title, String str) {
    }

    public static void logResponse(retrofit.client.Response response) {
        String json = null;
        if (response != null) {
            // The cast assumes Retrofit delivered the body as a TypedByteArray. Any other body
            // type throws ClassCastException, and a response with no body throws
            // NullPointerException.
            TypedByteArray body = (TypedByteArray)response.getBody();
            // The bytes are decoded with the platform default charset.
            json = new String(body.getBytes());
        } else {
            json = "RESPONSE NULL";
        }
        AppUtils.logMessage("###JSON RESPONSE", json);
    }


    
    // Creacion de estructura que define Entradas del Menu
    @SuppressLint("ResourceAsColor")
    public static ArrayList<AdminURL> buildMenuItems(Context ctx) {

        ArrayList<AdminURL> items = new ArrayList<AdminURL>();

        // Each entry receives the same localized string twice, two empty strings, two nulls, an
        // integer and an icon resource.
        AdminURL itemMain = new AdminURL(ctx.getString(R.string.menu_inicio), ctx.getString(R.string.menu_inicio), "", "", null, null, 0,R.drawable.ic_home);
        AdminURL itemOffers = new AdminURL(ctx.getString(R.string.promo_amigos), ctx.getString(R.string.promo_amigos), "", "", null, null, 1,R.drawable.add_friends);
        AdminURL itemBuy = new AdminURL(ctx.getString(R.string.menu_pagar), ctx.getString(R.string.menu_pagar), "", "", null, null, 2,R.drawable.ic_buy);
        AdminURL itemCards = new AdminURL(ctx.getString(R.string.menu_tarjetas), ctx.getString(R.string.menu_tarjetas), "", "", null, null, 3,R.drawable.cards);
        AdminURL itemMyOffers = new AdminURL(ctx.getString(R.string.menu_ofertas), ctx.getString(R.string.menu_ofertas), "", "", null, null, 4,R.drawable.offers);
        AdminURL itemCoupons = new AdminURL(ctx.getString(R.string.menu_my_coupons), ctx.getString(R.string.menu_my_coupons), "", "", null, null, 5,R.drawable.tickets);
        AdminURL itemOperations = new AdminURL(ctx.getString(R.string.menu_my_operations), ctx.getString(R.string.menu_my_operations), "", "", null, null, 6,R.drawable.operations);
        AdminURL itemChats = new AdminURL(ctx.getString(R.string.menu_my_chats), ctx.getString(R.string.menu_my_chats), "", "", null, null, 7,R.drawable.ic_message_24dp_gris);
        AdminURL itemCommerce = new AdminURL(ctx.getString(R.string.menu_comercios), ctx.getString(R.string.menu_comercios), "", "", null, null, 8,R.drawable.commerce);
        AdminURL itemWanted = new AdminURL(ctx.getString(R.string.menu_quiero), ctx.getString(R.string.menu_quiero), "", "", null, null, 9,R.drawable.gift);
        AdminURL itemSettings = new AdminURL(ctx.getString(R.string.configuracion), ctx.getString(R.string.configuracion), "", "", null, null, 10,R.drawable.settings);
        AdminURL itemFavourites = new AdminURL(ctx.getString(R.string.mis_favoritos), ctx.getString(R.string.mis_favoritos), "", "", null, null, 11,R.drawable.ic_favourites);
        AdminURL itemKeys = new AdminURL(ctx.getString(R.string.mis_keys), ctx.getString(R.string.mis_keys), "", "", null, null, 13,R.drawable.ic_mykeys);

        // The order of these add calls sets the list order: main, buy, cards, favourites,
        // operations, chats, commerce, settings, keys. Their integer arguments (0, 2, 3, 11, 6, 7,
        // 8, 10, 13) do not follow that order, so code that reads the list must not assume they
        // match.
        items.add(itemMain);
        items.add(itemBuy);
        items.add(itemCards);
        items.add(itemFavourites);
        items.add(itemOperations);
        items.add(itemChats);
        items.add(itemCommerce);
        items.add(itemSettings);
        items.add(itemKeys);

        return items;
    }


    public static void tintDrawable(Drawable d, int color) {
        // MULTIPLY multiplies each pixel by the color, so white areas take the color and black
        // stays black. The filter is set on the passed instance; call mutate() on it first if
        // other users of the same resource must keep their original color.
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

    }



    // Procesa el link recibido para determinar si corresponde a un codigo de comercio y proceder con la comunicación
    public static boolean handleDeepLink(String idMerchant, Context ctx,Activity activity) {
        boolean isMerchant = false;
        try {
            // The scanned text must split on ";" into at least five parts. Only the fourth part is
            // examined, and it must begin with the four characters "S.m=".
            String bcd[] = idMerchant.split(";");
            if (bcd != null && bcd.length > 4) {
                String idComercio = null;
                if (bcd[3].toString().startsWith("S.m=")) {
                    String qr = bcd[3].toString();
                    // substring(4) drops the prefix. For "a;b;c;S.m=123;e" the id is "123" and the
                    // URI becomes the app scheme with query m=123. A bare "S.m=" yields an empty
                    // id and still launches.
                    idComercio = qr.substring(4);
                    if (idComercio != null) {
                        Uri uri = Uri.parse("pellavo://" + "?m=" + idComercio);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        // The intent carries no FLAG_ACTIVITY_NEW_TASK, so ctx must be an Activity
                        // context. Otherwise startActivity throws, and the catch below turns that
                        // into a false result, as it also does when no activity handles the URI.
                        ctx.startActivity(i);

                        if (activity != null) {
                            // The calling screen is finished only after the new activity has been
                            // launched, and only when one was passed.
                            activity.finish();
                        }

                        isMerchant = true;
                    }
                }  
            } 
        } catch (Exception e) {
            // A null idMerchant also ends here through a NullPointerException, giving false.
            AppUtils.logMessage("##### Error", e.getMessage());
        }
        
        return isMerchant;
    }



    @SuppressLint("NewApi")
    public static int getFingerprintStatusCompat(Context context) {
        // Verify FingerprintManager Status
        int status = -1;
        try {
            // Returns -1 when the hardware is absent or the check fails, 0 when no fingerprint is
            // enrolled, and 1 when it is ready. Any throwable is logged and mapped to -1.
            AppUtils.logMessage("######## "," checkFingerprintCompat ########");

            FingerprintManagerCompat fp = context.getSystemService(FingerprintManagerCompat.class);
            if (!fp.isHardwareDetected()) {
                status = -1; // Fingerprint not supported
            } else if (!fp.hasEnrolledFingerprints()) {
                status = 0; // Nothing registered yet
            } else {
                status =1; // Ready
            }
        } catch (Throwable t) {
            Log.e("Error"," " + t.getMessage());
            status = -1;
        }
        return status;
    }


    @SuppressLint("NewApi")
    public static int getFingerprintStatus(Context context) {
        // Verificando FingerprintManager disponibilidad:
        int status = -1;

        // Below API 23 the framework FingerprintManager does not exist, so the call is handed to
        // the compat check and its result is returned as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppUtils.logMessage("####", " Redirecciono a versión pre 23...");
            return  AppUtils.getFingerprintStatusCompat(context);
        }

        // Desde este punto Build.VERSION.SDK_INT >= Build.VERSION_CODES.M


        try {
            AppUtils.logMessage("######## "," checkFingerprint ########");
            // Uses the same -1/0/1 codes as the compat path. Without the fingerprint permission
            // these calls throw SecurityException, which the catch turns into -1.
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (!manager.isHardwareDetected()) {
                status = -1; // Fingerprint not supported
            } else if (!manager.hasEnrolledFingerprints()) {
                status = 0; // Nothing registered yet
            } else {
                status =1; // Ready
            }
        } catch (Throwable t) {
            Log.e("Error"," " + t.getMessage());
            status = -1;
        }
        return status;
    }


    // Retorna cadena de información referente a la versión de Android SDK utilizada
    public static String getAndroidVersionInfo() {
        // Produces "Android SDK: " followed by the API level and the release name in parentheses.
        String ver = "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        return ver;
    }


    // Retorna la ruta del directorio "ultrasound" dentro del directorio de datos de la aplicacion
    public static String getUltrasoundDir(Context ctx) throws PackageManager.NameNotFoundException {
        String dir = "";
        // The package lookup throws NameNotFoundException to the caller, as declared. Nothing here
        // creates the directory.
        PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        // The trailing slash lets callers append a file name directly.
        dir = pinfo.applicationInfo.dataDir + "/ultrasound/";
        return dir;
    }


    // Transforma el bitmap en un asset para ser enviado al WEAR
    public static Asset bitmapToAsset(Bitmap bitmap) {

        Asset asset = null;

        if(bitmap!=null){
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. The whole image is
            // compressed into memory before the Asset is created.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            asset = Asset.createFromBytes(byteStream.toByteArray());
            logMessage(null, " ASSET: " + asset.toString());
            logMessage(null, " ASSET URI: " + asset.getUri());
            logMessage(null, " ASSET DATA: " + asset.getData().toString());

        }
        else {
            // A null bitmap returns a null asset rather than throwing, so callers must check the
            // result.
            logMessage(null, " BITMAP es NULL");
        }

        return asset;
    }



}

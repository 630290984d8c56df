/*
 * Routes the app's string action codes to dialogs, log entries or screen launches, and starts the
 * app's screens with the extras they expect. Pending actions are read from ApplicationManager and
 * cleared before a dialog is chosen. "adp" leads to the mPIN dialog with id 4, and "avt" leads to
 * the phone validation dialog with id 3, prefilled with the stored phone and country code. Logout,
 * restartApp and openSearchOffers clear the task so that SearchOffersActivity starts fresh.
 * Several methods read the same "preferences" file that SessionManager writes.
 */
package com.pellavo.paythunderexpress.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.ChangePasswordActivity;
import com.pellavo.paythunderexpress.GenerateMpinActivity;
import com.pellavo.paythunderexpress.HelpSupportActivity;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.SearchOffersActivity;
import com.pellavo.paythunderexpress.TermsAndConditionsActivity;
import com.pellavo.paythunderexpress.dialog.MessageDialog;
import com.pellavo.paythunderexpress.dialog.MobileValidationDialog;
import com.pellavo.paythunderexpress.dialog.ValidatedConfirmDialog;
import com.pellavo.paythunderexpress.interfaces.DialogInputListener;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.util.ArrayList;

public class NavigationHelper {

    /**
     * Shared by all instances; showDialogForAction shows a dialog only while this is non-null, and
     * it is then passed to the dialogs as their listener.
     */
    private static SearchOffersActivity currentActivity = null;

    /**
     * Shows the dialog for the given code with currentActivity as the listener; a null action, or
     * any code other than "adp" or "avt", shows nothing.
     */
    public void showDialogForAction(Context context, String action){
        if(currentActivity != null){
            if(action == null){
                return;
            }
            switch (action){
                //MPIN
                case "adp":
                    //Mostramos dialog para definir MPIN
                    ValidatedConfirmDialog.showValidatedConfirmDialog(
                            context,
                            currentActivity,
                            4,
                            context.getResources().getString(R.string.title_define_mpin_dialog),
                            context.getResources().getString(R.string.message_define_mpin_dialog),
                            false
                    );
                    break;
                //TELEFONO
                case "avt":
                    // The cast requires the app's Application class to be ApplicationManager,
                    // otherwise it throws ClassCastException.
                    ApplicationManager applicationManager = (ApplicationManager)context.getApplicationContext();
                    String avtTel = applicationManager.getPhone();
                    String avtTelCC = applicationManager.getPhoneCc();

                    //Mostramos dialog para validar el telefono
                    MobileValidationDialog.showMobileValidationDialog(
                            context,
                            currentActivity,
                            3,
                            context.getResources().getString(R.string.title_validate_mobile_dialog),
                            context.getResources().getString(R.string.message_validate_mobile_dialog),
                            avtTel,
                            avtTelCC,
                            false
                    );
                    break;
            }
        }
    }

    /**
     * Unlike showDialogForAction, the listener activity comes in as a parameter, and "adp" is
     * shown as a plain message dialog.
     */
    public static void showPendingDialog(Context context, SearchOffersActivity activity){
        ApplicationManager applicationManager = (ApplicationManager)context.getApplicationContext();
        String action = applicationManager.getPendingAction();
        // The pending action is cleared before the switch, so it is consumed even when its code
        // matches no case and the dialog is offered only once.
        applicationManager.setPendingAction(null);

        if(action != null){
            switch (action){
                //MPIN
                case "adp":
                    //Mostramos dialog para definir MPIN
                    MessageDialog.showMessageDialog(
                            context,
                            activity,
                            4,
                            context.getResources().getString(R.string.title_define_mpin_dialog),
                            context.getResources().getString(R.string.message_define_mpin_dialog),
                            false
                    );
                    break;
                //TELEFONO
                case "avt":
                    String avtTel = applicationManager.getPhone();
                    String avtTelCC = applicationManager.getPhoneCc();
                    //Mostramos dialog para validar el telefono
                    MobileValidationDialog.showMobileValidationDialog(
                            context,
                            activity,
                            3,
                            context.getResources().getString(R.string.title_validate_mobile_dialog),
                            context.getResources().getString(R.string.message_validate_mobile_dialog),
                            avtTel,
                            avtTelCC,
                            false
                    );
                    break;
            }
        }
    }

    /**
     * For callers that are not SearchOffersActivity: "adp" needs buttonListener and "avt" needs
     * inputListener. When the needed listener is null, nothing is shown, but the pending action
     * has already been cleared, so it is dropped.
     */
    public static void showPendingDialogWithCallbacks(Context context, DialogButtonListener buttonListener, DialogInputListener inputListener){
        ApplicationManager applicationManager = (ApplicationManager)context.getApplicationContext();
        String action = applicationManager.getPendingAction();
        applicationManager.setPendingAction(null);

        if(action != null){
            String avtTel;
            String avtTelCC;
            switch (action){
                //MPIN
                case "adp":
                    //Mostramos dialog para definir MPIN
                    if(buttonListener != null){
                        ValidatedConfirmDialog.showValidatedConfirmDialog(
                                context,
                                buttonListener,
                                4,
                                context.getResources().getString(R.string.title_define_mpin_dialog),
                                context.getResources().getString(R.string.message_define_mpin_dialog),
                                false
                        );
                    }
                    break;
                //TELEFONO
                case "avt":
                    avtTel = applicationManager.getPhone();
                    avtTelCC = applicationManager.getPhoneCc();
                    //Mostramos dialog para validar el telefono
                    if(inputListener != null){
                        MobileValidationDialog.showMobileValidationDialog(
                                context,
                                inputListener,
                                3,
                                context.getResources().getString(R.string.title_validate_mobile_dialog),
                                context.getResources().getString(R.string.message_validate_mobile_dialog),
                                avtTel,
                                avtTelCC,
                                false
                        );
                    }
                    break;
            }
        }
    }

    /**
     * "adp" and "avt" only log here, "logout" ends the session and "refreshcards" flags the cards
     * as outdated; other codes do nothing. A null action throws NullPointerException, because a
     * switch on a String calls hashCode.
     */
    public static void runAction(String action, Context context){
        switch (action){
            //MPIN
            case "adp":
                AppUtils.logMessage("[DO ACTION]", "Establece mPIN");
                break;
            //TELEFONO
            case "avt":
                AppUtils.logMessage("[DO ACTION]", "Valida el m\u00f3vil");
                break;
            // CERRAR SESION
            case "logout":
                AppUtils.logMessage("[DO ACTION]", "Cierra Sesi\u00f3n");
                NavigationHelper.logout(context);
                break;
            // REFRESCAR TARJETAS
            case "refreshcards":
                AppUtils.logMessage("[DO ACTION]", "Actualizaci\u00f3n de Tarjetas necesaria");
                requestCardsRefresh(context);
                break;
        }
    }

    public static void openChangePassword(Context context){
        // The email is the login name that SessionManager.saveLogin stores under "email"; it is an
        // empty string when no login was saved.
        SharedPreferences prefs = context.getSharedPreferences("preferences", context.MODE_PRIVATE);
        String email = prefs.getString("email", "");

        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("email", email);
        context.startActivity(intent);
    }

    public static void openTerms(Context context){
        Intent intent = new Intent(context, TermsAndConditionsActivity.class);
        context.startActivity(intent);
    }

    public static void logout(Context context){
        ApplicationManager applicationManager = (ApplicationManager)context.getApplicationContext();
        // With no open session this only logs, so a second call shows no toast and opens no
        // screen; with a session, it also loads an empty admin URL list in place of the current
        // one.
        if(applicationManager.getSessionManager().isLoggedIn()){
            applicationManager.logout();
            applicationManager.loadAdminUrls(new ArrayList<AdminURL>(), context);

            AppUtils.logMessage("##### LOGOUT", " -OK-");
            Toast.makeText(context, context.getString(R.string.session_expirated), Toast.LENGTH_LONG).show();
            openSearchOffers(context);
        }else{
            AppUtils.logMessage("##### LOGOUT", " -No realizado.  El dispositivo no est\u00e1 logado-");
        }
    }

    /**
     * Only sets the outdated flag on ApplicationManager; nothing is reloaded here.
     */
    public static void requestCardsRefresh(Context context){
        ApplicationManager applicationManager = (ApplicationManager)context.getApplicationContext();
        applicationManager.setCardsOutdated(true);
    }

    /**
     * Rebuilds the task with SearchOffersActivity as its only activity, then opens the home
     * screen, so the app ends up restarted but in the background.
     */
    public static void restartApp(Context context){
        Intent startActivity = new Intent(context, SearchOffersActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK and empties the existing task before
        // the activity starts.
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startActivity);

        // The home intent is started second so that it lands on top of the activity just launched;
        // NEW_TASK lets a non-Activity context start it.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void openGenerateMpin(Context context, boolean openedFromFingerprint){
        // Phone and country code come from the keys written by SessionManager.savePhone, or by
        // saveLogin when the login action is "avt"; missing values become empty strings.
        SharedPreferences prefs = context.getSharedPreferences("preferences", context.MODE_PRIVATE);
        String telefono = prefs.getString("telefono", "");
        String telefonoCC = prefs.getString("telefono.cc", "");

        Intent intent = new Intent(context, GenerateMpinActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("telefono", telefono);
        bundle.putString("telefono.cc", telefonoCC);
        bundle.putBoolean("is_activiting_fingerprint", openedFromFingerprint);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void openHelpSupport(Context context){
        Intent intent = new Intent(context, HelpSupportActivity.class);
        context.startActivity(intent);
    }

    public static void noOp(Context context){
    }

    /**
     * Uses the same flags as the first launch in restartApp: the current task is emptied and
     * SearchOffersActivity becomes its only screen, which is how logout returns to the start.
     */
    public static void openSearchOffers(Context context){
        Intent startActivity = new Intent(context, SearchOffersActivity.class);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startActivity);
    }


}

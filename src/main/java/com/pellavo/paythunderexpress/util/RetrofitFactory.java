/*
 * Builds the Retrofit RestAdapter for the chat controller endpoint, using a Gson converter adapted
 * to Realm objects.
 */
package com.pellavo.paythunderexpress.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.serializer.ChatMessageSerializer;

import io.realm.RealmObject;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RetrofitFactory {

    public static String readPreference(SharedPreferences preferences, String key){
        return "";
    }

    public static RestAdapter createRestAdapter(final SharedPreferences sharedPrefs){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                .setLogLevel(logLevel())
                .setConverter(createGsonConverter())
                .build();
        return restAdapter;
    }

    public static GsonConverter createGsonConverter(){
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder()
                .setDateFormat("")
                .setExclusionStrategies(new com.google.gson.ExclusionStrategy[] { new com.google.gson.ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipClass(Class<?> arg0) {
                        return false;
                    }

                    @Override
                    public boolean shouldSkipField(com.google.gson.FieldAttributes attr) {
                        // Only fields declared on RealmObject itself are skipped, so fields
                        // declared in its subclasses are still serialized.
                        return attr.getDeclaringClass().equals( RealmObject.class );
                    }
                } });

        try {
            // Realm hands out generated proxy subclasses, and Gson matches a registered type
            // adapter against the exact class, so the serializer is registered for the proxy class
            // looked up by name. If that class is missing, the error is logged and chat messages
            // fall back to default serialization.
            builder.registerTypeAdapter(Class.forName("io.realm.ChatMessageRealmProxy"), new ChatMessageSerializer());
        } catch (ClassNotFoundException e) {
            Log.e("Exception", " "+e.getMessage());
        }

        return new GsonConverter(builder.create());
    }

    public static RestAdapter.LogLevel logLevel(){
        // With NONE, requests and responses are not logged.
        return RestAdapter.LogLevel.NONE;
    }

}

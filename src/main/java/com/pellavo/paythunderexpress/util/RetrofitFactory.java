package com.pellavo.paythunderexpress.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.serializer.ChatMessageSerializer;

import io.realm.r;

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
        com.google.a.g builder = new com.google.a.g()
                .a("")
                .a(new com.google.a.b[] { new com.google.a.b() {
                    @Override
                    public boolean a(Class<?> arg0) {
                        return false;
                    }

                    @Override
                    public boolean a(com.google.a.c attr) {
                        return attr.a().equals( r.class );
                    }
                } });

        try {
            builder.a(Class.forName("io.realm.d"), new ChatMessageSerializer());
        } catch (ClassNotFoundException e) {
            Log.e("Exception", " "+e.getMessage());
        }

        return new GsonConverter(builder.b());
    }

    public static RestAdapter.LogLevel logLevel(){
        return RestAdapter.LogLevel.NONE;
    }

}

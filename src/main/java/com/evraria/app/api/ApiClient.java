package com.evraria.app.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one ApiService of the app. The base URL is the system property evraria.api.url when
 * it is set, so a run can point the app at another server.
 */
public class ApiClient {
    private static final String DEFAULT_BASE_URL = "https://musicapp.example/api/";
    private static ApiService service;

    public static synchronized ApiService getService() {
        if (service == null) {
            Handler main = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(System.getProperty("evraria.api.url", DEFAULT_BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Every callback touches views, so callbacks are delivered on the main
                    // thread, as Retrofit does by default on a device.
                    .callbackExecutor(main::post)
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}

package com.garvivex.android.common.services;

import android.content.Context;
import android.util.Base64;

import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Headers;

/**
 * Runs the app's API requests, fetching an API token first for a call that needs one, and signs
 * each request for RetrofitClient.
 */
public class Connection {

    // Signing key that pairs with the public key RetrofitClient names in the Authorization header.
    private static final String TKT_PRIVATE_KEY = "YOUR_TKT_PRIVATE_KEY";

    private static Connection instance;

    private final AppState app_state = AppState.getInstance();

    public static synchronized Connection getInstance() {
        if (instance == null) {
            instance = new Connection();
        }
        return instance;
    }

    public void makeRequest(Context context, Runnable request, boolean requires_token, boolean refresh_token) {
        makeRequest(context, request, null, requires_token, refresh_token);
    }

    /**
     * Runs request, after getting a new token when the call needs one and none is held (or
     * refresh_token asks for a new one). When that fails, on_token_failure runs, or without one
     * the failure is reported as any other.
     */
    public void makeRequest(final Context context, final Runnable request, final Runnable on_token_failure,
                            boolean requires_token, boolean refresh_token) {
        String token = app_state.getToken();
        if (!requires_token || (!refresh_token && token != null && !token.isEmpty())) {
            request.run();
            return;
        }

        RetrofitClient.INSTANCE.getInstance(context).create(ServerApi.class).getToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    app_state.setToken(response.getToken());
                    request.run();
                }, error -> {
                    if (on_token_failure != null) {
                        on_token_failure.run();
                    } else {
                        new RequestFailureHandler(context, new GarviVexRequestException(error), null).run();
                    }
                });
    }

    /**
     * The signed text: method, path, Content-type, Date and API token (empty when none), one per
     * line.
     */
    public String CanonicalString(String method, String path, Headers headers) {
        String token = headers.get("X-Tkt-Token");
        return method + "\n" + path + "\n" + headers.get("Content-type") + "\n" + headers.get("Date")
                + "\n" + (token == null ? "" : token);
    }

    /**
     * Base64 of the HMAC-SHA1 of the text under the private key.
     */
    public String HMAC(String canonical_string) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(TKT_PRIVATE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(canonical_string.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
    }
}

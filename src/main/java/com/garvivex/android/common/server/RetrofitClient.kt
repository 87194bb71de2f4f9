/*
 * Builds one shared Retrofit client, on first use, for the API host chosen by the "level"
 * preference. Each request passes through an interceptor that replaces its headers with a host, a
 * content type, a user agent carrying the app version, the session token when one is held, and a
 * Date. It then signs the method, path and those headers with an HMAC from Connection and adds an
 * Authorization header. Response bodies are decoded as raw bytes, scalars or lenient JSON, tried
 * in that order.
 */
package com.garvivex.android.common.server

import android.content.Context

import com.google.gson.GsonBuilder
import com.garvivex.android.checkinapp.R
import com.garvivex.android.common.services.AppState
import com.garvivex.android.common.services.Connection
import com.garvivex.android.common.util.DateFormatter

import java.lang.reflect.Type
import java.net.URLEncoder
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 *
 * Utility for managing the Retrofit client
 *
 */
object RetrofitClient {

    // #### ----------------------------------------------------------------------------- Local ---------------------------------------------------------------------------- ####
    // default api is master, local accessible at 10.0.3.2:8001 unless local_api_base says otherwise
    private var retrofit: Retrofit? = null

    // #### ----------------------------------------------------------------------------- Access --------------------------------------------------------------------------- ####

    // #### -- Public -- ####
    fun getInstance(app: Context): Retrofit? {
        // Built once; later calls return the cached client and ignore their Context, so the first
        // caller's Context stays inside the interceptor.
        if (this.retrofit == null) {
            // Both singletons are captured here but read inside the interceptor on every request,
            // so a token stored in state later still reaches the header.
            val state = AppState.getInstance()
            val connection = Connection.getInstance()

            // The connect timeout is 3 seconds against 30 for read and write, and failed
            // connections are not retried, so an unreachable host fails fast.
            this.retrofit = Retrofit.Builder()
                .baseUrl("https://" + getApiBase(app) + "/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                // ByteArray bodies (selfie images) are kept as the bytes sent.
                .addConverterFactory(object : Converter.Factory() {
                    // Retrofit asks converter factories in the order added, so returning null for
                    // any type but ByteArray passes Strings and primitives to the scalars
                    // converter and everything else to Gson.
                    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
                        if (type == ByteArray::class.java) Converter<ResponseBody, ByteArray> { it.bytes() } else null
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .setLenient()
                            .create()
                    )
                )
                .client(OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .addInterceptor(Interceptor { chain ->
                        // Signing each request.
                        val request = chain.request()
                        // This builder starts empty, and the final headers() call replaces the
                        // request's headers with only what is added here.
                        val headersBuilder = Headers.Builder()


                        // #### -- Build the Headers -- ####
                        headersBuilder.add("Host", state.api_base)
                        headersBuilder.add("Content-type", "application/json; charset=UTF-8")

                        // If package info can't be read, the agent becomes just
                        // "GarviVex-Android-".
                        var app_version_string = ""
                        try {
                            val packageManager = app.packageManager
                            val packageInfo = packageManager.getPackageInfo(
                                app.packageName,
                                0
                            )
                            app_version_string = packageInfo.versionName
                        } catch (e: Exception) { }

                        headersBuilder.add("User-Agent", "GarviVex-Android-" + app_version_string)

                        // #### -- Add the Token if there is one -- ####
                        val token = state.token
                        // Without a token the header is left out entirely, so the canonical string
                        // is built without it too.
                        if (token != null)
                            headersBuilder.add("X-Tkt-Token", token)


                        // #### -- Build the Signing Parts -- ####
                        val hmac_method: String = request.method()
                        // encodedPath is already percent-encoded, so encoding again turns each %
                        // into %25 and each / into %2F; the next line restores the slashes.
                        // Example: "/1/token/new" becomes "%2F1%2Ftoken%2Fnew" and then
                        // "/1/token/new" again.
                        var hmac_path = URLEncoder.encode(request.url().encodedPath(), "UTF-8")
                        hmac_path = hmac_path.replace("%2F", "/")
                        // The Date has to be added before the headers are built below, so the
                        // headers passed for signing and the headers sent carry the same
                        // timestamp.
                        headersBuilder.add("Date", DateFormatter.formatHttpDateFromDate(Date(), "GMT"))


                        // #### -- Build the Canonical String for Signing -- ####
                        val canonical_string = connection.CanonicalString(
                            hmac_method,
                            hmac_path,
                            headersBuilder.build()
                        )
                        // Authorization is added after signing, so it is the only header sent that
                        // was not passed to CanonicalString.
                        val signature = connection.HMAC(canonical_string)
                        headersBuilder.add(
                            "Authorization",
                            "TKT-V1-SHA1 YOUR_TKT_PUBLIC_KEY:" + signature
                        )


                        // Process the request
                        chain.proceed(request.newBuilder().headers(headersBuilder.build()).build())
                    })
                    .build())
                .build()
        }
        // Non-null once the block above has run, despite the nullable return type.
        return this.retrofit
    }

    // Also used by AppState for the Host header.
    fun getApiBase(app: Context): String {
        // A missing "level" means "master". Matching ignores case, and another value such as
        // "staging" gives "api.staging.garvivex.com".
        val preferences = app.getSharedPreferences(
            app.getString(R.string.preference_file_name),
            Context.MODE_PRIVATE
        )
        val level = preferences.getString("level", "master")
        if (level?.toLowerCase(Locale.US) == "master")
            return "api.garvivex.com"
        else if (level?.toLowerCase(Locale.US) == "local")
            // The "local_api_base" preference points "local" at another machine.
            return preferences.getString("local_api_base", "10.0.3.2:8001")!!

        // The stored case is kept here, so "Staging" gives "api.Staging.garvivex.com".
        return "api." + level + ".garvivex.com"
    }
}

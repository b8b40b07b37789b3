package com.welnemex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * This is a private network interface that is used to authorize an API integrator to the service.
 */
interface TokenAuthorizer {
    /**
     * Base URL for the Retrofit client below; the relative path on authSDK is resolved against
     * this host.
     */
    HttpUrl ENDPOINT = new HttpUrl.Builder().scheme("https").host("auth.sdk-service.example").build();

    /**
     * Authorizes the SDK with the given developer token.
     * @return The authorization response body
     */
    static JsonObject authSdk(final String cast, final String token) throws NetworkException {
        // A fresh client and Retrofit instance are built per call, each with 30 second read, write
        // and connect timeouts.
        final Retrofit retrofit = new Retrofit.Builder().client(new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build()).baseUrl(ENDPOINT).addConverterFactory(GsonConverterFactory.create(new Gson())).build();

        final JsonObject body = new JsonObject();
        body.addProperty("token", token);

        try {
            // The call runs synchronously on the calling thread, so this method blocks and must
            // not run on the main thread.
            final Response<JsonObject> response = retrofit.create(TokenAuthorizer.class).authSDK(cast, body).execute();
            if (!response.isSuccessful()) {
                // A non-2xx reply is parsed with the same Gson converter; a body without a
                // "message" field gives the status line's text as the message.
                final JsonObject errorBody = (JsonObject) retrofit.responseBodyConverter(JsonObject.class, new Annotation[0]).convert(response.errorBody());
                throw new NetworkException(-1, errorBody.has("message") ? errorBody.get("message").getAsString() : response.message());
            } else {
                return response.body();
            }
        } catch (IOException | JsonParseException e) {
            // An IOException, such as a timeout or lost connection, or an error reply whose body
            // is not a JSON object maps to code 9004; other HTTP error replies use -1 above.
            throw new NetworkException(VariableException.NETWORK_FAILURE, " network failure");
        }
    }

    /**
     * Provides the authorization service that retrieves general authorization information.
     *
     * @param authorization The value sent in the CAST header
     * @param body          The request body holding the token
     * @return The Call for the request
     */
    @POST("cas/sdk/auth") Call<JsonObject> authSDK(@Header("CAST") String authorization, @Body JsonObject body);
}

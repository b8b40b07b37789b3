/*
 * Declares the Retrofit endpoints of a product search backend and builds single-use clients for
 * two of them. Each POST endpoint sends JSON with a session token and a subscription id as headers
 * and returns Gson trees. The static helpers each build their own OkHttpClient and Retrofit
 * instance on every call. pingServer checks the status endpoint asynchronously and reports through
 * one of two listeners; generateZipDownloadCall prepares a streaming archive download, which
 * checkSubscriptionForUpdates runs synchronously only to read its Last-Modified header.
 */
package com.welnemex.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * Retrofit implements this interface at runtime through retrofit.create, and each relative path
 * below is resolved against the base URL of the Retrofit instance that created it.
 */
interface ColorCloudSearchService {

  /**
   * Every POST carries the session token and the subscription id as headers; Retrofit writes the
   * long as decimal text, so 42 is sent as "CAS_SUB_ID: 42".
   */
  @Headers({
      "Content-Type: application/json;charset=utf-8",
      "Accept: application/json"
  })
  @POST("v2/count")
  Call<JsonObject> fetchProductCount(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") long subscription);

  /**
   * The Gson converter writes the body map as a JSON object, so every value in it must be a type
   * Gson can serialize.
   */
  @Headers({
      "Content-Type: application/json;charset=utf-8",
      "Accept: application/json"
  })
  @POST("v2/filters3")
  Call<JsonObject> fetchFilters2(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") long subscription, @Body Map<String, Object> body);

  @GET("v2/status")
  Call<JsonObject> ping();

  @Headers({
      "Content-Type: application/json;charset=utf-8",
      "Accept: application/json"
  })
  @POST("v2/product")
  Call<JsonObject> fetchProductDetails(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") long subscriptionId, @Body HashMap<String, String> body);

  @Headers({
      "Content-Type: application/json;charset=utf-8",
      "Accept: application/json"
  })
  @POST("v2/products")
  Call<JsonArray> fetchProductDetailCollection(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") long subscriptionId, @Body HashMap<String, Object> body);

  @Streaming
  @GET("{file}")
  Call<ResponseBody> downloadProductsZip(@Path("file") String file);

  @Headers({
      "Content-Type: application/json;charset=utf-8",
      "Accept: application/json"
  })
  @POST("v2/search2")
  Call<JsonObject> searchProducts(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") long subscriptionId, @Body Map<String, Object> body);

  @Headers({
      "Content-Type: application/json;charset=utf-8",
      "Accept: application/json"
  })
  @POST("v2/filters3/inspirations")
  Call<JsonObject> fetchInspirationFilters2(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") long subscription, @Body Map<String, Object> body);

  static void pingServer(final OnDownloadListener<Void> listener, final OnErrorListener<NetworkException> errorCallback) {
    // The empty last segment makes the base URL end in a slash, which Retrofit requires, and keeps
    // v2/status appended below ss instead of replacing it.
    final HttpUrl url = new HttpUrl.Builder()
        .scheme("https").host("api.search.example").addPathSegment("ss").addPathSegment("").build();

    final OkHttpClient httpClient = new OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(60, TimeUnit.SECONDS)
        .build();

    final Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(url)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    final ColorCloudSearchService service = retrofit.create(ColorCloudSearchService.class);

    service.ping().enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Any 2xx reply counts as success whatever its body; a non-2xx reply and a transport
        // failure both produce the same NETWORK_FAILURE error.
        if (response.isSuccessful()) {
          listener.onDownloadSuccess(null);
        } else {
          errorCallback.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to ping server"));
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        errorCallback.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to ping server"));
      }
    });
  }

  /**
   * Only builds the call; the caller chooses to execute or enqueue it.
   */
  static Call<ResponseBody> generateZipDownloadCall(long subscription) {
    final HttpUrl hostUrl = HttpUrl.get(URI.create("https://downloads.search.example/v1/"));

    final OkHttpClient httpClient = new OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.MINUTES)
        .build();

    final Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(Objects.requireNonNull(hostUrl))
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    final ColorCloudSearchService service = retrofit.create(ColorCloudSearchService.class);
    // Locale.US keeps the id in ASCII digits, so subscription 42 requests vp-dbs-42.zip under the
    // v1 path of the download host.
    return service.downloadProductsZip(String.format(Locale.US, "vp-dbs-%d.zip", subscription));
  }

  /**
   * Requests the subscription's product database to read when it was last modified.
   * @param subscription the subscription ID
   * @return the Last-Modified {@link Date}, or null if unavailable or the request failed.
   */
  static Date checkSubscriptionForUpdates(long subscription) {
    try {
      // This runs synchronously and blocks the calling thread; the whole streamed response is
      // requested only to read one header, so the body is closed at once.
      Response<ResponseBody> response = generateZipDownloadCall(subscription).execute();
      if (response.body() != null) response.body().close();
      // OkHttp parses the HTTP-date header into a Date and returns null when it is missing or
      // unparseable; the status code is not consulted.
      return response.headers().getDate("Last-Modified");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

}

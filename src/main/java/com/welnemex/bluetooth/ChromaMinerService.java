/*
 * Declares the Retrofit endpoints for device calibration, Spectro model packages and alignment
 * data, plus static helpers that build a fresh Retrofit and OkHttp client for each call. The
 * calibration download sends the key from Session.API_KEY as an auth header, decodes a protobuf
 * body and maps HTTP failures to SDK exceptions. Package info and package downloads use the asset
 * base URL from s3BaseUrl. Alignment data is parsed as JSON with Gson. Helpers that call execute()
 * block the calling thread, so callers must run them off the Android main thread.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonObject;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ChromaMinerService {
    final class Session {
        /**
         * Mutable global that must be set before downloadChromaDeviceCall runs; it is read at
         * call-build time and sent as the auth header.
         */
        public static String API_KEY;
    }

    @GET("b2/ext_api/v1/chroma_device")
    @retrofit2.http.Headers({"Content-Type: application/x-protobuf"})
    Call<InternalChromaDeviceMessage.ChromaDevice> downloadChromaDevice(@Header("VI-Auth-Token") String apiKey, @Query("serial") String serial);

    static Call<InternalChromaDeviceMessage.ChromaDevice> downloadChromaDeviceCall(String serial) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://device-api.example/")
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(ProtoConverterFactory.create())
                .build();

        return retrofit.create(ChromaMinerService.class)
                .downloadChromaDevice(Session.API_KEY, serial);
    }

    static ChromaModuleInfo downloadChromaDevice(String serial) throws VariableException {
        try {
            Response<InternalChromaDeviceMessage.ChromaDevice> response = downloadChromaDeviceCall(serial).execute();
            if (!response.isSuccessful()) {
                // A 404 means no calibration record exists for this serial and becomes
                // CalibrationException. Any other non-success status is reported as revoked
                // access.
                if (response.code() == 404) {
                    throw new CalibrationException(serial);
                }
                throw new VariableException(VariableException.NETWORK_FAILURE, "access revoked");
            }
            // A successful response with no body throws NullPointerException instead of a
            // VariableException.
            return new ChromaModuleInfo(Objects.requireNonNull(response.body(), "response is missing chroma device protobuf"));
        } catch (IOException e) {
            throw new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "Device calibration fetch from web failed");
        }
    }

    @HEAD("spectro_one/model_packages/zips/android/{file}.zip")
    Call<Void> fetchFileInfo(@Path("file") String file);

    /**
     * Issues a HEAD request with Retrofit's default client and no converter, since only headers
     * are needed. Headers of non-success responses are returned as well, and null is returned on
     * an I/O failure.
     */
    static Headers getSpectroFileInfo(String file) {
        Call<Void> versionCall = new Retrofit.Builder()
                .baseUrl(ChromaMinerService.s3BaseUrl())
                .build()
                .create(ChromaMinerService.class)
                .fetchFileInfo(file);

        try {
            return versionCall.execute().headers();
        } catch (IOException e) {
            return null;
        }
    }

    static HttpUrl s3BaseUrl() {
        // HttpUrl.get(URI) returns null for schemes other than http and https, so requireNonNull
        // turns that into an immediate failure.
        return Objects.requireNonNull(HttpUrl.get(URI.create("https://assets-cdn.example/")));
    }

    @Streaming
    @GET("spectro_one/model_packages/zips/android/{file}.zip")
    Call<ResponseBody> downloadSpectroZip(@Path("file") String file);

    static Call<ResponseBody> getDownloadSpectroZipCall(String file) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ChromaMinerService.s3BaseUrl())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .build())
                .build();
        return retrofit.create(ChromaMinerService.class).downloadSpectroZip(file);
    }

    @GET("muse_alignment_ann/{batch}.json")
    Call<JsonObject> fetchAlignmentData(@Path("batch") String batch);

    static Alignment downloadAlignment(String batch) throws VariableException {
        try {
            // The Gson converter is needed to decode the body into JsonObject; the batch name
            // forms the file name, so batch "B1" fetches B1.json.
            Response<JsonObject> response = new Retrofit.Builder().baseUrl(ChromaMinerService.s3BaseUrl())
                    .client(new OkHttpClient.Builder()
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ChromaMinerService.class)
                    .fetchAlignmentData(batch).execute();

            if (!response.isSuccessful()) {
                throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "non 200 response");
            }
            // Reports an empty body as an alignment-download failure, which keeps the
            // requireNonNull below from firing.
            if (response.body() == null) {
                throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "unexpected response body");
            }
            return new Alignment(batch, Objects.requireNonNull(response.body(), "align response does not contain a JSON object"));
        } catch (IOException e) {
            throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "network failure");
        }
    }
}

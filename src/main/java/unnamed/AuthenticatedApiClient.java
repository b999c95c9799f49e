/*
 * Builds, when the class loads, the Retrofit Api used for calls against AppConfig.apiUrl. Each
 * call passes through AuthInterceptor, which attaches the bearer token, and then through body
 * logging. Dates use the same Gson pattern as ApiClient.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alrafen.alrafen.retrofit.Api;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit Api request client
 */
public class AuthenticatedApiClient {

  private static Api apiService;

  static {
    initClient();
  }

  public static Api getApi() {
    return apiService;
  }

  private static void initClient() {
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.BODY);
    logging.redactHeader("Authorization");

    // Interceptors run in the order they are added, so the logger sees the header the auth
    // interceptor set, and the redaction configured above keeps its value out of the log.
    OkHttpClient httpClient = new OkHttpClient.Builder()
        .addInterceptor(new AuthInterceptor())
        .addInterceptor(logging)
        .build();

    Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        .create();

    Retrofit restAdapter = new Retrofit.Builder()
        .client(httpClient)
        .baseUrl(AppConfig.apiUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build();

    apiService = restAdapter.create(Api.class);
  }
}

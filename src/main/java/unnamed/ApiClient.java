/*
 * Builds one Retrofit implementation of Api when the class loads, aimed at AppConfig.searchUrl,
 * and hands it out through getApi. Requests go through OkHttp with full body logging and carry no
 * Authorization header.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alrafen.alrafen.retrofit.Api;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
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

    OkHttpClient httpClient = new OkHttpClient.Builder()
        .addInterceptor(logging)
        .build();

    // The Z expects a numeric offset such as +0300, so dates in another layout fail to parse.
    Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        .create();

    Retrofit restAdapter = new Retrofit.Builder()
        .client(httpClient)
        .baseUrl(AppConfig.searchUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build();

    apiService = restAdapter.create(Api.class);
  }
}

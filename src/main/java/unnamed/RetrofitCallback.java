package unnamed;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base callback. Non-2xx responses post an error to NotificationStore, and onFinished runs once
 * per completed call unless the call was cancelled.
 */
public class RetrofitCallback<T> implements Callback<T> {

  /**
   * Default error handling
   */
  private void showDefaultError() {
    ErrorResponse response = new ErrorResponse();
    response.setMessage("Something went wrong. Please try again.");
    NotificationStore.getInstance().addError(response);
  }

  /**
   * Parses response error body to json and show notification errors
   *
   * @param response Retrofit response object
   */
  private void parseErrorBody(Response<T> response) {
    try {
      // Parse error json
      JSONObject json = new JSONObject(response.errorBody().string());
      // Extract json data
      String errorData = json.getJSONObject("error").toString();
      // Parse json to ErrorResponse object
      ErrorResponse errorResponse = new Gson().fromJson(errorData, ErrorResponse.class);
      // Add error to notification store;
      NotificationStore.getInstance().addError(errorResponse);
    } catch (JSONException | IOException e) {
      e.printStackTrace();
      // show default error if something goes wrong
      showDefaultError();
    }
  }

  /**
   * Handle response error and then calls callback response finish method
   *
   * @param response Retrofit response object
   */
  public void handleResponse(Response<T> response) {
    if (!response.isSuccessful()) {
      handleErrorCode(response);
    }

    // Runs for success and error alike, after any error has been posted.
    onFinished();
  }

  /**
   * Handle error code from server responses.
   * All other errors not listed below are handled by parsing error json response
   *
   * @param response Retrofit response
   */
  public void handleErrorCode(Response<T> response) {
    // These status codes never parse the body.
    switch (response.code()) {
      case 404:
      case 500:
      case 502:
      case 504:
        showDefaultError();
        break;
      default:
        parseErrorBody(response); // default json parsing
        break;
    }
  }

  /**
   * Called after every response and after every failure of a request that was not cancelled
   */
  public void onFinished() {

  }

  @Override
  public void onResponse(Call<T> call, Response<T> response) {
    handleResponse(response);
  }

  @Override
  public void onFailure(Call<T> call, Throwable t) {
    // Cancelled calls neither post an error nor call onFinished.
    if (!call.isCanceled()) {
      Log.e("Retrofit", "Retrofit failure: " + t.getMessage());
      t.printStackTrace();

      showDefaultError();
      onFinished();
    }
  }
}

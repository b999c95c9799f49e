/*
 * Holds a login token and details text; getLogin turns the token's middle dot-separated segment
 * into LoginData.
 */
package com.alrafen.alrafen.model;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class LoginResponse {

  String token;
  String details;

  public LoginData getLogin() throws UnsupportedEncodingException {
    // The token needs at least one dot; with none, split[1] throws ArrayIndexOutOfBoundsException.
    // The limit of 3 keeps the last segment whole.
    String[] split = token.split("\\.", 3);
    byte[] data = Base64.decode(split[1], Base64.URL_SAFE);
    String payload = new String(data, "UTF-8");
    Log.i("CHEESE", "Login Token decode: " + payload);
    return new Gson().fromJson(payload, LoginData.class);
  }

  public String getToken () {
      return token;
  }

  public String getDetails () {
    return details;
  }
}

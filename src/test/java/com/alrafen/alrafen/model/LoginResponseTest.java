/*
 * Checks that the token in a parsed login reply is decoded into its claims, and that the
 * registration token reply gives the token's middle part. Gson fills the token field, and the
 * getters do the splitting and decoding.
 */
package com.alrafen.alrafen.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginResponseTest {

  @Test
  public void readsTheClaimsFromTheTokenPayload() throws Exception {
    // Encodes the claims with the URL-safe alphabet and no line breaks, the form a token's middle
    // part takes, so getLogin has to read that alphabet.
    String payload = Base64.encodeToString(
        "{\"userId\":\"u1\",\"email\":\"aa?@b.example\",\"isActive\":true}".getBytes("UTF-8"),
        Base64.NO_WRAP | Base64.URL_SAFE);
    // The token has three dot-separated parts, and only the middle one carries the claims asserted
    // below.
    LoginResponse response = new Gson().fromJson(
        "{\"token\":\"eyJhbGciOiJIUzI1NiJ9." + payload + ".c2ln\"}", LoginResponse.class);

    LoginData login = response.getLogin();

    assertEquals("u1", login.getUserId());
    assertEquals("aa?@b.example", login.getEmail());
    assertTrue(login.isActive());
  }

  @Test
  public void registrationTokenGivesItsPayloadEachTime() {
    UserIDResponse response = new Gson().fromJson("{\"token\":\"h.cGF5bG9hZA.c2ln\"}", UserIDResponse.class);

    // Calling the getter twice shows that reading the token leaves it unchanged, so the same
    // middle part comes back each time.
    assertEquals("cGF5bG9hZA", response.getToken());
    assertEquals("cGF5bG9hZA", response.getToken());
  }
}

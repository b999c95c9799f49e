/*
 * Exercises LoginActivity against the stub backend. logIn fills in the e-mail and password, taps
 * log in and waits until either a screen has started or the button is enabled again, then returns
 * that intent or null. Tests cover a successful login and what it stores, phone login, the routing
 * of an inactive account to validation, and the field checks and server rejection that keep the
 * user on the screen.
 */
package com.alrafen.alrafen.layout.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.upload_photo.UploadPhotoActivity;
import com.alrafen.alrafen.layout.validate.ValidateActivity;
import com.alrafen.alrafen.model.UserService;
import com.google.gson.JsonObject;

import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import okhttp3.OkHttpClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private Application app;
  private LoginActivity login;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    login = Robolectric.setupActivity(LoginActivity.class);
  }

  private Intent logIn(String email, String password) throws Exception {
    ((EditText) login.findViewById(R.id.email)).setText(email);
    ((EditText) login.findViewById(R.id.password)).setText(password);
    login.findViewById(R.id.btn_log_in).performClick();
    Backend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null
        || login.findViewById(R.id.btn_log_in).isEnabled());
    // Null means no screen started, which the tests read as staying on the login screen.
    return shadowOf(app).getNextStartedActivity();
  }

  private String error() {
    return ((TextView) login.findViewById(R.id.signin_error_tv)).getText().toString();
  }

  @Test
  public void logInOpensTheFirstScreenAndIsRemembered() throws Exception {
    JsonObject user = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    StringBuffer logged = new StringBuffer();
    // Captures OkHttp's java.util.logging output into a StringBuffer; its methods are
    // synchronized, so appends from request threads and reads from the test do not interleave.
    Logger.getLogger(OkHttpClient.class.getName()).addHandler(new StreamHandler() {
      @Override public void publish(LogRecord r) { logged.append(r.getMessage()).append('\n'); }
    });

    Intent next = logIn("ann@mail.example", "secret77");

    assertEquals(UploadPhotoActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(user.get("userId").getAsString(), UserService.get().getId());
    // A successful login sets the user id in UserService and stores remember_me as true.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remember_me", false));
    // The signed-in requests are logged without their bearer token.
    Backend.waitUntil(() -> logged.indexOf("Authorization: ") >= 0);
    assertFalse(logged.toString().contains("Bearer "));
  }

  @Test
  public void phoneLogsInAndAnInactiveAccountGoesToValidate() throws Exception {
    Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    // A formatted phone number is accepted as the login name.
    assertEquals(UploadPhotoActivity.class.getName(), logIn("(415) 555-0101", "secret77").getComponent().getClassName());
    JsonObject body = new JsonObject();
    body.addProperty("firstName", "Bo");
    body.addProperty("email", "bo@mail.example");
    body.addProperty("password", "secret88");
    // Creating the account through POST user, without validating it, leaves it inactive.
    String bo = Backend.call("POST", "user", null, body).get("userId").getAsString();
    // A fresh login screen is needed, since the first one already signed Ann in and moved on.
    login = Robolectric.setupActivity(LoginActivity.class);

    Intent next = logIn("bo@mail.example", "secret88");

    assertEquals(ValidateActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(bo, next.getStringExtra("USER_ID"));
    assertEquals("bo@mail.example", next.getStringExtra("USER_EMAIL"));
  }

  @Test
  public void fieldChecksAndAWrongPasswordStayOnTheScreen() throws Exception {
    Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    // With an empty e-mail, no screen starts and the required-field message shows in the error
    // label.
    assertEquals(null, logIn("", "secret77"));
    assertEquals(login.getString(R.string.error_field_required), error());
    logIn("ann@mail", "secret77");
    assertEquals(login.getString(R.string.error_invalid_email), error());
    logIn("41555", "secret77");
    assertEquals(login.getString(R.string.error_invalid_phone), error());
    // A password that is too short is caught on the screen, as the malformed address and phone
    // were.
    logIn("ann@mail.example", "short");
    assertEquals(login.getString(R.string.error_invalid_password), error());

    assertEquals(null, logIn("ann@mail.example", "wrong-password"));
    assertEquals("Invalid credentials, please try again", ShadowToast.getTextOfLatestToast());
    // A rejected login leaves the access token empty.
    assertEquals("", UserService.getAccessToken());

    EditText password = login.findViewById(R.id.password);
    // The hint toggles the password field between visible text and masked input.
    login.findViewById(R.id.tvPasswordHint).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    login.findViewById(R.id.tvPasswordHint).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
  }
}

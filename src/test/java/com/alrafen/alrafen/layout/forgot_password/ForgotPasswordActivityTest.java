/*
 * Covers password recovery from the login screen. setUp registers an active user, taps the login
 * screen's forgot-password text and builds ForgotPasswordActivity from the intent that tap
 * started. ask submits a login name and waits for the request to settle; a test then either
 * follows the e-mailed link or types the texted code, and reset fills in the new password on
 * ResetPasswordActivity. loginStatus then calls the login endpoint directly, so each path is
 * judged by which password the server accepts, not by what the screens show.
 */
package com.alrafen.alrafen.layout.forgot_password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.landing.LandingActivity;
import com.alrafen.alrafen.layout.landing.LoginActivity;
import com.alrafen.alrafen.layout.upload_photo.UploadPhotoActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.StubBackend;

/** A6: forgotten password by e-mailed link or texted code, then a new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private Application app;
  private ActivityController<ForgotPasswordActivity> screen;
  private ForgotPasswordActivity forgot;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
    tap(login, "Forgot your password?");
    screen = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    forgot = screen.get();
  }

  private static void tap(Activity activity, String text) {
    ArrayList<View> views = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    // Clicks the first view showing the text; if none matches, views.get(0) throws and the test
    // fails at that point.
    views.get(0).performClick();
  }

  private Intent next() throws Exception {
    Backend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    // peek waits without consuming, then get removes the intent, so the next call sees only later
    // starts.
    return shadowOf(app).getNextStartedActivity();
  }

  private void ask(String username) throws Exception {
    ((EditText) forgot.findViewById(R.id.username)).setText(username);
    tap(forgot, "Continue");
    // The wait ends once the button has left the view tree or is enabled again, and either is
    // taken as the request having finished; the short idle lets follow-up UI work run.
    Backend.waitUntil(() -> forgot.findViewById(R.id.btn_forgot_password) == null
        || forgot.findViewById(R.id.btn_forgot_password).isEnabled());
    Backend.idleFor(100);
  }

  private void typeCode(String code) {
    // There is one box per digit, so the code must have at least four characters or substring
    // throws.
    int[] ids = {R.id.validate_text_code_1, R.id.validate_text_code_2, R.id.validate_text_code_3, R.id.validate_text_code_4};
    for (int i = 0; i < 4; i++) {
      ((EditText) forgot.findViewById(ids[i])).setText(code.substring(i, i + 1));
    }
  }

  /** Types the new password on the reset screen opened by the intent, and returns the screen after it. */
  private Intent reset(Intent intent, String password) throws Exception {
    ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
    ((EditText) reset.findViewById(R.id.password)).setText(password);
    reset.findViewById(R.id.btn_reset_password).performClick();
    return next();
  }

  private static int loginStatus(String login, String password) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("email", login);
    body.addProperty("password", password);
    // The request is sent with no token, straight to the backend, so it checks the stored password
    // without touching any screen.
    return Backend.call("POST", "login", null, body).get("status").getAsInt();
  }

  @Test
  public void emailedLinkSetsANewPasswordAndLogsIn() throws Exception {
    ask("ann@mail.example");
    forgot.findViewById(R.id.btn_verify_email_confirm_continue).performClick();
    // Confirming the e-mail step returns to LandingActivity; the reset itself starts from the link
    // in the last mail sent to Ann.
    assertEquals(LandingActivity.class.getName(), next().getComponent().getClassName());
    String link = stub.lastSent("email", "ann@mail.example").get("text").getAsString();

    Intent after = reset(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), "newpass99");

    assertEquals(UploadPhotoActivity.class.getName(), after.getComponent().getClassName());
    assertEquals(200, loginStatus("ann@mail.example", "newpass99"));
    // A 401 for the old password shows that it was replaced, not just joined by a second one.
    assertEquals(401, loginStatus("ann@mail.example", "secret77"));
  }

  @Test
  public void textedCodeSetsANewPasswordAndLogsIn() throws Exception {
    ask("4155550101");
    String sms = stub.lastSent("sms", "4155550101").get("text").getAsString();
    // The code is taken as the last four characters of the texted message.
    typeCode(sms.substring(sms.length() - 4));

    // Here the reset screen is the one that the code entry started, not one opened from a link.
    Intent after = reset(next(), "newpass99");

    assertEquals(UploadPhotoActivity.class.getName(), after.getComponent().getClassName());
    assertEquals(200, loginStatus("4155550101", "newpass99"));
  }

  @Test
  public void badInputUnknownAccountWrongCodeAndShortPassword() throws Exception {
    ask("ann@mail");
    // An address without a full domain fails the format check and is reported on the field itself.
    assertEquals("Invalid mobile number or email", ((EditText) forgot.findViewById(R.id.username)).getError());
    ask("nobody@mail.example");
    assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    // An unknown account gets a generic toast, and the code boxes never appear.
    assertNull(forgot.findViewById(R.id.validate_text_code_1));

    ask("4155550101");
    String sms = stub.lastSent("sms", "4155550101").get("text").getAsString();
    String code = sms.substring(sms.length() - 4);
    // Picks a code that surely differs from the real one: 0000, or 1111 when the real code is
    // 0000.
    typeCode(code.equals("0000") ? "1111" : "0000");
    TextView label = forgot.findViewById(R.id.label_verify_code_error);
    Backend.waitUntil(() -> label.getVisibility() == View.VISIBLE && label.length() > 0);
    assertEquals(forgot.getString(R.string.Incorrect_code), label.getText().toString());
    typeCode(code);
    // Ending the forgot screen after the right code, then waiting and idling, lets its pending
    // work finish before the reset screen is built by hand.
    screen.pause().stop().destroy();
    Thread.sleep(300);
    Backend.idleFor(100);

    // USER_ID x is not a real account; the short password must be rejected on the field, and the
    // last assertion confirms that the old password still logs in.
    ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, new Intent()
        .putExtra("USER_ID", "x").putExtra("RESET_HASH", code)).setup().get();
    ((EditText) reset.findViewById(R.id.password)).setText("short");
    reset.findViewById(R.id.btn_reset_password).performClick();
    assertEquals("Password must be at least 7 characters.", ((EditText) reset.findViewById(R.id.password)).getError());
    assertEquals(200, loginStatus("ann@mail.example", "secret77"));
  }
}

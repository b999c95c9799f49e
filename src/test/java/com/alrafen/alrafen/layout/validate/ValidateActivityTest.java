/*
 * Robolectric tests of account verification, by a texted code and by an e-mailed link. setUp
 * creates the inactive user Bo directly through the backend and opens ValidateActivity with the
 * user's id and e-mail. tap() presses views by their visible text. sendPhone() reads the texted
 * code from the stub's outbox, and typeCode() enters it. details() logs in to read the account
 * status. next() polls the application for the next started activity, because both
 * ValidateActivity and VerifyEmailActivity navigate through it.
 */
package com.alrafen.alrafen.layout.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.landing.LandingActivity;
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

/** A4 (verify by SMS code) and A5 (verify by e-mail and open the link). */
@RunWith(RobolectricTestRunner.class)
public class ValidateActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private static final String EMAIL = "bo@mail.example";

  private StubBackend stub;
  private Application app;
  private ActivityController<ValidateActivity> screen;
  private ValidateActivity validate;
  private String userId;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    JsonObject body = new JsonObject();
    body.addProperty("firstName", "Bo");
    body.addProperty("email", EMAIL);
    body.addProperty("password", "secret88");
    // The user is created without a token, and only the returned id is kept.
    userId = Backend.call("POST", "user", null, body).get("userId").getAsString();
    screen = Robolectric.buildActivity(ValidateActivity.class, new Intent(app, ValidateActivity.class)
        .putExtra("USER_ID", userId).putExtra("USER_EMAIL", EMAIL)).setup();
    validate = screen.get();
  }

  /**
   * Presses the first view found for the text. If none is found, get(0) throws.
   */
  private static void tap(Activity activity, String text) {
    ArrayList<View> views = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    views.get(0).performClick();
  }

  private String details() throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("email", EMAIL);
    body.addProperty("password", "secret88");
    // The "details" field of the login response holds the account status that tests compare to
    // active or inactive.
    return Backend.call("POST", "login", null, body).get("details").getAsString();
  }

  private Intent next() throws Exception {
    Backend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    return shadowOf(app).getNextStartedActivity();
  }

  /** Sends the phone and returns the texted code, once the code screen shows. */
  private String sendPhone(String phone) throws Exception {
    EditText field = validate.findViewById(R.id.validate_mobile_number);
    field.setText(phone);
    tap(validate, "Continue");
    Backend.waitUntil(() -> validate.findViewById(R.id.validate_text_code_1) != null);
    // The code is the last four characters of the last SMS sent to the number. For example, a text
    // ending in 4821 gives 4821.
    String text = stub.lastSent("sms", field.getText().toString()).get("text").getAsString();
    return text.substring(text.length() - 4);
  }

  /**
   * Writes one digit into each of the four fields in order. No submit tap follows, because the
   * tests rely on the screen acting once the fields are filled.
   */
  private void typeCode(String code) {
    for (int i = 0; i < 4; i++) {
      int id = new int[] {R.id.validate_text_code_1, R.id.validate_text_code_2, R.id.validate_text_code_3, R.id.validate_text_code_4}[i];
      ((EditText) validate.findViewById(id)).setText(code.substring(i, i + 1));
    }
  }

  @Test
  public void textedCodeActivatesTheAccountAndLogsIn() throws Exception {
    // The screen is paused and stopped before the phone is sent and restarted afterwards, so the
    // code arrives while the screen is in the background.
    screen.pause().stop();
    String code = sendPhone("4155550102");
    screen.restart().resume();
    typeCode(code);

    assertEquals(UploadPhotoActivity.class.getName(), next().getComponent().getClassName());
    assertEquals("active", details());
    // A successful code login also stores remember_me as true.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remember_me", false));
  }

  @Test
  public void badPhoneWrongCodeAndResend() throws Exception {
    ((EditText) validate.findViewById(R.id.validate_mobile_number)).setText("41555");
    tap(validate, "Continue");
    assertEquals("Invalid phone number", ((EditText) validate.findViewById(R.id.validate_mobile_number)).getError());

    String first = sendPhone("4155550102");
    TextView resend = validate.findViewById(R.id.btn_resend);
    // Resend is disabled right after sending. After 60 seconds of idle the expired message shows
    // and resend works. After resending there are two messages in the outbox and the button is
    // disabled again.
    assertFalse(resend.isClickable());
    Backend.idleFor(60000);
    assertEquals(validate.getString(R.string.code_expired), ((TextView) validate.findViewById(R.id.label_verify_code_error)).getText().toString());
    resend.performClick();
    Backend.waitUntil(() -> stub.outbox.size() == 2);
    assertFalse(resend.isClickable());

    // The first code is stale after the resend, so it is refused. The last field is cleared and
    // the spinner hidden.
    typeCode(first);
    Backend.waitUntil(() -> validate.getString(R.string.Incorrect_code).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("", ((EditText) validate.findViewById(R.id.validate_text_code_4)).getText().toString());
    assertEquals(View.GONE, validate.findViewById(R.id.progress_verify_code).getVisibility());

    // With the backend down, the same steps clear the field and hide the spinner. Afterwards the
    // account is still inactive.
    stub.down = true;
    typeCode(first);
    Backend.waitUntil(() -> ((EditText) validate.findViewById(R.id.validate_text_code_4)).length() == 0);
    assertEquals(View.GONE, validate.findViewById(R.id.progress_verify_code).getVisibility());
    stub.down = false;
    assertEquals("inactive", details());
  }

  @Test
  public void emailedLinkActivatesTheAccountAndLogsIn() throws Exception {
    // Opening the e-mail option and pressing back must not start any screen.
    tap(validate, "Verify by email instead");
    Backend.idleFor(100);
    validate.onBackPressed();
    assertNull(shadowOf(app).getNextStartedActivity());
    tap(validate, "Verify by email instead");
    Backend.idleFor(100);
    assertEquals(EMAIL, ((TextView) validate.findViewById(R.id.label_verify_email)).getText().toString());
    tap(validate, "Send email");
    Backend.waitUntil(() -> validate.findViewById(R.id.btn_verify_email_confirm_continue) != null);
    validate.findViewById(R.id.btn_verify_email_confirm_continue).performClick();
    assertEquals(LandingActivity.class.getName(), next().getComponent().getClassName());

    // The link is the text of the last e-mail. Opening it in VerifyEmailActivity activates the
    // account and leads to UploadPhotoActivity.
    String link = stub.lastSent("email", EMAIL).get("text").getAsString();
    Robolectric.buildActivity(VerifyEmailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();

    assertEquals(UploadPhotoActivity.class.getName(), next().getComponent().getClassName());
    assertEquals("active", details());
  }

  @Test
  public void badOrWrongLinksGoBackToLanding() throws Exception {
    // Two links are tried. One is not valid Base64. The other is well-formed Base64 JSON carrying
    // the user's id with an authentication string the server did not issue.
    String wrong = "{\"user_id\":\"" + userId + "\",\"authentication_string\":\"0000\"}";
    for (String link : new String[] {"alrafen://verify-email/not-base64!",
        "alrafen://verify-email/" + java.util.Base64.getEncoder().encodeToString(wrong.getBytes("UTF-8"))}) {
      Robolectric.buildActivity(VerifyEmailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();

      // Each bad link returns to LandingActivity with the error toast and starts nothing more. The
      // account stays inactive.
      assertEquals(LandingActivity.class.getName(), next().getComponent().getClassName());
      assertEquals("Email could not be verified, please try again.", ShadowToast.getTextOfLatestToast());
      Backend.idleFor(100);
      assertNull(shadowOf(app).getNextStartedActivity());
    }
    assertEquals("inactive", details());
  }
}

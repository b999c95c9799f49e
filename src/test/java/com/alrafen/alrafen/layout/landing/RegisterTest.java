/*
 * Registers accounts through both sign-up flows and reads the result back from the server.
 * RegisterActivity1_3 pages through name, e-mail and password fragments, whose fields and
 * ViewPager are reached through static members. RegisterActivity collects everything on one form
 * with date, gender and city pickers. serverUser logs in with the new credentials and fetches the
 * user record, so each test checks what the server stored rather than the screen's own state; both
 * flows end in ValidateActivity, and the failure tests assert that no activity started.
 */
package com.alrafen.alrafen.layout.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.validate.ValidateActivity;
import com.alrafen.alrafen.model.LoginResponse;
import com.alrafen.alrafen.view.CityAutoTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import stub.StubBackend;

/** A3: the three register pages, and the one-page RegisterActivity. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private Application app;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
  }

  /** The account as the server keeps it, read through login and GET user, with login's "details". */
  static JsonObject serverUser(String email, String password) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("email", email);
    body.addProperty("password", password);
    JsonObject login = Backend.call("POST", "login", null, body);
    // The login response is parsed with Gson into LoginResponse only to get the user id; its token
    // then authorises GET user/{id}.
    String id = new Gson().fromJson(login, LoginResponse.class).getLogin().getUserId();
    JsonObject user = Backend.call("GET", "user/" + id, login.get("token").getAsString(), null).getAsJsonObject("user");
    // details comes from the login response, not from the user record; tests read it to see
    // whether the account is inactive.
    user.add("details", login.get("details"));
    return user;
  }

  private Intent next() throws Exception {
    Backend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    return shadowOf(app).getNextStartedActivity();
  }

  private static String text(TextView view) {
    return view.getText().toString();
  }

  @Test
  public void threePagesRegisterAnInactiveAccountThenValidate() throws Exception {
    RegisterActivity1_3 register = Robolectric.setupActivity(RegisterActivity1_3.class);
    NameFragment.firstNameField.setText("Cy");
    NameFragment.lastNameField.setText("Tester");
    register.findViewById(R.id.btn_next).performClick();
    EmailFragment.emailField.setText("cy@mail.example");
    register.findViewById(R.id.btn_next).performClick();
    // The e-mail page moves to the password page only after an asynchronous check, so the test
    // waits for page index 2.
    Backend.waitUntil(() -> RegisterActivity1_3.pager.getCurrentItem() == 2);
    PasswordFragment.passwordField.setText("secret77");
    register.findViewById(R.id.btn_next).performClick();

    Intent next = next();
    assertEquals(ValidateActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("cy@mail.example", next.getStringExtra("USER_EMAIL"));
    JsonObject account = serverUser("cy@mail.example", "secret77");
    // New accounts are inactive until validated, and the intent's USER_ID matches the server's id.
    assertEquals("inactive", account.get("details").getAsString());
    assertEquals(account.get("id").getAsString(), next.getStringExtra("USER_ID"));
  }

  @Test
  public void eachPageChecksItsFieldAndATakenEmailStays() throws Exception {
    Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    RegisterActivity1_3 register = Robolectric.setupActivity(RegisterActivity1_3.class);
    TextView error = register.findViewById(R.id.error_tv);
    NameFragment.firstNameField.setText("Cy");
    register.findViewById(R.id.btn_next).performClick();
    // With the last name empty, the name page shows the generic error and stays put.
    assertEquals(register.getString(R.string.error_invalid_generic), text(error));
    NameFragment.lastNameField.setText("Tester");
    register.findViewById(R.id.btn_next).performClick();
    EmailFragment.emailField.setText("cy@mail");
    register.findViewById(R.id.btn_next).performClick();
    assertEquals(register.getString(R.string.error_invalid_email), text(error));

    EmailFragment.emailField.setText("ann@mail.example");
    register.findViewById(R.id.btn_next).performClick();
    Backend.waitUntil(() -> error.getVisibility() == TextView.VISIBLE);
    // An e-mail that is already registered is reported after the server answers, and the pager
    // stays on page index 1, the e-mail page.
    assertEquals(register.getString(R.string.email_already_regist), text(error));
    assertEquals(1, RegisterActivity1_3.pager.getCurrentItem());

    EmailFragment.emailField.setText("cy@mail.example");
    register.findViewById(R.id.btn_next).performClick();
    Backend.waitUntil(() -> RegisterActivity1_3.pager.getCurrentItem() == 2);
    PasswordFragment.passwordField.setText("short");
    register.findViewById(R.id.btn_next).performClick();
    assertEquals(register.getString(R.string.enter_valid_pwd), text(error));
    register.findViewById(R.id.tvPasswordHint).performClick();
    // The password page's hint toggles between visible and masked input, as on the login screen.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, PasswordFragment.passwordField.getInputType());
    register.findViewById(R.id.tvPasswordHint).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, PasswordFragment.passwordField.getInputType());
    // None of the rejected attempts started a screen.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void onePageRegistersWithBirthdayGenderAndCity() throws Exception {
    RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
    ((EditText) register.findViewById(R.id.firstname)).setText("Di");
    ((EditText) register.findViewById(R.id.lastname)).setText("Tester");
    ((EditText) register.findViewById(R.id.email)).setText("di@mail.example");
    ((EditText) register.findViewById(R.id.password)).setText("secret77");
    register.findViewById(R.id.birthday).performClick();
    Backend.idleFor(100);
    DatePickerDialog picker = (DatePickerDialog) register.getFragmentManager().findFragmentByTag("datePicker");
    // Months are zero-based here, so (1990, 0, 5) is 5 January 1990, which the server stores as
    // 01/05/1990.
    picker.onDayOfMonthSelected(1990, 0, 5);
    picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    register.findViewById(R.id.gender).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    CityAutoTextView city = register.findViewById(R.id.city_id);
    city.setText("Chi");
    // Typing Chi brings up city suggestions asynchronously; the first suggestion is picked, and
    // the stored city id is checked below.
    Backend.waitUntil(city::isPopupShowing);
    ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    register.findViewById(R.id.btn_register).performClick();

    assertEquals(ValidateActivity.class.getName(), next().getComponent().getClassName());
    JsonObject account = serverUser("di@mail.example", "secret77");
    assertEquals("01/05/1990", account.get("birthday").getAsString());
    assertEquals("Female", account.get("gender").getAsString());
    assertEquals("5", account.getAsJsonObject("city").get("id").getAsString());
  }

  @Test
  public void onePageMarksTheTopmostBadFieldAndATakenEmailAndLeavingEndsLocationUpdates() throws Exception {
    Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    // Granting fine location lets the screen register for location updates, which the final
    // assertion requires to be gone after destroy.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
    RegisterActivity register = screen.get();
    EditText email = register.findViewById(R.id.email);
    email.setText("ann@mail.example");
    // Focus starts on e-mail, so the later check that the first name field is focused shows that
    // submitting moved focus to the topmost bad field.
    email.requestFocus();

    register.findViewById(R.id.btn_register).performClick();
    // The taken address is marked after the server answers; the blank first name and the city are
    // marked as well.
    Backend.waitUntil(() -> register.getString(R.string.error_email_in_use).equals(String.valueOf(email.getError())));

    EditText first = register.findViewById(R.id.firstname);
    assertEquals(register.getString(R.string.error_invalid_generic), first.getError());
    assertTrue(first.isFocused());
    assertEquals(register.getString(R.string.error_invalid_city), ((TextView) register.findViewById(R.id.city_id)).getError());
    assertNull(shadowOf(app).getNextStartedActivity());

    screen.pause().stop().destroy();
    assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
  }
}

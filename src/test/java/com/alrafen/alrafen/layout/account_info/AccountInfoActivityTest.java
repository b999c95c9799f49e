/*
 * Drives the account screen under Robolectric against a fresh stub backend, with Ann created and
 * signed in by setUp, then checks what a save stored by reading Ann's record straight from the
 * backend. Most tests start from the activity that setUp already brought to the resumed state; two
 * build their own screen or the city picker. Results of started activities are handed back by hand
 * with receiveResult, reusing the started intent. The photo test points external storage at the
 * public Pictures parent and clears FileProvider's static root cache, and the After method clears
 * it again so no later test resolves roots for storage that is gone.
 */
package com.alrafen.alrafen.layout.account_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.profile.ProfilCityActivity;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.view.CityAutoTextView;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import stub.StubBackend;

/** View and edit the account, with the city picker and the photo. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

  /**
   * A JUnit rule wraps the whole test statement, so whatever Backend.settle() does also covers
   * setUp and the After method.
   */
  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private String token;
  private String userId;
  private AccountInfoActivity account;

  @Before
  public void setUp() throws Exception {
    // A fresh stub per test; the token and userId read from the JSON that activeUser returns are
    // later used by serverUser for authenticated reads.
    stub = Backend.fresh();
    JsonObject user = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    userId = user.get("userId").getAsString();
    token = user.get("token").getAsString();
    // Ann is signed in before the activity is set up, so the screen is created with her as the
    // current user.
    Backend.signIn(user);
    // setupActivity runs create, start, resume and visible, so every test begins on a shown
    // screen.
    account = Robolectric.setupActivity(AccountInfoActivity.class);
  }

  /** A new process has no file provider roots cached; this test's storage is gone after it. */
  @After
  public void forgetFileProviderRoots() throws Exception {
    // The field is static, so get(null) reads it; once it is cleared, the next FileProvider lookup
    // builds its roots again from the current storage directories.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  /**
   * Reads Ann's record from the backend with her token, so assertions see what was stored rather
   * than what the screen shows.
   */
  private JsonObject serverUser() throws Exception {
    return Backend.call("GET", "user/" + userId, token, null).getAsJsonObject("user");
  }

  /**
   * Returns the status of a login attempt with Ann's e-mail and the given password; a status of
   * 200 shows that the password still works.
   */
  private int loginStatus(String password) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("email", "ann@mail.example");
    body.addProperty("password", password);
    return Backend.call("POST", "login", null, body).get("status").getAsInt();
  }

  private EditText field(int id) {
    return account.findViewById(id);
  }

  @Test
  public void savesNamesPhoneThePickedCityAndBirthdayAndKeepsThePassword() throws Exception {
    // Tapping the row first lets the field take edits; after a save the same field is disabled
    // again, which is what the wait further down looks for.
    account.findViewById(R.id.firstname_field).performClick();
    field(R.id.profile_edit_first_name).setText("Annie");
    account.findViewById(R.id.profile_phone_field).performClick();
    field(R.id.profile_phone_num).setText("4155550199");
    account.findViewById(R.id.gender_field).performClick();
    account.findViewById(R.id.location_field).performClick();
    // The city row starts ProfilCityActivity for a result; this same intent is passed to
    // receiveResult later, so the request code matches the one the screen used.
    ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
    // The picker is built from the started intent so that it sees the same extras it would get in
    // the app.
    ProfilCityActivity cities = Robolectric.buildActivity(ProfilCityActivity.class, pick.intent).setup().get();
    CityAutoTextView city = cities.findViewById(R.id.profile_location);
    city.setText("San");
    // Typing "San" must first open the suggestion popup; waitUntil polls until it shows, since the
    // suggestions arrive asynchronously.
    Backend.waitUntil(city::isPopupShowing);
    ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
    // Clicks the first suggestion, which the screen then shows as "San Francisco, CA" and the
    // server stores as the city with id 1.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    // The picker's edit item sets its result; Robolectric does not route that result to another
    // activity, so its code and intent are passed to the account screen by hand.
    shadowOf(cities).clickMenuItem(R.id.action_edit);
    shadowOf(account).receiveResult(pick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
    assertEquals("San Francisco, CA", ((TextView) account.findViewById(R.id.profile_location)).getText().toString());
    account.findViewById(R.id.account_info_birthday_container).performClick();
    // Gives the date picker fragment time to be added under the tag "datePicker" before it is
    // looked up.
    Backend.idleFor(100);
    DatePickerDialog picker = (DatePickerDialog) account.getFragmentManager().findFragmentByTag("datePicker");
    // Months are zero-based, so 1990, 0, 5 is January 5, which the server returns as "01/05/1990".
    picker.onDayOfMonthSelected(1990, 0, 5);
    picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();

    // The same edit item now saves the whole form.
    shadowOf(account).clickMenuItem(R.id.action_edit);

    // The first-name field turns disabled once the save has finished; only then is the server
    // read.
    Backend.waitUntil(() -> !field(R.id.profile_edit_first_name).isEnabled());
    assertEquals("Annie", serverUser().get("firstName").getAsString());
    assertEquals("1", serverUser().getAsJsonObject("city").get("id").getAsString());
    assertEquals("01/05/1990", serverUser().get("birthday").getAsString());
    // The password field was never touched, so the old password must still log in.
    assertEquals(200, loginStatus("secret77"));
    // The phone is polled rather than read once, so the check passes however late its update
    // reaches the server.
    Backend.waitUntil(() -> "4155550199".equals(serverUser().get("phone").getAsString()));
  }

  @Test
  public void choosesACroppedPhotoThatSaveUploads() throws Exception {
    // As on a phone, public Pictures lies in external storage.
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    // The Pictures folder is made before external storage is pointed at its parent, so the folder
    // already exists under the new root.
    pictures.mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
    // Roots cached before the storage move would resolve to the old location; clearing them makes
    // the provider use the new directory.
    forgetFileProviderRoots();
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Writes a small 40 by 30 JPEG at quality 90 into the cache directory; it is returned below
      // as the picked photo.
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    account.findViewById(R.id.profile_image).performClick();
    ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Position 1 of the chooser dialog is the gallery choice, which first asks for permissions, as
    // the next assertion checks.
    choices.performItemClick(null, 1, 1);
    // Robolectric records the permission request as a started activity with the
    // request-permissions action.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(account).getNextStartedActivityForResult().intent.getAction());
    // Answers request code 1 with both requested permissions granted; the grant is what makes the
    // screen start the pick.
    account.onRequestPermissionsResult(1, shadowOf(account).getLastRequestedPermission().requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    // After the pick, nothing else was started.
    assertNull(shadowOf(account).getNextStartedActivityForResult());
    // Returns the JPEG's file URI as the chosen image.
    shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    Backend.idleFor(100);
    // After the image loads, the crop dialog's OK accepts it.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_crop_photo_ok).performClick();

    // As in the save test, a field row is tapped before the edit item is pressed.
    account.findViewById(R.id.lastname_field).performClick();
    shadowOf(account).clickMenuItem(R.id.action_edit);

    // Once UserService holds a default image, the upload is done and the first profile's cover on
    // the server must name a .jpeg file.
    Backend.waitUntil(() -> UserService.get().getDefaultImage() != null);
    assertTrue(serverUser().getAsJsonArray("profiles").get(0).getAsJsonObject().getAsJsonObject("profileInfo")
        .getAsJsonObject("cover").get("profileImage").getAsString().endsWith(".jpeg"));
  }

  @Test
  public void checksEachFieldAndATakenEmail() throws Exception {
    // Bo owns the e-mail that Ann later tries to take.
    Backend.activeUser(stub, "Bo", "bo@mail.example", "4155550102", "secret88");
    account.findViewById(R.id.firstname_field).performClick();
    field(R.id.profile_edit_first_name).setText("");
    field(R.id.profile_last_name).setText("");
    field(R.id.profile_email).setText("ann@mail");
    field(R.id.profile_password).setText("short");
    // The errors are checked right after the click, with no wait, so they are set on the fields
    // before any request goes out.
    shadowOf(account).clickMenuItem(R.id.action_edit);
    assertEquals(account.getString(R.string.error_invalid_generic), field(R.id.profile_edit_first_name).getError());
    assertEquals(account.getString(R.string.error_invalid_generic), field(R.id.profile_last_name).getError());
    assertEquals(account.getString(R.string.error_invalid_email), field(R.id.profile_email).getError());
    assertEquals(account.getString(R.string.password_requirements), field(R.id.profile_password).getError());

    field(R.id.profile_edit_first_name).setText("Ann");
    field(R.id.profile_last_name).setText("Tester");
    field(R.id.profile_email).setText("bo@mail.example");
    field(R.id.profile_password).setText("secret99");
    shadowOf(account).clickMenuItem(R.id.action_edit);
    // The server's refusal shows as a toast; after it, Ann's stored e-mail and password are
    // unchanged, so a refused save changes nothing.
    Backend.waitUntil(() -> "This e-mail is already registered.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("ann@mail.example", serverUser().get("email").getAsString());
    assertEquals(200, loginStatus("secret77"));
  }

  @Test
  public void leavingStopsTheLocationUpdates() {
    // Fine location is granted before setup, so the new screen registers exactly one location
    // listener.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<AccountInfoActivity> screen = Robolectric.buildActivity(AccountInfoActivity.class).setup();
    LocationManager locations = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
    assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

    // The full teardown must unregister the listener; afterwards none is left.
    screen.pause().stop().destroy();

    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void theCityPickerOffersTheLastKnownLocation() {
    // lastLocation is static on the application; it is set before the picker starts and reset in
    // finally so no other test starts with a location.
    AlrafenApplication.lastLocation = new Location("gps");
    try {
      ProfilCityActivity cities = Robolectric.setupActivity(ProfilCityActivity.class);
      // Focusing the location field while a last location is known shows a dialog.
      cities.findViewById(R.id.profile_location).requestFocus();
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
    } finally {
      AlrafenApplication.lastLocation = null;
    }
  }
}

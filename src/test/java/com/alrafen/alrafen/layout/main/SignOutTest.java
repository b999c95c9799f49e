/*
 * Signs a user out through the home menu and checks that the app forgets the session and returns
 * to LandingActivity. A registration id is saved before sign-in, so the server ends up with one
 * device for the user; sign-out must remove it again.
 */
package com.alrafen.alrafen.layout.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.landing.LandingActivity;
import com.alrafen.alrafen.model.UserService;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubBackend;
import unnamed.RegistrationPrefs;

/** Log out from the home menu back to Landing. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

  @Rule
  public final TestRule settle = Backend.settle();

  @Test
  public void signOutForgetsTokenUserAndDeviceThenShowsLanding() throws Exception {
    StubBackend stub = Backend.fresh();
    Application app = RuntimeEnvironment.getApplication();
    // Saving the id before signing in is what leads the server to record one device for Ann, which
    // the wait below checks.
    RegistrationPrefs.saveRegistrationId("device-ann");
    JsonObject ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    String userId = ann.get("userId").getAsString();
    Backend.signIn(ann);
    Backend.waitUntil(() -> stub.devices(userId).size() == 1);
    MyMenuActivity menu = Robolectric.setupActivity(MyMenuActivity.class);

    menu.findViewById(R.id.tvSignOut).performClick();
    // Sign-out only happens after the positive button of the confirmation dialog is clicked.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Backend.idleFor(100);

    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
    // The token becomes an empty string rather than null, while the user's id and image are
    // cleared to null.
    assertEquals("", UserService.getAccessToken());
    assertNull(UserService.get().getId());
    assertNull(UserService.get().getDefaultImage());
    // The device is removed asynchronously, so the test waits for it instead of asserting right
    // away.
    Backend.waitUntil(() -> stub.devices(userId).isEmpty());
  }
}

/*
 * Checks what the launch screen does once its startup ping returns, under four setups of the stub
 * backend: a normal server, a stored sign-in with remember_me set, a server that does not answer,
 * and a server reporting a newer version. The first two outcomes are read from button visibility
 * and the started intent. The last two are read from the dialog or the update screen, and from
 * whether the landing screen finishes.
 */
package com.alrafen.alrafen.layout.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.upload_photo.UploadPhotoActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private Application app;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void startShowsRegisterAndLoginAfterThePing() throws Exception {
    LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
    View register = landing.findViewById(R.id.button);

    Backend.waitUntil(() -> landing.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    // The progress bar hides first, yet the register button is still invisible; only after 2.5 s
    // of idle time do both buttons show.
    assertEquals(View.INVISIBLE, register.getVisibility());
    Backend.idleFor(2500);

    assertEquals(View.VISIBLE, register.getVisibility());
    assertEquals(View.VISIBLE, landing.findViewById(R.id.button2).getVisibility());
  }

  @Test
  public void storedTokenWithRememberMeLogsInAgain() throws Exception {
    JsonObject user = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    Backend.signIn(user);
    // commit writes synchronously, so the flag is stored before LandingActivity starts.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remember_me", true).commit();

    Robolectric.setupActivity(LandingActivity.class);

    Backend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(UploadPhotoActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void serverNotAnsweringShowsTheConnectionDialog() throws Exception {
    // The stub stops answering, so the ping fails.
    stub.down = true;

    LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);

    Backend.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Could not connect"));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Backend.idleFor(100);
    // The dialog's positive button closes the landing screen.
    assertTrue(landing.isFinishing());
  }

  @Test
  public void newerServerVersionOpensTheUpdatePrompt() throws Exception {
    // A server version that the app treats as newer sends the user to UpdateAlrafenActivity and
    // finishes the landing screen.
    stub.version = "1.0.1";

    LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);

    Backend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(UpdateAlrafenActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(landing.isFinishing());
    // The update screen is built from the captured intent to check that its message is actually on
    // screen.
    UpdateAlrafenActivity update = Robolectric.buildActivity(UpdateAlrafenActivity.class, next).setup().get();
    ArrayList<View> views = new ArrayList<>();
    update.getWindow().getDecorView().findViewsWithText(views, "A new version of Alrafen", View.FIND_VIEWS_WITH_TEXT);
    assertTrue(views.get(0).isShown());
  }
}

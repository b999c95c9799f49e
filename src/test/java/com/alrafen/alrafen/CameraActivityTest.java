/*
 * Robolectric tests of the camera screen that opens from the post screen. They cover taking a
 * photo, posting a map snapshot with the nearest place, the gallery failing to keep a picture, and
 * refused camera, photo and location permissions. setUp leaves a fresh stub, a signed-in user with
 * every permission granted, a simulated GPS fix and an in-memory media store entry at stored, then
 * opens the post screen from the main screen. The tests drive screens by clicking views and start
 * each next activity from the intent the previous one launched. They check results both in the
 * views and in the backend's plan for the user.
 */
package com.alrafen.alrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.layout.upload_photo.AddPhotoActivity;
import com.google.android.cameraview.CameraView;
import com.google.gson.JsonObject;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private Application app;
  private String token;
  private ActivityController<PostActivity> post;
  /**
   * The media store item where the camera's saved picture is expected. setUp backs it with memory,
   * so what is written can be read back.
   */
  private final Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

  /** Ann, signed in near Dolores Park with every permission, on the post screen. */
  @Before
  public void setUp() throws Exception {
    StubBackend stub = Backend.fresh();
    // Static state outlives a test in the same JVM, so it is cleared here; the map test waits for
    // it to become non-null again.
    CameraActivity.selectedDestination = null; // as in a freshly started app
    app = RuntimeEnvironment.getApplication();
    JsonObject ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    token = ann.get("token").getAsString();
    Backend.signIn(ann);
    // Granted before the screens open so no permission request interrupts the flows; single tests
    // deny some of them again.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The post screen is started the way a user reaches it, through the main screen's button, so
    // its intent is the one the app itself builds.
    Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btn_make_post).performClick();
    post = Robolectric.buildActivity(PostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(37.7601);
    here.setLongitude(-122.4275);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    // Briefly idles the looper so the simulated location update is handled before the tests start.
    Backend.idleFor(10);
    // The phone's storage, and its media store keeping the picture the camera saves.
    ShadowEnvironment.setExternalStoragePublicDirectory(Files.createDirectories(Paths.get("target", "sdcard").toAbsolutePath()));
    ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Bytes written to stored go into saved, and every read of stored gets a fresh stream over
    // what has been written so far. That lets the crop screen see the captured picture.
    shadowOf(app.getContentResolver()).registerOutputStream(stored, saved);
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(stored, () -> new ByteArrayInputStream(saved.toByteArray()));
  }

  private JsonObject myPlan() throws Exception {
    // Fetches the scene from the backend and returns this user's own entry, where the posted
    // plan's destination and image appear.
    return Backend.call("GET", "bourbon/scene?now=0", token, null).getAsJsonObject("self");
  }

  private void send(String text) throws Exception {
    // Appends to the post screen's static text field and taps post, then waits for the screen to
    // finish as the sign that posting ended.
    PostActivity.messageEditText.append(text);
    post.get().findViewById(R.id.btn_post_new_status).performClick();
    Backend.waitUntil(post.get()::isFinishing);
  }

  @Test
  public void photoTakenWithFlashAndFrontCameraIsCroppedAndPosted() throws Exception {
    post.get().findViewById(R.id.ivPlanPhoto).performClick();
    // Choosing to take a photo from the sheet starts the camera screen, whose intent is picked up
    // next.
    ShadowDialog.getLatestDialog().findViewById(R.id.tvTakePhoto).performClick();
    ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    CameraActivity camera = controller.get();
    CameraView cameraView = camera.findViewById(R.id.preview_view);
    TextView flash = camera.findViewById(R.id.tvFlash);
    flash.performClick();
    // One tap turns flash on, which shows in the background drawable.
    assertEquals(R.drawable.flash_on_materialicons_regular, shadowOf(flash.getBackground()).getCreatedFromResId());
    camera.findViewById(R.id.ivSwitchCamera).performClick();
    // The switch must change the view's facing to 1.
    assertEquals(1, cameraView.getFacing());
    // Runs the screen through pause and resume before capturing, so the capture happens on a
    // reopened camera.
    controller.pause().resume();
    camera.findViewById(R.id.capture_image_button).performClick();
    Backend.idleFor(1000);
    // After the first capture and a second of looper time, the flash button reads Retake. The
    // second capture tap then accepts the picture.
    assertEquals("Retake", flash.getText().toString());
    camera.findViewById(R.id.capture_image_button).performClick();

    assertTrue(camera.isFinishing());
    AddPhotoActivity crop = Robolectric.buildActivity(AddPhotoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    // The crop screen must receive the media store Uri the picture was saved under.
    assertEquals(stored.toString(), crop.getIntent().getStringExtra("PHOTO_URI"));
    Backend.idleFor(100);
    crop.findViewById(R.id.btn_crop_photo_ok).performClick();
    // The post screen gets the crop result as a new intent, as an already running activity would.
    post.newIntent(shadowOf(app).getNextStartedActivity());
    send("Selfie");
    assertNotNull(myPlan().get("image"));
  }

  @Test
  public void imHereSnapshotOfTheMapPostsTheNearestPlace() throws Exception {
    post.get().findViewById(R.id.tvImHere).performClick();
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    // Waits until the camera screen has picked a destination near the simulated fix before
    // switching to the map.
    Backend.waitUntil(() -> CameraActivity.selectedDestination != null);
    camera.findViewById(R.id.tvMapOrCamera).performClick();
    // 1.5 s of looper time lets the map show and the place box fill in.
    Backend.idleFor(1500);
    assertEquals("Dolores Park", ((TextView) camera.findViewById(R.id.locationBoxName)).getText().toString());
    camera.findViewById(R.id.capture_image_button).performClick();

    assertTrue(camera.isFinishing());
    post.newIntent(shadowOf(app).getNextStartedActivity());
    assertEquals("Dolores Park", ((TextView) post.get().findViewById(R.id.locationBoxName)).getText().toString());
    send("Here now");
    JsonObject plan = myPlan();
    // The plan must carry the stub's id for that place as well as the snapshot image.
    assertEquals("p2", plan.get("destination").getAsString());
    assertNotNull(plan.get("image"));
  }

  @Test
  public void aPhotoTakenAfterALookAtTheMapGoesOnlyToTheCropScreen() throws Exception {
    post.get().findViewById(R.id.tvImHere).performClick();
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    camera.findViewById(R.id.tvMapOrCamera).performClick();
    Backend.idleFor(1500);
    // The second tap switches back to the camera, so the capture after it is a photo and not a
    // snapshot.
    camera.findViewById(R.id.tvMapOrCamera).performClick();
    camera.findViewById(R.id.capture_image_button).performClick();
    Backend.idleFor(1000);
    camera.findViewById(R.id.capture_image_button).performClick();

    // Exactly one activity starts, the crop screen; the post screen that a map capture opens must
    // not start.
    assertEquals(AddPhotoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void aMapSnapshotIsPostedWhenTheGalleryCannotKeepIt() throws Exception {
    // From here on, writing the picture throws as it would without storage permission, yet the
    // snapshot must still reach the post screen.
    shadowOf(app.getContentResolver()).registerOutputStreamSupplier(stored, () -> {
      throw new SecurityException("No storage permission");
    });
    post.get().findViewById(R.id.tvImHere).performClick();
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    camera.findViewById(R.id.tvMapOrCamera).performClick();
    Backend.idleFor(1500);
    camera.findViewById(R.id.capture_image_button).performClick();

    assertTrue(camera.isFinishing());
    assertEquals(PostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  /** Taps an item of the post screen's photo sheet. */
  private void photoSheet(ActivityController<PostActivity> screen, int item) {
    screen.get().findViewById(R.id.ivPlanPhoto).performClick();
    ShadowDialog.getLatestDialog().findViewById(item).performClick();
  }

  @Test
  public void refusedCameraLeadsToThePermissionScreenAndTheAppSettings() throws Exception {
    // With the camera refused, choosing the photo sheet's camera item asks for it. Robolectric
    // shows no dialog, so the denial is fed back by hand with request code 0.
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    photoSheet(post, R.id.tvTakePhoto);
    String[] asked = shadowOf(post.get()).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.CAMERA, asked[0]);
    post.get().onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});

    PhotoPermissions screen = Robolectric.buildActivity(PhotoPermissions.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals("This app does not have\naccess to your camera", ((TextView) screen.findViewById(R.id.tvPhotoPermission)).getText().toString());
    screen.findViewById(R.id.tvEnableAccess).performClick();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The settings intent must name this app's package.
    assertEquals("package:com.alrafen.alrafen", settings.getDataString());
    screen.findViewById(R.id.ivClose).performClick();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void photosRefusedBeforeOpenThePermissionScreenWithoutAsking() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    photoSheet(post, R.id.tvChooseFromLibrary);
    // The first refusal is answered with code 1. The permission screen it starts is dropped, and a
    // new post screen built from the same intent checks that the refusal is remembered.
    post.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
    shadowOf(app).getNextStartedActivity();
    ActivityController<PostActivity> again = Robolectric.buildActivity(PostActivity.class, post.getIntent()).setup();
    photoSheet(again, R.id.tvChooseFromLibrary);

    // No second request is made; the permission screen opens directly instead.
    assertNull(shadowOf(again.get()).getLastRequestedPermission());
    PhotoPermissions screen = Robolectric.buildActivity(PhotoPermissions.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals("This app does not have\naccess to your photos", ((TextView) screen.findViewById(R.id.tvPhotoPermission)).getText().toString());
    // The toolbar close item also finishes the screen, as ivClose does in the camera case.
    shadowOf(screen).clickMenuItem(R.id.action_close);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void refusedLocationShowsTheCameraPanelThatOpensTheAppSettings() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    post.get().findViewById(R.id.tvImHere).performClick();
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    String[] asked = shadowOf(camera).getLastRequestedPermission().requestedPermissions;
    // With location refused, the camera screen asks for coarse location first; the denial goes
    // back with code 1.
    assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
    camera.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});

    // The permission panel shows inside the camera screen, and capture is disabled, so no snapshot
    // can be taken without a location.
    assertEquals(View.VISIBLE, camera.findViewById(R.id.imHerePermissions).getVisibility());
    assertEquals("Alrafen doesn't have access to your location", ((TextView) camera.findViewById(R.id.tvPermissionWhich)).getText().toString());
    assertFalse(camera.findViewById(R.id.capture_image_button).isEnabled());
    camera.findViewById(R.id.tvEnableAccess).performClick();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
  }
}

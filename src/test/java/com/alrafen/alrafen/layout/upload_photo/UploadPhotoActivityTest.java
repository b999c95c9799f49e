/*
 * Robolectric tests of the profile photo step in UploadPhotoActivity, shown after sign-up, and in
 * EditPhotoActivity. Both screens pick from the library through the picture dialog, crop in place
 * and upload. setUp signs Ann in on a fresh stub and points device storage at one folder under
 * target. pickAndCrop drives the pick and the crop. Tests then wait for the next screen, read the
 * stored image name back from Ann's user record, or set stub.down to make backend calls fail.
 */
package com.alrafen.alrafen.layout.upload_photo;

import static com.alrafen.alrafen.Backend.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.find_friends.ContactsActivity;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.model.UserService;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class UploadPhotoActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private Application app;
  private JsonObject ann;
  private StubBackend stub;

  @Before
  public void setUp() throws Exception {
    // The stub is kept in a field so tests can switch it down.
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    signIn(ann);
    Path storage = Files.createDirectories(Paths.get("target", "sdcard").toAbsolutePath());
    ShadowEnvironment.setExternalStorageDirectory(storage);
    ShadowEnvironment.setExternalStoragePublicDirectory(storage);
  }

  /** Chooses the library from the intro's picture dialog; returns the pick request, if one started. */
  private static ShadowActivity.IntentForResult chooseFromLibrary(Activity screen) {
    screen.findViewById(R.id.person_picture).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    return shadowOf(screen).getNextStartedActivityForResult();
  }

  /** A red photo in the folder. */
  private File photo(File folder) throws Exception {
    File photo = new File(folder, "me.jpg");
    Bitmap red = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
    // Filling the bitmap with red gives the JPEG real pixel content.
    red.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      red.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return photo;
  }

  /** Picks a red photo from the library and crops it with OK. */
  private void pickAndCrop(Activity screen) throws Exception {
    pickAndCrop(screen, Uri.fromFile(photo(app.getCacheDir())));
  }

  /**
   * Asserts that the next request is ACTION_PICK, so storage permission must be granted before
   * calling this. It answers the pick with the photo URI and taps the screen's own crop OK button.
   */
  private void pickAndCrop(Activity screen, Uri photo) throws Exception {
    ShadowActivity.IntentForResult pick = chooseFromLibrary(screen);
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
    // The intent started after the pick result is discarded, so later checks see only what follows
    // the crop.
    shadowOf(screen).getNextStartedActivity();
    // The idle gives the crop view time to load the photo before OK.
    Backend.idleFor(100);
    screen.findViewById(R.id.btn_crop_photo_ok).performClick();
  }

  private String image() throws Exception {
    // Follows user, then profiles[0], then profileInfo, then cover, then profileImage in Ann's
    // user record. Any missing link throws.
    JsonObject user = Backend.call("GET", "user/" + ann.get("userId").getAsString(), ann.get("token").getAsString(), null);
    return user.getAsJsonObject("user").getAsJsonArray("profiles").get(0).getAsJsonObject()
        .getAsJsonObject("profileInfo").getAsJsonObject("cover").get("profileImage").getAsString();
  }

  @Test
  public void firstPhotoIsCroppedUploadedThenContactsThenHome() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    UploadPhotoActivity screen = Robolectric.setupActivity(UploadPhotoActivity.class);

    pickAndCrop(screen);

    // The upload is asynchronous, so the test waits until the next screen is started.
    Backend.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
    Intent contacts = shadowOf(screen).getNextStartedActivity();
    assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
    assertTrue(image().endsWith(".jpeg"));
    // After the upload, UserService also holds a non-empty default image.
    assertFalse(TextUtils.isEmpty(UserService.get().getDefaultImage()));
    ContactsActivity walkthrough = Robolectric.buildActivity(ContactsActivity.class, contacts).setup().get();
    // The contacts walkthrough's submit menu item leads to MainActivity.
    shadowOf(walkthrough).clickMenuItem(R.id.action_submit);
    assertEquals(MainActivity.class.getName(), shadowOf(walkthrough).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void skippingGoesToContactsAndLaterStraightHome() throws Exception {
    ActivityController<UploadPhotoActivity> controller = Robolectric.buildActivity(UploadPhotoActivity.class).setup();

    // Skipping starts ContactsActivity. Pausing and resuming the same screen afterwards starts
    // MainActivity directly.
    controller.get().skipUpload(null);
    assertEquals(ContactsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    controller.pause().resume();

    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theLibraryOpensOnlyOnceStorageIsAllowed() throws Exception {
    // No permission is granted here, so choosing the library asks for permission instead of
    // picking.
    UploadPhotoActivity screen = Robolectric.setupActivity(UploadPhotoActivity.class);

    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", chooseFromLibrary(screen).intent.getAction());
    // For request code 1, a denied result (-1) starts nothing, and a granted result (0) starts the
    // pick.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
    assertNull(shadowOf(screen).getNextStartedActivityForResult());
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void changedPhotoIsUploadedFromEditPhoto() throws Exception {
    // After its upload, EditPhotoActivity goes straight to MainActivity instead of contacts.
    EditPhotoActivity screen = Robolectric.setupActivity(EditPhotoActivity.class);

    pickAndCrop(screen);

    Backend.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
    assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(image().endsWith(".jpeg"));
  }

  @Test
  public void photosInPicturesAndContentUrisAreCroppedAndTheFilesKept() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    pictures.mkdirs();
    // The photo is stored in Pictures, and cropping it through its file URI must leave its bytes
    // unchanged.
    File original = photo(pictures);
    byte[] bytes = Files.readAllBytes(original.toPath());

    pickAndCrop(Robolectric.setupActivity(UploadPhotoActivity.class), Uri.fromFile(original));
    assertArrayEquals(bytes, Files.readAllBytes(original.toPath()));
    EditPhotoActivity edit = Robolectric.setupActivity(EditPhotoActivity.class);
    // The same file is then given as a content URI from FileProvider with the app's authority. The
    // test waits for EditPhotoActivity to move on.
    pickAndCrop(edit, FileProvider.getUriForFile(app, "com.alrafen.alrafen.fileprovider", original));
    Backend.waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
  }

  @Test
  public void aFailedUploadLetsGoOfTheSpinner() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With the stub down the uploads fail. Each screen must still dismiss its progress dialog.
    stub.down = true;
    pickAndCrop(Robolectric.setupActivity(UploadPhotoActivity.class));
    Backend.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    pickAndCrop(Robolectric.setupActivity(EditPhotoActivity.class));
    Backend.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void aScreenLeftBeforeTheUserIsReloadedStillKeepsThePhoto() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ActivityController<UploadPhotoActivity> screen = Robolectric.buildActivity(UploadPhotoActivity.class).setup();

    pickAndCrop(screen.get());
    // The screen is destroyed right after OK. The upload still finishes and stores the default
    // image.
    screen.pause().stop().destroy();

    Backend.waitUntil(() -> !TextUtils.isEmpty(UserService.get().getDefaultImage()));
  }
}

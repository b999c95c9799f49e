/*
 * Robolectric tests of adding a photo to a new plan. The photo is picked from the library, cropped
 * in AddPhotoActivity or AddPhotoDialogFragment, and posted with the plan. setUp signs Ann in,
 * points device storage at one folder and reaches PostActivity through the main screen's button.
 * pickFromLibrary walks through the photo dialog and returns the picked file URI to the post
 * screen. Tests read the post screen's state through its static postPhoto, planPhotoButton and
 * messageEditText fields, and read the sent plan back from the scene listing.
 */
package com.alrafen.alrafen.layout.upload_photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.post.PostActivity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AddPhotoActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private Application app;
  private String token;
  private ActivityController<PostActivity> post;

  /** Ann, signed in, on the post screen, with a photo in her library. */
  @Before
  public void setUp() throws Exception {
    StubBackend stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    JsonObject ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    token = ann.get("token").getAsString();
    Backend.signIn(ann);
    // Read permission is granted up front, so choosing the library starts the pick directly.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    // One device storage for the whole run: FileProvider keeps the first root it finds.
    Path storage = Files.createDirectories(Paths.get("target", "sdcard").toAbsolutePath());
    // Both the external storage directory and the public directory point to the same folder under
    // target.
    ShadowEnvironment.setExternalStorageDirectory(storage);
    ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btn_make_post).performClick();
    // The post screen is built from the intent that the main screen's button started, so it gets
    // the same extras the app would give it.
    post = Robolectric.buildActivity(PostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
  }

  private File photo() throws Exception {
    return photo(app.getCacheDir());
  }

  /**
   * Writes a blank 800x600 bitmap as a JPEG at quality 90 to beach.jpg in the folder, replacing
   * any file already there.
   */
  private File photo(File folder) throws Exception {
    File photo = new File(folder, "beach.jpg");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return photo;
  }

  /** Picks an 800x600 photo from the library and returns the crop screen. */
  private AddPhotoActivity pickFromLibrary() throws Exception {
    return pickFromLibrary(photo());
  }

  /**
   * Taps the plan photo, picks the library entry in the dialog, and answers the pick with the
   * file's URI. It then builds AddPhotoActivity from the intent the post screen starts in
   * response.
   */
  private AddPhotoActivity pickFromLibrary(File photo) throws Exception {
    post.get().findViewById(R.id.ivPlanPhoto).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.tvChooseFromLibrary).performClick();
    Intent pick = shadowOf(app).getNextStartedActivity();
    shadowOf(post.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    return Robolectric.buildActivity(AddPhotoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
  }

  private JsonObject myPlan() throws Exception {
    // Reads the "self" entry of the scene listing, whose fields include the plan's image.
    return Backend.call("GET", "bourbon/scene?now=0", token, null).getAsJsonObject("self");
  }

  private void send() throws Exception {
    // A message is added so the post can be sent. The wait ends when the post screen finishes
    // after sending.
    PostActivity.messageEditText.append("Beach");
    post.get().findViewById(R.id.btn_post_new_status).performClick();
    Backend.waitUntil(post.get()::isFinishing);
  }

  @Test
  public void croppedLibraryPhotoIsPostedWithThePlan() throws Exception {
    AddPhotoActivity crop = pickFromLibrary();
    // The short idle lets the crop screen load the photo before OK is tapped.
    Backend.idleFor(100);
    crop.findViewById(R.id.btn_crop_photo_ok).performClick();
    assertTrue(crop.isFinishing());
    // OK finishes the crop screen and starts an intent back to the post screen. Delivering it
    // through newIntent makes the photo visible.
    post.newIntent(shadowOf(app).getNextStartedActivity());
    assertEquals(View.VISIBLE, PostActivity.postPhoto.getVisibility());
    send();

    String url = myPlan().get("image").getAsString();
    // Downloading the posted image URL and finding a non-empty body shows that the upload reached
    // the backend.
    assertTrue(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes().length > 0);
  }

  @Test
  public void anAbandonedOrRemovedPhotoIsNotSent() throws Exception {
    AddPhotoActivity crop = pickFromLibrary();
    // Back finishes the crop screen without starting anything, so the photo stays hidden.
    crop.findViewById(R.id.btn_crop_photo_back).performClick();
    assertTrue(crop.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(View.GONE, PostActivity.postPhoto.getVisibility());
    crop = pickFromLibrary();
    Backend.idleFor(100);
    crop.findViewById(R.id.btn_crop_photo_ok).performClick();
    post.newIntent(shadowOf(app).getNextStartedActivity());
    // The close button removes the attached photo again, so the plan is sent with no image.
    post.get().findViewById(R.id.ivClosePhoto).performClick();
    assertEquals(View.GONE, PostActivity.postPhoto.getVisibility());
    send();

    assertNull(myPlan().get("image"));
  }

  @Test
  public void dialogCropperShowsThePickedPhotoOnThePost() throws Exception {
    File photo = photo();
    // The dialog cropper gets the photo as a PHOTO_URI string argument instead of an intent.
    AddPhotoDialogFragment dialog = new AddPhotoDialogFragment();
    Bundle args = new Bundle();
    args.putString("PHOTO_URI", Uri.fromFile(photo).toString());
    dialog.setArguments(args);
    dialog.show(post.get().getFragmentManager(), "crop");
    Backend.idleFor(100);
    dialog.getView().findViewById(R.id.btn_crop_photo_ok).performClick();
    // After OK the add-photo button hides right away, while the photo's drawable appears
    // asynchronously.
    assertEquals(View.GONE, PostActivity.planPhotoButton.getVisibility());
    Backend.waitUntil(() -> PostActivity.postPhoto.getDrawable() != null);
    send();

    assertTrue(myPlan().has("image"));
  }

  @Test
  public void aPhotoAlreadyInPicturesIsLeftAsItWas() throws Exception {
    // The photo already lies in the public Pictures folder, and its bytes must be unchanged after
    // picking. The crop flow must not overwrite the original.
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    pictures.mkdirs();
    File original = photo(pictures);
    byte[] bytes = Files.readAllBytes(original.toPath());

    pickFromLibrary(original);

    assertArrayEquals(bytes, Files.readAllBytes(original.toPath()));
  }
}

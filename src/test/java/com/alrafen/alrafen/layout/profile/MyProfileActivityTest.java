/*
 * Tests of Ann's own profile screen against a stub backend in which Ann and Bob are friends and
 * Ann is signed in. They check her posted plans in two sections with joined counts, the list of
 * who joined with a path to their chat, and the empty card that leads to posting. They also cover
 * a city-only location, and a camera photo whose result arrives after the screen was recreated, in
 * both the activity and the fragment form.
 */
package com.alrafen.alrafen.layout.profile;

import static com.alrafen.alrafen.Backend.accept;
import static com.alrafen.alrafen.Backend.friends;
import static com.alrafen.alrafen.Backend.profileId;
import static com.alrafen.alrafen.Backend.request;
import static com.alrafen.alrafen.Backend.signIn;
import static com.alrafen.alrafen.layout.profile.ProfileActivityTest.plan;
import static com.alrafen.alrafen.layout.profile.ProfileActivityTest.planInTheCity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.chat.ChatActivity;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private JsonObject ann, bob;

  @Before
  public void setUp() throws Exception {
    StubBackend stub = Backend.fresh();
    ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    bob = Backend.activeUser(stub, "Bob", "bob@mail.example", "4155550102", "secret77");
    // Bob sends the friend request and Ann accepts it, which gives the pair the chat channel
    // checked later.
    accept(ann, request(bob, ann));
    signIn(ann);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void myPlansShowWhoJoinedAndOpenTheirChat() throws Exception {
    String older = plan(ann, "Brunch");
    String newest = plan(ann, "Tacos at seven");
    // Bob marks only the newest plan as interested. The first card, under "Most Recent", therefore
    // shows 1 joined and the earlier one shows 0.
    Backend.call("PUT", "profile/" + profileId(bob) + "/status/" + newest + "/interested", bob.get("token").getAsString(), new JsonObject());
    MyProfileActivity screen = Robolectric.setupActivity(MyProfileActivity.class);
    ViewGroup posts = (ViewGroup) screen.findViewById(R.id.posts_layout);
    Backend.waitUntil(() -> posts.getChildCount() == 2);
    assertEquals("Most Recent", text(posts.getChildAt(0), R.id.divider_title));
    assertEquals("1 Joined", text(posts.getChildAt(0), R.id.tvInterested));
    assertEquals("Earlier Posts", text(posts.getChildAt(1), R.id.divider_title));
    assertEquals("0 Joined", text(posts.getChildAt(1), R.id.tvInterested));

    posts.getChildAt(0).findViewById(R.id.joincell).performClick();
    Intent next = shadowOf(screen).getNextStartedActivity();
    // Tapping the joined cell opens InterestedActivity with the plan id as STATUS_ID.
    assertEquals(newest, next.getStringExtra("STATUS_ID"));
    InterestedActivity interested = Robolectric.buildActivity(InterestedActivity.class, next).setup().get();
    ViewGroup list = (ViewGroup) interested.findViewById(R.id.search_friends_list);
    Backend.waitUntil(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.profile_name).equals("Bob Tester"));
    list.getChildAt(0).findViewById(R.id.ivChat).performClick();
    Intent chat = shadowOf(interested).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    // The chat must open on the channel stored with the friend request in Ann's friend list.
    assertEquals(friends(ann).get(0).getAsJsonObject().getAsJsonObject("profile")
        .getAsJsonObject("friendRequest").get("channel").getAsString(), chat.getStringExtra("CHANNEL_ID"));
  }

  @Test
  public void withoutPlansTheCardLeadsToPosting() throws Exception {
    MyProfileActivity screen = Robolectric.setupActivity(MyProfileActivity.class);
    // The empty card is waited for by id, because it only exists once the screen has found that
    // Ann has no plans.
    Backend.waitUntil(() -> screen.findViewById(R.id.empty_status) != null);

    screen.findViewById(R.id.empty_status).performClick();

    assertEquals(PostActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aPlanWithACityButNoNeighborhoodsShowsTheCity() throws Exception {
    planInTheCity(ann);
    MyProfileActivity screen = Robolectric.setupActivity(MyProfileActivity.class);
    ViewGroup posts = (ViewGroup) screen.findViewById(R.id.posts_layout);
    Backend.waitUntil(() -> posts.getChildCount() == 1);

    // With no neighborhoods, the second location line falls back to the city name.
    assertEquals("San Francisco", text(posts.getChildAt(0), R.id.tvLocationLine2));
  }

  @Test
  public void aPhotoTakenWhileTheScreenWasRecreatedOpensTheEditor() throws Exception {
    // Creates the public pictures directory, so the photo file handed to the camera has a
    // directory to go in.
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class).setup();
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new android.content.pm.ActivityInfo();
    camera.activityInfo.packageName = "camera.example";
    camera.activityInfo.name = "Camera";
    // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves in the test.
    shadowOf(screen.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    screen.get().showPictureDialog();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    // Keeps the output uri that was handed to the camera, to compare with the uri the editor gets
    // later.
    Uri shot = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

    // Recreating the activity drops the old instance. The result then reaches the new one with
    // request code 2 and no data, so the uri must have been kept through the recreation.
    screen.recreate();
    screen.get().onActivityResult(2, Activity.RESULT_OK, null);
    Backend.idleFor(100);

    Fragment editor = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
    assertEquals(shot.toString(), editor.getArguments().getString("PHOTO_URI"));

    // The same in the fragment form of the screen.
    MyProfileFragment mine = new MyProfileFragment();
    // The fragment is added under a tag so the same instance can be found again after the next
    // recreation.
    screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine, "mine").commitNow();
    mine.showPictureDialog();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    Uri fragmentShot = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

    screen.recreate();
    // The result goes to the fragment that was restored by its tag, and its editor must receive
    // the fragment's own photo uri.
    screen.get().getSupportFragmentManager().findFragmentByTag("mine").onActivityResult(2, Activity.RESULT_OK, null);
    Backend.idleFor(100);

    editor = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
    assertEquals(fragmentShot.toString(), editor.getArguments().getString("PHOTO_URI"));
  }
}

package com.alrafen.alrafen.layout.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.model.UserService;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stub.StubBackend;
import unnamed.LoginController;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

  private StubBackend stub;
  private Application app;
  private JsonObject ann;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    ann = user("Ann", "4155550101");
    LoginController login = new LoginController();
    login.setCallback(new LoginController.LoginCallback() {
      @Override public void onSuccess() { }
      @Override public void onFailure() { }
      @Override public void onComplete() { }
    });
    login.login(ann.get("userId").getAsString(), ann.get("token").getAsString());
    Backend.waitUntil(() -> UserService.get().getId() != null);
  }

  private JsonObject user(String name, String phone) throws Exception {
    JsonObject u = Backend.activeUser(stub, name, name.toLowerCase() + "@mail.example", phone, "secret77");
    u.addProperty("profileId", Backend.call("GET", "user/" + u.get("userId").getAsString(), u.get("token").getAsString(), null)
        .getAsJsonObject("user").get("profileId").getAsString());
    return u;
  }

  private static String token(JsonObject u) {
    return u.get("token").getAsString();
  }

  static JsonObject json(String text) {
    return JsonParser.parseString(text).getAsJsonObject();
  }

  /** Bob, Ann's friend, whose plan used the tag Beach. */
  private JsonObject friendWithTag() throws Exception {
    JsonObject bob = user("Bob", "4155550102");
    String annProfile = ann.get("profileId").getAsString();
    Backend.call("POST", "profile/" + bob.get("profileId").getAsString() + "/friend", token(bob), json("{friendId:['" + annProfile + "']}"));
    String requestId = Backend.call("GET", "profile/" + annProfile + "/friends", token(ann), null).getAsJsonArray("friends")
        .get(0).getAsJsonObject().getAsJsonObject("profile").getAsJsonObject("friendRequest").get("id").getAsString();
    Backend.call("PUT", "profile/" + annProfile + "/friend/" + requestId, token(ann), new JsonObject());
    Backend.call("POST", "plan", token(bob), json("{statusId:'16',body:'#Beach day',tags:[{id:'Beach',indices:[0,6]}]}"));
    return bob;
  }

  private PostActivity openPost() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.btn_make_post).performClick();
    Intent next = shadowOf(app).getNextStartedActivity();
    PostActivity post = Robolectric.buildActivity(PostActivity.class, next).setup().get();
    Backend.waitUntil(() -> PostActivity.socialStatesList == post.findViewById(R.id.lvSocialStates));
    return post;
  }

  private static boolean shows(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return !found.isEmpty();
  }

  private JsonObject myPlan() throws Exception {
    return Backend.call("GET", "bourbon/scene?now=0", token(ann), null).getAsJsonObject("self");
  }

  @Test
  public void postsAPlanWithMentionTagAndMood() throws Exception {
    JsonObject bob = friendWithTag();
    PostActivity post = openPost();
    ListView suggestions = post.findViewById(R.id.contact_mention_list);

    PostActivity.messageEditText.append("Picnic with @Bo");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    assertEquals(1, suggestions.getAdapter().getCount());
    suggestions.performItemClick(null, 0, 0);
    PostActivity.messageEditText.append("at the #bea");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    suggestions.performItemClick(null, 0, 0);
    post.findViewById(R.id.tvSelectState).performClick();
    PostActivity.socialStatesList.getAdapter().getView(2, null, PostActivity.socialStatesList).performClick();
    String text = PostActivity.messageEditText.getText().toString();
    assertEquals("Picnic with Bob Tester at the #beach ", text);
    assertEquals(String.valueOf(200 - text.length()), ((TextView) post.findViewById(R.id.text_counter)).getText().toString());
    post.findViewById(R.id.btn_post_new_status).performClick();

    Backend.waitUntil(() -> post.isFinishing());
    JsonObject plan = myPlan();
    assertEquals(15, plan.get("mood").getAsInt());
    assertEquals(bob.get("profileId").getAsString(), plan.getAsJsonArray("mentions").get(0).getAsJsonObject().get("id").getAsString());
    assertEquals("[30,6]", plan.getAsJsonArray("tags").get(0).getAsJsonObject().get("indices").toString());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    Backend.waitUntil(() -> shows(main, "Picnic with"));
  }

  @Test
  public void counterLimitsPostingAndATypedTagIsSentAsATag() throws Exception {
    PostActivity post = openPost();
    View send = post.findViewById(R.id.btn_post_new_status);
    TextView counter = post.findViewById(R.id.text_counter);
    assertFalse(send.isEnabled());
    PostActivity.messageEditText.append(new String(new char[201]).replace('\0', 'a'));
    assertEquals("-1", counter.getText().toString());
    assertEquals(Color.RED, counter.getCurrentTextColor());
    assertFalse(send.isEnabled());
    PostActivity.messageEditText.setText("");
    assertFalse(send.isEnabled());
    PostActivity.messageEditText.append("Dinner at #sunset");
    send.performClick();

    Backend.waitUntil(post::isFinishing);
    JsonObject plan = myPlan();
    assertEquals("Dinner at #sunset ", plan.get("body").getAsString());
    assertEquals(json("{id:'Sunset',type:'tag',indices:[10,7]}"), plan.getAsJsonArray("tags").get(0));
    assertEquals(16, plan.get("mood").getAsInt());
  }

  @Test
  public void aFailedPostStaysOpenAndTheRetrySendsEachMentionOnce() throws Exception {
    friendWithTag();
    PostActivity post = openPost();
    ListView suggestions = post.findViewById(R.id.contact_mention_list);
    PostActivity.messageEditText.append("Hi @B");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    suggestions.performItemClick(null, 0, 0);
    stub.down = true;
    post.findViewById(R.id.btn_post_new_status).performClick();

    Backend.waitUntil(() -> "Could not send post".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(post.isFinishing());
    stub.down = false;
    post.findViewById(R.id.btn_post_new_status).performClick();
    Backend.waitUntil(post::isFinishing);
    assertEquals(1, myPlan().getAsJsonArray("mentions").size());
  }
}

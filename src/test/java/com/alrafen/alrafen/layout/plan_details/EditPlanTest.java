/*
 * Edits, deletes and re-photographs Ann's own plan through the screens reached from its feed row.
 * setUp posts her plan with a real JPEG and a destination, then adds her friend Bob's plan, so the
 * feed holds more than one row. pickFromEditMenu finds her row by its text, opens PlanDetails and
 * clicks an entry of the edit popup: entry 0 leads to PostActivity and entry 1 to a delete
 * confirmation. myPlan re-reads the server after each action.
 */
package com.alrafen.alrafen.layout.plan_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.layout.upload_photo.AddPhotoActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class EditPlanTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private Application app;
  private String token;
  private String planId;

  /** Ann, signed in, with a plan at a place with a photo, and her friend Bob with a plan. */
  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    JsonObject ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    token = ann.get("token").getAsString();
    Backend.signIn(ann);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A 40-by-40 bitmap is encoded as a real JPEG so that the photo can later be decoded into
    // ivPostPhoto.
    Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    JsonObject plan = JsonParser.parseString("{statusId:'14',body:'Old plan',destination:'p2'}").getAsJsonObject();
    plan.addProperty("imageData", "image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    planId = Backend.call("POST", "plan", token, plan).get("id").getAsString();
    JsonObject bob = Backend.activeUser(stub, "Bob", "bob@mail.example", "4155550102", "secret77");
    Backend.befriend(bob, ann);
    Backend.call("POST", "plan", Backend.token(bob), JsonParser.parseString("{statusId:'16',body:'Bob plan'}").getAsJsonObject());
  }

  private JsonObject myPlan() throws Exception {
    // "self" is the signed-in user's own plan on the scene. It is null once the plan has been
    // deleted.
    return Backend.call("GET", "bourbon/scene?now=0", token, null).getAsJsonObject("self");
  }

  /** Opens my plan from its feed row and picks an item of the edit button's menu. */
  private PlanDetails pickFromEditMenu(int item) throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText appends to found on every poll, so the list can hold repeats. Only its
    // first entry is used.
    Backend.waitUntil(() -> {
      main.getWindow().getDecorView().findViewsWithText(found, "Old plan", View.FIND_VIEWS_WITH_TEXT);
      return !found.isEmpty();
    });
    View row = found.get(0);
    // The walk goes up from the matching text view to the direct child of recent_list, which is
    // the row that handles the click.
    while (((View) row.getParent()).getId() != R.id.recent_list) {
      row = (View) row.getParent();
    }
    row.performClick();
    PlanDetails details = Robolectric.buildActivity(PlanDetails.class, shadowOf(app).getNextStartedActivity()).setup().get();
    pick(details, item);
    return details;
  }

  private void pick(PlanDetails details, int item) {
    details.findViewById(R.id.plan_detail_edit_btn).performClick();
    ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    // Idling before the click lets the popup's list lay out its children, so getChildAt(item)
    // returns a view.
    Backend.idleFor(100);
    menu.performItemClick(menu.getChildAt(item), item, item);
  }

  @Test
  public void editChangesTextAndMoodAndKeepsThePlace() throws Exception {
    pickFromEditMenu(0);
    PostActivity post = Robolectric.buildActivity(PostActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals("Old plan", PostActivity.messageEditText.getText().toString());
    // The plan was posted with statusId 14, which the post screen labels "Up For Anything".
    assertEquals("Up For Anything", ((TextView) post.findViewById(R.id.tvSelectState)).getText().toString());
    TextView place = post.findViewById(R.id.tvBasicPlanLocation);
    Backend.waitUntil(() -> place.getText().toString().equals("Dolores Park, Dolores St & 19th St"));
    View message = PostActivity.messageEditText;
    // The message field must sit between the toolbar and the photo area.
    assertTrue(message.getTop() >= post.findViewById(R.id.toolbar).getBottom() && message.getBottom() <= post.findViewById(R.id.rlPlanPhotoView).getTop());
    Backend.waitUntil(() -> ((ImageView) post.findViewById(R.id.ivPostPhoto)).getDrawable() != null);
    // socialStatesList is static, so the test waits until it points at this activity's list and
    // not one left by an earlier activity.
    Backend.waitUntil(() -> PostActivity.socialStatesList == post.findViewById(R.id.lvSocialStates));
    PostActivity.messageEditText.setText("New plan");
    post.findViewById(R.id.tvSelectState).performClick();
    // Choosing entry 1 of the states list sets the mood the server later reports as 16.
    PostActivity.socialStatesList.getAdapter().getView(1, null, PostActivity.socialStatesList).performClick();
    post.findViewById(R.id.btn_post_new_status).performClick();

    Backend.waitUntil(post::isFinishing);
    JsonObject plan = myPlan();
    assertEquals(planId, plan.get("id").getAsString());
    assertEquals("New plan", plan.get("body").getAsString());
    assertEquals(16, plan.get("mood").getAsInt());
    // The destination p2 was never touched in the editor and must still be on the plan after the
    // update.
    assertEquals("p2", plan.get("destination").getAsString());
  }

  @Test
  public void cancelDeletesThePlanAfterConfirming() throws Exception {
    PlanDetails details = pickFromEditMenu(1);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Declining the confirmation must leave the screen open and the plan on the server.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertFalse(details.isFinishing());
    assertEquals(planId, myPlan().get("id").getAsString());

    pick(details, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Backend.waitUntil(details::isFinishing);
    assertNull(myPlan());
  }

  @Test
  public void editPlanDetailsShowsThePlanAndTakesAPhotoFromTheLibrary() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    // EditPlanDetails takes the plan as a JSON string extra under PLAN_ITEM_DETAILS.
    Intent intent = new Intent(app, EditPlanDetails.class).putExtra("PLAN_ITEM_DETAILS", myPlan().toString());
    EditPlanDetails edit = Robolectric.buildActivity(EditPlanDetails.class, intent).setup().get();
    TextView place = edit.findViewById(R.id.edit_plan_location);
    Backend.waitUntil(() -> place.getText().toString().equals("Dolores Park"));
    assertEquals("Old plan", ((TextView) edit.findViewById(R.id.edit_plan_description)).getText().toString());
    edit.findViewById(R.id.edit_plan_cancel_img).performClick();
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // Returning a picked URI must start AddPhotoActivity with that URI as the PHOTO_URI extra.
    shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/beach.jpg")));
    Intent crop = shadowOf(app).getNextStartedActivity();
    assertEquals(AddPhotoActivity.class.getName(), crop.getComponent().getClassName());
    assertEquals("file:///sdcard/beach.jpg", crop.getStringExtra("PHOTO_URI"));
    edit.findViewById(R.id.edit_plan_cancel).performClick();
    assertTrue(edit.isFinishing());
  }
}

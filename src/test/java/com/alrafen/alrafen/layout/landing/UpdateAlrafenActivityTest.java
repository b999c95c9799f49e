package com.alrafen.alrafen.layout.landing;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A9: the update prompt opens and shows its message. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAlrafenActivityTest {

  @Test
  public void opensWithItsMessage() {
    UpdateAlrafenActivity update = Robolectric.setupActivity(UpdateAlrafenActivity.class);

    ArrayList<View> views = new ArrayList<>();
    update.getWindow().getDecorView().findViewsWithText(views, "A new version of Alrafen", View.FIND_VIEWS_WITH_TEXT);
    assertTrue(views.get(0).isShown());
  }
}

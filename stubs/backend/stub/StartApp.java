/*
 * The start command (README): starts the stub backend, then launches the manifest's launcher
 * activity under Robolectric as Android does when the icon is tapped, lets the main looper run,
 * and saves what the screen shows as target/start.png. Run with: mvn test -Dtest=StartApp
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    StubBackend.start();
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
    Class<? extends Activity> activityClass =
        Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    launcher.setClassName(context, activityClass.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
    // Let the ping come back and the landing screen's delayed fade run.
    for (int i = 0; i < 50; i++) {
      // Under Robolectric the main looper's clock stands still until idleFor moves it, unlike a
      // device's. The 50 passes therefore move it 5 s in all, while the real sleeps give the
      // network threads time to answer.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }

    View screen = activity.getWindow().getDecorView();
    // Frames as the display draws them, each at its frame time, so that the buttons' fade-in
    // runs its course.
    Object attachInfo = field(View.class, "mAttachInfo").get(screen);
    Field drawingTime = field(attachInfo.getClass(), "mDrawingTime");
    for (int i = 0; i < 10; i++) {
      // On Android the display's own draw pass stamps mDrawingTime before each frame. Calling draw
      // directly skips that pass, so the time is set by hand here, and the 10 frames 200 ms apart
      // cover 2 s of animation.
      drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
      screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved target/start.png of " + activityClass.getName());
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}

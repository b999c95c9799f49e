/*
 * Opens the first screen as the root of a fresh task: the photo upload screen while the user has
 * no default image, otherwise the main screen.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.upload_photo.UploadPhotoActivity;
import com.alrafen.alrafen.model.UserService;

public class LaunchRouter {

    public static void launchInitialScreen(Context context)
    {
        Intent launchIntent = null;

        if(TextUtils.isEmpty(UserService.get().getDefaultImage()))
            launchIntent = new Intent(context, UploadPhotoActivity.class);
        else
            launchIntent = new Intent(context, MainActivity.class);

        // CLEAR_TASK works only together with NEW_TASK; the two flags drop any earlier activities,
        // so Back cannot return to them.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launchIntent);
    }

}

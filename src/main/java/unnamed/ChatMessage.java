/*
 * Gson target for a chat message push, read only through getters. The JSON key image_path fills
 * imagePath, while name and profileId use their field names.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * A chat message push: who sent it and their picture.
 */
public class ChatMessage {

    String name;
    @SerializedName("image_path")
    String imagePath;
    String profileId;

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getProfileId() {
        return profileId;
    }
}

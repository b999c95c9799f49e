package unnamed;

public class FriendRequestPush {
    String name;
    String description;

    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
}

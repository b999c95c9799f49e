package unnamed;

public class FriendAcceptedPush {
    String name;
    String description;

    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
}

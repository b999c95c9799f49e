/*
 * A process-wide singleton, reached through either getInstance or getDefault. It forwards errors
 * and statuses to the default EventBus, where subscribers pick events by their class.
 * saveNotifications stores the caller's list reference rather than copying it, so later changes
 * the caller makes to that list show here too.
 */
package unnamed;

import com.alrafen.alrafen.model.Notification;
import com.alrafen.alrafen.model.UserStatus;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * Hands errors, statuses and other events to the screens through the default EventBus, the one
 * BaseActivity registers with, and keeps the current notification list.
 */
public class NotificationStore {

    private static final NotificationStore instance = new NotificationStore();

    private ArrayList<Notification> notifications = new ArrayList<>();

    public static NotificationStore getInstance() {
        return instance;
    }

    public static NotificationStore getDefault() {
        return instance;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public void addError(ErrorResponse error) {
        post(error);
    }

    public void addStatus(UserStatus status) {
        post(status);
    }

    public void saveNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }
}

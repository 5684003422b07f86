// Stand-in for androidx core's NotificationManagerCompat, over the framework's NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
	private final NotificationManager manager;

	private NotificationManagerCompat(NotificationManager manager) {
		this.manager = manager;
	}

	public static NotificationManagerCompat from(Context context) {
		return new NotificationManagerCompat((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	public boolean areNotificationsEnabled() {
		return manager.areNotificationsEnabled();
	}

	/**
	 * Below API 26 the androidx method does nothing, but this stub always calls the framework
	 * method, which exists only from API 26.
	 */
	public void createNotificationChannel(NotificationChannel channel) {
		manager.createNotificationChannel(channel);
	}

	public void notify(int id, Notification notification) {
		manager.notify(id, notification);
	}
}

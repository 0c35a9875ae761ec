package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the obfuscated support-library notification builder (NotificationCompat) that
 * PopupService calls. Only the called members are here; each hands on to
 * android.app.Notification.Builder.
 */
public class z {
    public static class b {
        private final Notification.Builder builder;

        public b(Context context) {
            builder = new Notification.Builder(context);
        }

        public b a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public b b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public b a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public b a(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        public b a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}

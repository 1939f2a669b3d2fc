// Stands in for androidx.core.app.NotificationCompat: a builder that makes a framework Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = 0;

    public static class Builder {
        // Longer titles and texts are cut to this many characters.
        private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

        public final Context context;
        private final String channelId;
        // Holds the small icon and the flags until build.
        public final Notification notification = new Notification();
        public Icon largeIcon;
        public PendingIntent contentIntent;
        private CharSequence title;
        private CharSequence text;
        private int priority;
        private BigTextStyle style;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        static CharSequence limit(CharSequence text) {
            if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
                return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
            }
            return text;
        }

        public Builder setContentTitle(CharSequence title) {
            this.title = limit(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.text = limit(text);
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            if (autoCancel) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            } else {
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            }
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            this.style = style;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            // This always uses the two-argument Notification.Builder constructor, which exists
            // only from API 26, while the library picks the older constructor on earlier versions.
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(notification.icon)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setPriority(priority);
            if (style != null) {
                builder.setStyle(new Notification.BigTextStyle().bigText(style.text));
            }
            Notification built = builder.build();
            built.flags |= notification.flags;
            return built;
        }
    }

    public static class BigTextStyle {
        private CharSequence text;

        public BigTextStyle bigText(CharSequence text) {
            this.text = Builder.limit(text);
            return this;
        }
    }
}

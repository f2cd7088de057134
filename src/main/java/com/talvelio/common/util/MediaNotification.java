/*
 * Builds a media playback notification from values collected by a fluent Builder. Some setters
 * pass straight through to a wrapped NotificationCompat.Builder (small icon, content intent, when,
 * visibility). Others only store fields that build() applies later (actions, compact-action
 * indices, session token, large icon, title, text). build() takes one of two paths: on devices
 * matched by isHuawei it fills custom RemoteViews layouts with hand-made action buttons, otherwise
 * it applies the standard MediaStyle. The result is wrapped in a MediaNotification whose only
 * state is the built Notification.
 */
package com.talvelio.common.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import com.talvelio.common.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MediaNotification {

    /**
     * Assigned only by Builder.build(); a MediaNotification created directly with new leaves this
     * null.
     */
    private Notification notification;

    public Notification getNotification() {
        return notification;
    }

    public static final class Builder {

        private final Context context;

        private NotificationCompat.Builder builder;

        private MediaSessionCompat.Token token;

        /**
         * Positions in mActions to show in the compact view; starts empty so build() works even if
         * setSmallActions is never called.
         */
        private int[] smallActions;

        /**
         * Every action in the order it was added; the expanded layout shows all of them, and
         * smallActions indexes into this list.
         */
        public List<NotificationCompat.Action> mActions;

        private Bitmap bigIcon;

        private CharSequence contentTitle;

        private CharSequence subText;

        public Builder(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
            mActions = new ArrayList<>();
            smallActions = new int[0];
            this.context = context;
        }

        public Builder addAction(NotificationCompat.Action action) {
            mActions.add(action);
            return this;
        }

        /**
         * Keeps the array passed in rather than a copy, so later changes to that array show up at
         * build() time.
         */
        public Builder setSmallActions(int... smallActions) {
            this.smallActions = smallActions;
            return this;
        }

        public Builder setMediaSession(MediaSessionCompat.Token token) {
            this.token = token;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            bigIcon = icon;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        /**
         * Below API 21 the builder call is skipped, so the requested visibility is silently
         * dropped.
         */
        public Builder setVisibility(int visibility) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(visibility);
            }
            return this;
        }

        public Builder setContentTitle(CharSequence contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentText(CharSequence subText) {
            this.subText = subText;
            return this;
        }

        /**
         * On the buildNormal path the wrapped builder's actions are cleared and its style is
         * replaced, so changes of that kind made through this builder do not survive build().
         */
        public NotificationCompat.Builder getBuilder() {
            return builder;
        }

        public MediaNotification build() {
            MediaNotification mediaNotification = new MediaNotification();

            // The device check runs on every build(), so the same Builder always produces the same
            // kind of notification on a given device.
            if (isHuawei())
                mediaNotification.notification = buildInHuawei();
            else
                mediaNotification.notification = buildNormal();

            return mediaNotification;
        }

        /**
         * Only COLOR_DEFAULT is resolved: it reads textColor from the status bar event title
         * appearance, falling back to white if the attribute is missing. Any other value is
         * returned unchanged; the TypedArray is recycled before returning.
         */
        private int resolveColor(int color) {
            if (color == Notification.COLOR_DEFAULT) {
                final int[] TEXT_COLOR_ATTRS = {android.R.attr.textColor};
                TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_StatusBar_EventContent_Title,
                        TEXT_COLOR_ATTRS);
                int colorFinal = a.getColor(0, ContextCompat.getColor(context, android.R.color.white));
                a.recycle();
                return colorFinal;
            } else
                return color;
        }

        /**
         * Inflates one button layout per action and sets its icon, tint, click intent and content
         * description; both custom layouts in buildInHuawei add the returned views.
         */
        RemoteViews generateActionView(NotificationCompat.Action action) {
            // An action without a PendingIntent still gets an icon and content description, but no
            // click handler.
            boolean tombstone = (action.getActionIntent() == null);
            RemoteViews button = new RemoteViews(context.getPackageName(),
                    R.layout.notification_media_action);

            button.setImageViewResource(android.support.mediacompat.R.id.action0, action.getIcon());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // COLOR_DEFAULT makes the tint the theme's title text color.
                int color = resolveColor(Notification.COLOR_DEFAULT);
                // Tint the action icon through the hidden RemoteViews method
                try {
                    // The method is looked up by name and signature at run time; if lookup or
                    // invocation fails, the stack trace is printed and the icon stays untinted.
                    Method _setTint = RemoteViews
                            .class
                            .getMethod("setDrawableParameters", int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class);
                    if (_setTint != null) {
                        _setTint.invoke(button, R.id.action0, false, -1, color, PorterDuff.Mode.SRC_ATOP, -1);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            if (!tombstone) {
                button.setOnClickPendingIntent(android.support.mediacompat.R.id.action0, action.getActionIntent());
            }
            button.setContentDescription(android.support.mediacompat.R.id.action0, action.getTitle());
            return button;
        }

        /**
         * Indices at or past the end of mActions are skipped; for example, smallActions {0, 2}
         * with two actions yields only action 0.
         */
        List<NotificationCompat.Action> getSmallActions() {
            List<NotificationCompat.Action> actions = new ArrayList<>();
            for (int actionIndex : smallActions) {
                if (actionIndex < mActions.size())
                    actions.add(mActions.get(actionIndex));
            }
            return actions;
        }

        /**
         * The layout held in expanded gets only the small actions and becomes the collapsed custom
         * view. The layout held in content gets every action plus the subtitle and becomes the big
         * view.
         */
        Notification buildInHuawei() {

            RemoteViews expanded = new RemoteViews(context.getPackageName(),
                    R.layout.notification_media_player);
            expanded.removeAllViews(R.id.actions);
            for (NotificationCompat.Action action : getSmallActions()) {
                expanded.addView(R.id.actions, generateActionView(action));
            }


            RemoteViews content = new RemoteViews(context.getPackageName(),
                    R.layout.notification_media_player_expanded);
            content.removeAllViews(R.id.actions);
            for (NotificationCompat.Action action : mActions) {
                content.addView(R.id.actions, generateActionView(action));
            }

            expanded.setImageViewBitmap(R.id.icon, bigIcon);
            content.setImageViewBitmap(R.id.icon, bigIcon);

            expanded.setCharSequence(R.id.lbl_title, "setText", contentTitle);
            content.setCharSequence(R.id.lbl_title, "setText", contentTitle);

            // The subtitle is set only on the big view; the collapsed layout shows just the title
            // and icon.
            content.setCharSequence(R.id.lbl_subtitle, "setText", subText);

            // The Huawei G700 gets a grey background behind the custom views
            if (Build.DEVICE.equalsIgnoreCase("hwG700-U10")) {
                expanded.setInt(R.id.root, "setBackgroundColor", Color.parseColor("#a0a0a0"));
                content.setInt(R.id.root, "setBackgroundColor", Color.parseColor("#a0a0a0"));
            }
            builder.setCustomContentView(expanded);
            builder.setCustomBigContentView(content);

            return builder.build();
        }

        private Notification buildNormal() {
            // The wrapped builder persists between build() calls, so its action list is emptied
            // first; without this, each build would append the actions again.
            builder.mActions.clear();
            for (NotificationCompat.Action action : mActions) {
                builder.addAction(action);
            }

            builder.setContentTitle(contentTitle)
                    .setContentText(subText)
                    .setLargeIcon(bigIcon);

            // smallActions is passed through as raw indices, and token stays null unless
            // setMediaSession was called.
            builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(smallActions)
                    .setMediaSession(token));

            return builder.build();
        }

        /**
         * Matches API 21 and 22 or the one device name, and in either case only when the
         * manufacturer string contains the checked name, ignoring case.
         */
        private boolean isHuawei() {
            boolean is = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 ||
                    Build.DEVICE.equalsIgnoreCase("hwG700-U10");
            return is && Build.MANUFACTURER.toLowerCase().contains("huawei");
        }
    }
}

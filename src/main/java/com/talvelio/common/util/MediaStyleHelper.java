/*
 * Creates a MediaNotification.Builder prefilled from a media session's current metadata: title,
 * subtitle, session activity as the content intent, public visibility, and the icon bitmap when
 * there is one. The caller still adds actions, a small icon and the session token before calling
 * build().
 */
package com.talvelio.common.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

public class MediaStyleHelper {

    public static MediaNotification.Builder from(Context context, MediaSessionCompat mediaSession, String channelId) {
        MediaNotification.Builder builder;

        MediaControllerCompat controller = mediaSession.getController();
        // The session must already have metadata set, since its description is read here without a
        // check.
        MediaDescriptionCompat description = controller.getMetadata().getDescription();
        Bitmap largeIcon = description.getIconBitmap();

        builder = new MediaNotification.Builder(context, channelId)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setContentIntent(controller.getSessionActivity())
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        // Without an icon bitmap the large icon is left unset rather than set to null.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        return builder;
    }

}

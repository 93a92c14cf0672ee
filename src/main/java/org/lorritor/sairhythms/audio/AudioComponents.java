/*
 * Owns one media session, created by initialize, whose callback is the nested Handler and whose
 * token the media-style notification carries. execute maps "show" to new metadata, a new playback
 * state and a low-importance notification, and "hide" to cancelling that notification. The
 * notification's single button broadcasts an in-package action; its receiver turns that into pause
 * or play on the session's transport controls. The button, the lock screen and the car therefore
 * all end in Handler, which forwards to an attached Auto service's helper, else to Dart. show and
 * shutdown rely on the context that initialize sets.
 */
package org.lorritor.sairhythms.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.alarms.SaiRhythmsPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorritor.sairhythms.R;
import org.lorritor.sairhythms.SaiRhythmsAndroidAutoMediaBrowserService;

/**
 * The audio notification and the media session that it, the lock screen and Android Auto share.
 * Dart drives it through showAudioNotification: "show" with title, subtitle and playing, "hide".
 */
public class AudioComponents {
    static final String CHANNEL_ID = "org.lorritor.sairhythms.Audio";
    /**
     * Action of the notification button's broadcast; the intent names this package and the
     * receiver is registered not exported, so only this app's button reaches it.
     */
    static final String ACTION_TOGGLE = "org.lorritor.sairhythms.audio.TOGGLE";
    static final int NOTIFICATION_ID = 7001;

    public MediaSessionCompat mediaSession;
    /**
     * This is the nested Handler callback class below, not android.os.Handler; one instance serves
     * every session that initialize creates.
     */
    public final Handler handler = new Handler();
    private Context context;
    /**
     * Set by shutdown so that the next initialize builds a new session even though mediaSession is
     * still non-null.
     */
    private boolean shutDown;

    // The notification's play/pause button: it goes through the media session like any other control.
    private final BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaControllerCompat controller = mediaSession.getController();
            PlaybackStateCompat state = controller.getPlaybackState();
            // Reads the state that show last set: playing pauses, anything else, including no
            // state yet, plays. Either way the call lands in Handler, which toggles.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING)
                controller.getTransportControls().pause();
            else
                controller.getTransportControls().play();
        }
    };

    /** The first call creates the active media session; later calls keep it until a shutdown. */
    public void initialize(Context context) {
        // Repeated calls reuse the live session and avoid registering the receiver twice.
        if (mediaSession != null && !shutDown)
            return;
        shutDown = false;
        this.context = context.getApplicationContext();
        mediaSession = new MediaSessionCompat(this.context, "SaiRhythms");
        mediaSession.setCallback(handler);
        mediaSession.setActive(true);
        ContextCompat.registerReceiver(this.context, toggleReceiver, new IntentFilter(ACTION_TOGGLE),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void execute(String action, JSONArray args, MethodChannel.Result result) throws JSONException {
        switch (action) {
            case "show":
                // The first array element must be a JSON object; otherwise a JSONException is
                // thrown and no result is sent.
                show(args.getJSONObject(0));
                result.success(true);
                break;
            case "hide":
                // Only the notification goes; the session stays active with its last metadata and
                // state.
                release();
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void show(JSONObject args) {
        String title = args.optString("title");
        String subtitle = args.optString("subtitle");
        // Missing keys read as empty strings and false, so a bare {} shows a paused, untitled
        // entry.
        boolean playing = args.optBoolean("playing");
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                .build());
        // ACTION_PLAY_FROM_MEDIA_ID lets a pick on the car screen reach Handler.onPlayFromMediaId;
        // the position is unknown and the speed is 1.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // this can run on every show.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Audio", NotificationManager.IMPORTANCE_LOW));
        PendingIntent toggle = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_TOGGLE).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // Ongoing only while playing, so a paused notification can be swiped away; action 0, the
        // only one, is the one shown in the compact view.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", toggle)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    /** Removes the notification; a second call finds nothing to remove. */
    public void release() {
        if (context != null)
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    /**
     * Releases, and detaches the Android Auto service, which then releases the session: the next
     * initialize creates a new one and registers the button's receiver again.
     */
    public void shutdown() {
        release();
        handler.attach(null);
        // Uses the context set by initialize, so shutdown must come after an initialize.
        context.unregisterReceiver(toggleReceiver);
        shutDown = true;
    }

    /**
     * The media session's callback: a pick on the car screen goes to the Auto service; play and
     * pause toggle playback through its bridge while one is attached, else through Dart.
     */
    public static class Handler extends MediaSessionCompat.Callback {
        private SaiRhythmsAndroidAutoMediaBrowserService service;

        public void attach(SaiRhythmsAndroidAutoMediaBrowserService service) {
            this.service = service;
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Picks are dropped while no Auto service is attached; null extras become an empty
            // Bundle.
            if (service != null)
                service.selectItem(mediaId, extras != null ? extras : new Bundle());
        }

        @Override
        public void onPlay() {
            togglePlayback();
        }

        @Override
        public void onPause() {
            togglePlayback();
        }

        /**
         * Play and pause both come here, so the receiving side decides the direction. The Dart
         * message always carries toggle=true, and nothing is sent when neither a service nor the
         * channel exists.
         */
        private void togglePlayback() {
            if (service != null)
                service.getHelper().togglePlayback();
            else if (SaiRhythmsPlugin.channel != null)
                SaiRhythmsPlugin.channel.invokeMethod("toggle.audio", Collections.singletonMap("toggle", true));
        }
    }
}

/*
 * Runs as a started foreground service that mirrors AudioPlayerManager's state in one media
 * notification. onCreate creates the channel and registers the service as a player listener. Each
 * playback state change rebuilds the notification under the same ID. The Previous, Play/Pause and
 * Next buttons are PendingIntents back to this service, so they arrive in onStartCommand, which
 * forwards them to AudioPlayerManager and posts the notification again through startForeground.
 * Other code starts and stops it through the companion's start and stop; it cannot be bound.
 */
package com.privavel.tiyo2mp3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle

/**
 * Keeps playback alive in the background: a foreground service with a media notification tied to
 * AudioPlayerManager's session. The notification's buttons come back here as intents.
 */
class AudioPlaybackService : Service(), AudioPlayerManager.PlayerListener {

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel ID given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.channel_media_playback),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.notification_playback_desc) }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        // Registered here and removed in onDestroy, so the manager calls back only while the
        // service lives.
        AudioPlayerManager.addListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A plain start from start() carries no action and falls through; only the notification
        // buttons set one.
        when (intent?.action) {
            ACTION_PREVIOUS -> AudioPlayerManager.skipPrevious()
            ACTION_PLAY_PAUSE -> AudioPlayerManager.togglePlayPause()
            ACTION_NEXT -> AudioPlayerManager.skipNext()
        }
        // startForeground runs on every start command, which a service begun with
        // startForegroundService must do. The three-argument form with a media-playback type
        // exists only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        // The system does not restart the service after killing it; it runs again only when
        // started anew.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        AudioPlayerManager.removeListener(this)
        super.onDestroy()
    }

    /**
     * Notifying with the same NOTIFICATION_ID replaces the shown notification instead of adding a
     * second one.
     */
    override fun onPlaybackStateChanged(isPlaying: Boolean, track: TrackRecord?) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    override fun onProgressUpdate(currentMs: Int, totalMs: Int) {}

    override fun onTrackCompleted(track: TrackRecord) {}

    override fun onError(message: String) {}

    private fun buildNotification(): Notification {
        val track = AudioPlayerManager.getCurrentTrack()
        val playing = AudioPlayerManager.isPlaying
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOngoing(playing) lets the user swipe the notification away only while paused, and
        // setOnlyAlertOnce keeps each refresh silent. The compact-view indexes 0, 1, 2 refer to
        // the three actions in the order they are added: Previous, Play/Pause, Next.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(track?.title ?: getString(R.string.app_name))
            .setContentText(track?.artist.orEmpty())
            .setContentIntent(openApp)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_skip_previous, "Previous", serviceAction(ACTION_PREVIOUS))
            .addAction(
                if (playing) R.drawable.ic_pause else R.drawable.ic_play_arrow,
                if (playing) "Pause" else "Play",
                serviceAction(ACTION_PLAY_PAUSE),
            )
            .addAction(R.drawable.ic_skip_next, "Next", serviceAction(ACTION_NEXT))
            .setStyle(
                MediaStyle()
                    .setMediaSession(AudioPlayerManager.getMediaSession()?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2),
            )
            .build()
    }

    /**
     * Each action gets its own request code from its string hash. FLAG_IMMUTABLE is the mutability
     * flag that newer Android versions require on a PendingIntent.
     */
    private fun serviceAction(action: String): PendingIntent =
        PendingIntent.getService(
            this,
            action.hashCode(),
            Intent(this, AudioPlaybackService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    companion object {
        private const val CHANNEL_ID = "media_playback"
        private const val NOTIFICATION_ID = 1001
        const val ACTION_PREVIOUS = "com.privavel.tiyo2mp3.action.PREVIOUS"
        const val ACTION_PLAY_PAUSE = "com.privavel.tiyo2mp3.action.PLAY_PAUSE"
        const val ACTION_NEXT = "com.privavel.tiyo2mp3.action.NEXT"

        // ContextCompat uses startForegroundService from Android O and startService before it, so
        // onStartCommand has to reach startForeground promptly.
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AudioPlaybackService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AudioPlaybackService::class.java))
        }
    }
}

package com.privavel.tiyo2mp3

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import java.io.File

object AudioPlayerManager {

    private const val TAG = "AudioPlayerManager"
    /**
     * Stored as the application context so that resume() can rebuild a released player. Both
     * ensureMediaSession and playTrack set it on every call.
     */
    private var appContext: Context? = null

    private var mediaPlayer: MediaPlayer? = null
    private var currentTrack: TrackRecord? = null
    var currentSpeed: Float = 1.0f
        private set
    var isLooping: Boolean = false
        private set
    /**
     * Guards every MediaPlayer query and command. It is true only between the prepared callback
     * and the next stop or error, so while prepareAsync is still running the getters report 0 or
     * false.
     */
    private var isPrepared = false

    // Audio Focus Control
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Lets requestAudioFocus skip repeat requests. The focus listener and abandonAudioFocus clear
     * it.
     */
    private var hasAudioFocus = false

    /**
     * A gain calls resume(). That does nothing if the player is already playing, and it replays
     * the remembered track if the player was released. A permanent or transient loss pauses. Every
     * other change, such as a duck request, is ignored, so the volume stays the same.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasAudioFocus = true
                resume()
            }
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                hasAudioFocus = false
                pause()
            }
        }
    }

    // Progress polling handler
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the one active polling loop so that stopProgressTracker can cancel it.
     * startProgressTracker cancels the previous loop first, so two loops never run together.
     */
    private var progressRunnable: Runnable? = null

    // MediaSession exposing transport controls to the system
    private var mediaSession: MediaSessionCompat? = null

    /**
     * The try matters because MediaPlayer throws when it is queried in a state it does not allow.
     * Any exception reads as not playing.
     */
    val isPlaying: Boolean
        get() {
            return try {
                isPrepared && (mediaPlayer?.isPlaying == true)
            } catch (e: Exception) {
                false
            }
        }

    val currentPosition: Int
        get() {
            return try {
                // Position in milliseconds. It is 0 while there is no player or preparation has
                // not finished.
                if (isPrepared) mediaPlayer?.currentPosition ?: 0 else 0
            } catch (e: Exception) {
                0
            }
        }

    val duration: Int
        get() {
            return try {
                // The value is passed through unchecked, so it may be 0 or negative. seekBy treats
                // any non-positive total as unknown.
                if (isPrepared) mediaPlayer?.duration ?: 0 else 0
            } catch (e: Exception) {
                0
            }
        }

    fun getCurrentTrack(): TrackRecord? = currentTrack

    fun getMediaSession(): MediaSessionCompat? = mediaSession

    /**
     * The manager keeps no playlist. Skip requests are only forwarded, and the listener picks the
     * next track. That is why both skip callbacks have empty default bodies and implementers may
     * ignore them.
     */
    interface PlayerListener {
        fun onPlaybackStateChanged(isPlaying: Boolean, track: TrackRecord?)
        fun onProgressUpdate(currentMs: Int, totalMs: Int)
        fun onTrackCompleted(track: TrackRecord)
        fun onError(message: String)
        fun onSkipNextRequested() {}
        fun onSkipPreviousRequested() {}
    }

    /**
     * Listeners are called synchronously, in the order they were added.
     */
    private val listeners = mutableListOf<PlayerListener>()

    fun addListener(listener: PlayerListener) {
        // contains compares with equals, so adding the same listener twice registers it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Sets appContext on every call, but builds the AudioManager and session only the first time.
     * Until this has run, requestAudioFocus and the system-state updates return without doing
     * anything.
     */
    fun ensureMediaSession(context: Context) {
        this.appContext = context.applicationContext
        if (mediaSession != null) return

        val applicationContext = context.applicationContext
        this.audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        val session = MediaSessionCompat(applicationContext, "TiYo2mp3_MediaSession")
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        // System media buttons and transport controls are sent to the same public methods the app
        // calls. Seek positions are narrowed from Long to Int.
        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                resume()
            }

            override fun onPause() {
                pause()
            }

            override fun onSkipToNext() {
                skipNext()
            }

            override fun onSkipToPrevious() {
                skipPrevious()
            }

            override fun onSeekTo(pos: Long) {
                seekTo(pos.toInt())
            }

            override fun onStop() {
                stop()
            }
        })

        // The session must be active before the system sends it media buttons.
        session.isActive = true
        mediaSession = session
    }

    /**
     * Steps in order: release the old player but keep the track, record the new track, request
     * focus, build a fresh player and call prepareAsync. Playback starts only in the prepared
     * callback. Setup exceptions are logged and passed to onError, never thrown.
     */
    fun playTrack(context: Context, track: TrackRecord) {
        try {
            this.appContext = context.applicationContext
            ensureMediaSession(context)
            // This also abandons focus and tells listeners that playback stopped. Focus is
            // requested again just below, before the new player exists.
            stop(clearCurrentTrack = false)

            currentTrack = track
            isPrepared = false

            // Request Focus for audio
            requestAudioFocus()

            val player = MediaPlayer()
            mediaPlayer = player
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )

                // Use the path directly when it is a non-empty local file, otherwise treat it as a URI
                val file = File(track.localFilePath)
                // An existing, non-empty file is opened by path. Anything else is parsed as a URI
                // string and opened through the context. A zero-length file also takes the URI
                // route.
                if (file.exists() && file.length() > 0) {
                    setDataSource(track.localFilePath)
                } else {
                    setDataSource(context, Uri.parse(track.localFilePath))
                }

                // Runs once preparation finishes. It applies the stored speed and loop flag before
                // start, begins polling, publishes the state and the real duration to the session,
                // notifies listeners, then starts the playback service.
                setOnPreparedListener { mp ->
                    isPrepared = true
                    // Apply the chosen speed if it differs from normal
                    if (currentSpeed != 1.0f) {
                        try {
                            val params = mp.playbackParams
                            params.speed = currentSpeed
                            mp.playbackParams = params
                        } catch (e: Exception) {
                            Log.e(TAG, "Apply speed on prepare error", e)
                        }
                    }
                    // Copied here because toggleLoop changes only a player that is already
                    // prepared.
                    mp.isLooping = isLooping
                    mp.start()
                    startProgressTracker()
                    updateSystemPlaybackState(true)
                    updateSystemMetadata(track, mp.duration)
                    notifyStateChanged(isPlaying = true)

                    // Start background Playback service
                    AudioPlaybackService.start(context)
                }

                // The player is not released and isPrepared stays true, so a later resume() calls
                // start on this same player.
                setOnCompletionListener {
                    stopProgressTracker()
                    updateSystemPlaybackState(false)
                    notifyStateChanged(isPlaying = false)
                    
                    // Let listeners know track completed
                    for (listener in listeners) {
                        listener.onTrackCompleted(track)
                    }
                }

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. The failed player is released and the track stays current,
                // so resume() opens it again.
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "MediaPlayer error: what=$what, extra=$extra")
                    stop()
                    for (listener in listeners) {
                        listener.onError("Playback error (Code $what)")
                    }
                    true
                }

                // Returns at once. The listeners above have to be set before this call or the
                // prepared event could be missed.
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start player for ${track.title}", e)
            // Releases the half-built player and the audio focus; the track stays current, so
            // resume() opens it again.
            stop()
            for (listener in listeners) {
                listener.onError("Cannot open audio file: ${e.message}")
            }
        }
    }

    /**
     * Acts only on a prepared, playing player. Focus is kept, so a later focus gain can resume
     * playback.
     */
    fun pause() {
        try {
            mediaPlayer?.let { mp ->
                if (isPrepared && mp.isPlaying) {
                    mp.pause()
                    stopProgressTracker()
                    updateSystemPlaybackState(false)
                    notifyStateChanged(isPlaying = false)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Pause error", e)
        }
    }

    /**
     * There are two paths. A prepared, paused player gets focus, starts, and has its speed set
     * again. With no player but a remembered track and context, playTrack runs from the beginning.
     * For example, after stop() with the default argument, resume replays the same track from 0.
     */
    fun resume() {
        try {
            mediaPlayer?.let { mp ->
                if (isPrepared) {
                    if (!mp.isPlaying) {
                        requestAudioFocus()
                        mp.start()
                        if (currentSpeed != 1.0f) {
                            try {
                                val params = mp.playbackParams
                                params.speed = currentSpeed
                                mp.playbackParams = params
                            } catch (e: Exception) {
                                Log.e(TAG, "Apply speed on resume error", e)
                            }
                        }
                        startProgressTracker()
                        updateSystemPlaybackState(true)
                        notifyStateChanged(isPlaying = true)
                    }
                }
            }
            val context = appContext
            val track = currentTrack
            if (mediaPlayer == null && track != null && context != null) {
                playTrack(context, track)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Resume error", e)
        }
    }

    /**
     * Chooses the action from the same isPlaying check that the getter applies.
     */
    fun togglePlayPause() {
        if (isPlaying) {
            pause()
        } else {
            resume()
        }
    }

    /**
     * Seeks are ignored until the player is prepared. The target is passed to the session directly
     * instead of being read back from the player.
     */
    fun seekTo(positionMs: Int) {
        try {
            if (isPrepared) {
                mediaPlayer?.seekTo(positionMs)
                updateSystemPlaybackState(isPlaying, positionMs.toLong())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Seek error", e)
        }
    }

    fun seekBy(deltaMs: Int) {
        try {
            val current = currentPosition
            val total = duration
            // Position 5000 with delta -10000 gives -5000, which is clamped to 0. Position 175000
            // with delta +10000 and total 180000 is clamped to 180000. With an unknown total, only
            // 0 bounds the result.
            val target = (current + deltaMs).coerceIn(0, if (total > 0) total else Int.MAX_VALUE)
            seekTo(target)
        } catch (e: Exception) {
            Log.e(TAG, "SeekBy error", e)
        }
    }

    /**
     * Only forwards the request. With no listeners registered, a skip button does nothing.
     */
    fun skipNext() {
        for (listener in listeners) {
            listener.onSkipNextRequested()
        }
    }

    fun skipPrevious() {
        for (listener in listeners) {
            listener.onSkipPreviousRequested()
        }
    }

    /**
     * The speed is always stored but applied at once only while playing. Otherwise the prepared
     * callback or resume() applies it later.
     */
    fun setPlaybackSpeed(speed: Float) {
        currentSpeed = speed
        try {
            mediaPlayer?.let { mp ->
                if (isPrepared && mp.isPlaying) {
                    val params = mp.playbackParams
                    params.speed = speed
                    mp.playbackParams = params
                    updateSystemPlaybackState(true)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "SetPlaybackSpeed error", e)
        }
    }

    /**
     * Returns the new value. Before preparation, the flag is only stored and the prepared callback
     * copies it to the player.
     */
    fun toggleLoop(): Boolean {
        isLooping = !isLooping
        try {
            if (isPrepared) {
                mediaPlayer?.isLooping = isLooping
            }
        } catch (e: Exception) {
            Log.e(TAG, "ToggleLoop error", e)
        }
        return isLooping
    }

    /**
     * isPrepared is cleared before release so that the getters stop querying a dead player. stop
     * and release errors are ignored because either can throw depending on the player's state. By
     * default currentTrack is kept, so resume() can replay it.
     */
    fun stop(clearCurrentTrack: Boolean = false) {
        stopProgressTracker()
        isPrepared = false
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
            // Ignored
        }
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            // Ignored
        }
        mediaPlayer = null
        if (clearCurrentTrack) {
            currentTrack = null
        }
        updateSystemPlaybackState(false)
        abandonAudioFocus()
        notifyStateChanged(isPlaying = false)
    }

    /**
     * Posts the first tick at once on the main looper, then every 300 ms. As soon as isPlaying
     * reads false, the runnable stops posting itself, so the loop ends without being cancelled.
     */
    private fun startProgressTracker() {
        stopProgressTracker()
        progressRunnable = object : Runnable {
            override fun run() {
                if (isPlaying) {
                    val cur = currentPosition
                    val tot = duration
                    for (listener in listeners) {
                        listener.onProgressUpdate(cur, tot)
                    }
                    progressHandler.postDelayed(this, 300)
                }
            }
        }
        progressHandler.post(progressRunnable!!)
    }

    /**
     * Removes any tick already queued, so a stopped loop cannot fire once more.
     */
    private fun stopProgressTracker() {
        progressRunnable?.let {
            progressHandler.removeCallbacks(it)
        }
        progressRunnable = null
    }

    /**
     * The default position is read when the call is made. Speed is set to 0 when paused so that
     * the system does not move the position forward. At 1.5 it extrapolates 1.5 ms of media per
     * real millisecond. A stopped player is also reported as PAUSED.
     */
    private fun updateSystemPlaybackState(isPlaying: Boolean, position: Long = currentPosition.toLong()) {
        mediaSession ?: return
        val actions = PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_STOP

        val stateType = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(stateType, position, if (isPlaying) currentSpeed else 0f)
            .build()
        mediaSession?.setPlaybackState(playbackState)
    }

    /**
     * The album is a fixed string. The duration comes from the prepared player.
     */
    private fun updateSystemMetadata(track: TrackRecord, durationMs: Int) {
        mediaSession ?: return
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "TiYo2mp3")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs.toLong())
            .build()
        mediaSession?.setMetadata(metadata)
    }

    /**
     * Returns early if ensureMediaSession has not supplied an AudioManager or focus is already
     * held. On API 26 and up, one request object is built once and reused so that
     * abandonAudioFocus can pass the same object. A delayed grant counts as not held until the
     * listener gets a gain, which then resumes playback.
     */
    private fun requestAudioFocus() {
        val am = audioManager ?: return
        if (hasAudioFocus) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
            }
            val result = audioFocusRequest?.let { am.requestAudioFocus(it) }
                ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        } else {
            // Before API 26 the older call, which takes a listener and a stream, is used.
            val result = am.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        }
    }

    /**
     * The flag is cleared even when there is no request object to abandon.
     */
    private fun abandonAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                am.abandonAudioFocusRequest(it)
            }
        } else {
            am.abandonAudioFocus(audioFocusChangeListener)
        }
        hasAudioFocus = false
    }

    /**
     * The track may be null here after stop(clearCurrentTrack = true).
     */
    private fun notifyStateChanged(isPlaying: Boolean) {
        for (listener in listeners) {
            listener.onPlaybackStateChanged(isPlaying, currentTrack)
        }
    }
}

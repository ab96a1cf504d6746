/*
 * Resolves a shared link to an ExtractedMedia with a direct audio stream URL, title, artist,
 * thumbnail and duration. findMediaUrl picks the first YouTube or TikTok link out of free text,
 * and extractMedia routes it by host. For YouTube, the video ID is sent in a JSON POST to the
 * player endpoint. For TikTok, the page is fetched as HTML and its embedded JSON is read. Both
 * paths share one OkHttp client through fetch, which blocks, so callers must run them off
 * Android's main thread.
 */
package com.privavel.tiyo2mp3

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Finds YouTube and TikTok links in free text and resolves a link to its audio stream.
 */
object TiYoExtractor {

    /**
     * Every YouTube lookup goes to this one endpoint, with the video ID in the JSON body.
     */
    private const val YOUTUBE_PLAYER_URL = "https://www.youtube.com/youtubei/v1/player"
    private const val YOUTUBE_CLIENT_VERSION = "19.09.37"
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"

    /**
     * Hosts are matched exactly, so any host not listed here is not recognised.
     */
    private val YOUTUBE_HOSTS = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com", "youtu.be")
    private val TIKTOK_HOSTS = setOf("tiktok.com", "www.tiktok.com", "m.tiktok.com", "vm.tiktok.com", "vt.tiktok.com")

    /**
     * A link ends at whitespace, angle brackets or quotes, so the text around it is left out.
     */
    private val LINK_PATTERN = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    private val REHYDRATION_PATTERN = Regex(
        """<script[^>]*id="__UNIVERSAL_DATA_FOR_REHYDRATION__"[^>]*>(.*?)</script>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    /**
     * One client serves all requests. It follows redirects, which is how short TikTok links reach
     * the video page.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * The first YouTube or TikTok link in the text, without the punctuation that often follows a
     * link in a sentence; null when there is none.
     */
    fun findMediaUrl(text: String): String? =
        LINK_PATTERN.findAll(text)
            .map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}') }
            .firstOrNull { link ->
                val host = link.toHttpUrlOrNull()?.host
                host in YOUTUBE_HOSTS || host in TIKTOK_HOSTS
            }

    /**
     * Null for text without a usable link, a video that is not playable or one without an audio
     * stream. Network and parse errors are thrown to the caller.
     */
    fun extractMedia(rawUrl: String): ExtractedMedia? {
        // The text is searched again, so rawUrl may be a whole shared message rather than a bare
        // URL.
        val link = findMediaUrl(rawUrl)?.toHttpUrlOrNull() ?: return null
        // A link not on a YouTube host must be TikTok, since findMediaUrl let through only those
        // two host sets.
        return if (link.host in YOUTUBE_HOSTS) extractYouTube(link) else extractTikTok(link)
    }

    /**
     * Downloads, converts and saves the extracted audio (DownloadRecord.kt).
     */
    suspend fun saveRecord(activity: MainActivity, media: ExtractedMedia): TrackRecord? =
        activity.downloadRecord(media)

    /**
     * The ID comes from youtu.be/ID, from youtube.com/shorts/ID, or otherwise from the v query
     * parameter, so watch?v=abc&t=5 gives abc. A blank ID counts as none.
     */
    private fun youTubeVideoId(link: HttpUrl): String? {
        val segments = link.pathSegments
        val id = when {
            link.host == "youtu.be" -> segments.firstOrNull()
            segments.firstOrNull() == "shorts" -> segments.getOrNull(1)
            else -> link.queryParameter("v")
        }
        return id?.takeIf { it.isNotBlank() }
    }

    private fun extractYouTube(link: HttpUrl): ExtractedMedia? {
        val videoId = youTubeVideoId(link) ?: return null
        val clientInfo = JSONObject().put("clientName", "ANDROID").put("clientVersion", YOUTUBE_CLIENT_VERSION)
        val body = JSONObject()
            .put("videoId", videoId)
            .put("context", JSONObject().put("client", clientInfo))
        val request = Request.Builder()
            .url(YOUTUBE_PLAYER_URL)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A failed HTTP status ends in null, but a body that is not JSON throws.
        val player = JSONObject(fetch(request) ?: return null)

        // Any status other than OK means the video is not playable.
        if (player.optJSONObject("playabilityStatus")?.optString("status") != "OK") return null
        val details = player.optJSONObject("videoDetails") ?: return null
        val formats = player.optJSONObject("streamingData")?.optJSONArray("adaptiveFormats") ?: return null
        // The audio format with the highest bitrate that can be fetched directly.
        val audio = (0 until formats.length())
            .map { formats.getJSONObject(it) }
            .filter { it.optString("mimeType").startsWith("audio/") && it.optString("url").isNotBlank() }
            .maxByOrNull { it.optLong("bitrate") }
            ?: return null
        // The last thumbnail in the list is taken. An empty list gives index -1, which
        // optJSONObject answers with null, so the URL becomes empty.
        val thumbnails = details.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
        // A blank title falls back to the video ID.
        val title = details.optString("title").ifBlank { videoId }

        // lengthSeconds arrives as a string, so a missing or non-numeric value gives 0.
        return ExtractedMedia(
            title = title,
            artist = details.optString("author"),
            source = "youtube",
            originalUrl = link.toString(),
            audioStreamUrl = audio.getString("url"),
            thumbnailUrl = thumbnails?.optJSONObject(thumbnails.length() - 1)?.optString("url").orEmpty(),
            durationSeconds = details.optString("lengthSeconds").toLongOrNull() ?: 0L,
            suggestedFileName = safeFileName(title),
        )
    }

    /**
     * Short links (vm./vt.tiktok.com) redirect to the video page, which carries the video's data
     * as JSON in its rehydration script.
     */
    private fun extractTikTok(link: HttpUrl): ExtractedMedia? {
        // Only the URL and the User-Agent are set here; short links reach the page through the
        // client's redirects.
        val request = Request.Builder().url(link).header("User-Agent", USER_AGENT).build()
        val page = fetch(request) ?: return null
        // The non-greedy match takes the first script with that id up to its own closing tag. No
        // match gives null.
        val data = REHYDRATION_PATTERN.find(page)?.groupValues?.get(1) ?: return null
        // A missing level anywhere on the path to itemStruct gives null, while invalid JSON
        // throws.
        val item = JSONObject(data)
            .optJSONObject("__DEFAULT_SCOPE__")
            ?.optJSONObject("webapp.video-detail")
            ?.optJSONObject("itemInfo")
            ?.optJSONObject("itemStruct")
            ?: return null
        // Without a music play URL there is nothing to download, so the result is null.
        val audioUrl = item.optJSONObject("music")?.optString("playUrl").orEmpty()
        if (audioUrl.isBlank()) return null
        val video = item.optJSONObject("video")
        // The title falls back from the description to the item id, and to TikTok when the id is
        // missing.
        val title = item.optString("desc").ifBlank { item.optString("id", "TikTok") }

        // duration is taken as the page gives it, and no video object gives 0.
        return ExtractedMedia(
            title = title,
            artist = item.optJSONObject("author")?.optString("nickname").orEmpty(),
            source = "tiktok",
            originalUrl = link.toString(),
            audioStreamUrl = audioUrl,
            thumbnailUrl = video?.optString("cover").orEmpty(),
            durationSeconds = video?.optLong("duration") ?: 0L,
            suggestedFileName = safeFileName(title),
        )
    }

    /**
     * Blocks until the response arrives. A non-2xx status gives null, I/O errors are thrown, and
     * use closes the response either way.
     */
    private fun fetch(request: Request): String? =
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }

    /**
     * The title without characters that file systems reject, e.g. "AC/DC: Live?" gives
     * "AC_DC_ Live_".
     */
    private fun safeFileName(title: String): String =
        title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(100)
            .ifBlank { "audio" }
}

/*
 * Stand-in for the outside servers that the app talks to, for the tests and the start (README):
 * YouTube's player endpoint and media host, TikTok's video pages, short links and media host, and
 * the update server's version.json and APK. One HTTPS server on 127.0.0.1:443; stubs/hosts points
 * the real host names here and scripts/android-resources.sh makes its certificate
 * (target/standin). It answers from its own data in stubs/data. It never answers the security
 * endpoint: that check is the maker's lock and stays in force.
 */
package standin

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private const val YOUTUBE_MEDIA = "rr1---sn-standin.googlevideo.com"
    private const val TIKTOK_MEDIA = "v16-webapp.tiktokcdn.com"
    private val UPDATE_HOSTS = setOf("updates.example", "raw.githubusercontent.com")
    private val RANGE = Regex("""bytes=(\d+)-(\d*)""")

    private val base = File(System.getProperty("user.dir"))
    val dataDir = File(base, "stubs/data")
    private var server: MockWebServer? = null

    /** Answers a test gives for a path, ahead of the data (e.g. a security.json). */
    val answers = ConcurrentHashMap<String, String>()

    private val catalogue: List<JSONObject> by lazy {
        val videos = JSONObject(File(dataDir, "catalogue.json").readText()).getJSONArray("videos")
        (0 until videos.length()).map { videos.getJSONObject(it) }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        File(base, "target/standin/server.p12").inputStream().use { keyStore.load(it, "standin".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "standin".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val mock = MockWebServer()
        mock.useHttps(tls.socketFactory, false)
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        try {
            mock.start(InetAddress.getByName("127.0.0.1"), 443)
        } catch (e: BindException) {
            throw IllegalStateException("Port 443 is taken or needs root: the stand-in server cannot start", e)
        }
        server = mock
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        // HTTP/2 names the host in :authority, HTTP/1.1 in Host.
        val host = (request.getHeader(":authority") ?: request.getHeader("Host"))?.substringBefore(':') ?: url.host
        answers[url.encodedPath]?.let { return MockResponse().setBody(it) }
        return when {
            host == "www.youtube.com" && url.encodedPath == "/youtubei/v1/player" -> youTubePlayer(request)
            host == "www.tiktok.com" && url.pathSegments.getOrNull(1) == "video" -> tikTokPage(url.pathSegments[2])
            host == "vm.tiktok.com" || host == "vt.tiktok.com" -> shortLink(url.pathSegments.first())
            host == YOUTUBE_MEDIA -> file(url.queryParameter("file"), request.getHeader("Range"))
            host == TIKTOK_MEDIA -> file(url.pathSegments.last(), request.getHeader("Range"))
            host in UPDATE_HOSTS && url.encodedPath.endsWith("/tiyo2mp3/version.json") -> file("version.json", null)
            host == "updates.example" && url.encodedPath.endsWith(".apk") -> file(url.pathSegments.last(), null)
            else -> notFound()
        }
    }

    private fun youTubePlayer(request: RecordedRequest): MockResponse {
        val videoId = JSONObject(request.body.readUtf8()).optString("videoId")
        val video = catalogue.find { it.getString("source") == "youtube" && it.getString("id") == videoId }
            ?: return json(JSONObject().put("playabilityStatus", JSONObject().put("status", "ERROR").put("reason", "Video unavailable")))
        val audio = File(dataDir, video.getString("audio"))
        val thumbnails = JSONArray()
            .put(JSONObject().put("url", "https://i.ytimg.com/vi/$videoId/default.jpg"))
            .put(JSONObject().put("url", "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"))
        val details = JSONObject()
            .put("videoId", videoId)
            .put("title", video.getString("title"))
            .put("author", video.getString("author"))
            .put("lengthSeconds", (MediaInfoFromFile.durationMs(audio) / 1000).toString())
            .put("thumbnail", JSONObject().put("thumbnails", thumbnails))
        val formats = JSONArray()
            .put(JSONObject().put("itag", 18).put("mimeType", "video/mp4").put("bitrate", 600000)
                .put("url", "https://$YOUTUBE_MEDIA/videoplayback?file=none.mp4"))
            .put(JSONObject().put("itag", 139).put("mimeType", "audio/mpeg").put("bitrate", 48000))
            .put(JSONObject().put("itag", 140).put("mimeType", "audio/mpeg").put("bitrate", 128000)
                .put("url", "https://$YOUTUBE_MEDIA/videoplayback?file=${audio.name}"))
        return json(
            JSONObject()
                .put("playabilityStatus", JSONObject().put("status", "OK"))
                .put("videoDetails", details)
                .put("streamingData", JSONObject().put("adaptiveFormats", formats)),
        )
    }

    private fun tikTokPage(id: String): MockResponse {
        val video = catalogue.find { it.getString("source") == "tiktok" && it.getString("id") == id } ?: return notFound()
        val audio = File(dataDir, video.getString("audio"))
        val author = video.getString("author")
        val item = JSONObject()
            .put("id", id)
            .put("desc", video.getString("title"))
            .put("author", JSONObject().put("uniqueId", author).put("nickname", author))
            .put("music", JSONObject().put("title", "original sound").put("playUrl", "https://$TIKTOK_MEDIA/music/${audio.name}"))
            .put("video", JSONObject().put("duration", MediaInfoFromFile.durationMs(audio) / 1000).put("cover", "https://$TIKTOK_MEDIA/cover/$id.jpg"))
        val scope = JSONObject().put("webapp.video-detail", JSONObject().put("itemInfo", JSONObject().put("itemStruct", item)))
        val page = "<!DOCTYPE html><html><head><title>TikTok</title></head><body>" +
            "<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\" type=\"application/json\">" +
            JSONObject().put("__DEFAULT_SCOPE__", scope) + "</script></body></html>"
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page)
    }

    private fun shortLink(code: String): MockResponse {
        val video = catalogue.find { it.optString("short") == code } ?: return notFound()
        return MockResponse().setResponseCode(301)
            .setHeader("Location", "https://www.tiktok.com/@${video.getString("author")}/video/${video.getString("id")}")
    }

    /** A file from stubs/data, whole or (HTTP Range) in part. */
    private fun file(name: String?, range: String?): MockResponse {
        val file = File(dataDir, name ?: return notFound())
        if (name.contains('/') || !file.isFile) return notFound()
        val bytes = file.readBytes()
        // A Range header other than one start-end span, such as a suffix range bytes=-500 or
        // several spans, does not match here and gets the whole file with status 200. HTTP lets a
        // server ignore Range this way, but a server that honours such ranges answers 206 with
        // only those bytes.
        val match = range?.let { RANGE.matchEntire(it.trim()) }
            ?: return MockResponse().setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(bytes))
        val start = match.groupValues[1].toInt()
        val end = (match.groupValues[2].toIntOrNull() ?: bytes.size - 1).coerceAtMost(bytes.size - 1)
        if (start > end) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
            .setBody(Buffer().write(bytes, start, end - start + 1))
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun notFound() = MockResponse().setResponseCode(404).setBody("Not Found")
}

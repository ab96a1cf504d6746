/*
 * Checks with JUnit that TiYoExtractor.findMediaUrl returns the first YouTube or TikTok link in a
 * text and skips other links. It drops trailing punctuation or a closing bracket but keeps a
 * trailing slash, and it returns null when no such link is there.
 */
package com.privavel.tiyo2mp3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TiYoExtractorTest {

    @Test
    fun findMediaUrlTakesTheFirstYouTubeOrTikTokLinkInText() {
        assertEquals(
            "https://www.youtube.com/watch?v=Mntn3cho001",
            TiYoExtractor.findMediaUrl("see https://example.com/a and https://www.youtube.com/watch?v=Mntn3cho001."),
        )
        assertEquals("https://youtu.be/CityLght002", TiYoExtractor.findMediaUrl("https://youtu.be/CityLght002, wow!"))
        assertEquals("https://m.youtube.com/shorts/Abc123", TiYoExtractor.findMediaUrl("(https://m.youtube.com/shorts/Abc123)"))
        assertEquals("https://vm.tiktok.com/ZMdance01/", TiYoExtractor.findMediaUrl("Check this out https://vm.tiktok.com/ZMdance01/"))
        assertNull(TiYoExtractor.findMediaUrl("no link here, only https://notyoutube.com/watch?v=1"))
    }
}

/*
 * Addon streams against the stand-in server (stubs/addon_server.py serving
 * stubs/addon-catalogue.json on loopback): the job through MainActivity's `zenmusic/lossless`
 * channel, the ranking rules of resolveFromAddon, and the gate's null branches.
 */
package com.velsavan.music.zenmusic.addon

import com.velsavan.music.zenmusic.MainActivity
import com.velsavan.music.zenmusic.start.ZenStart.Companion.send
import com.velsavan.music.zenmusic.start.ZenStart.Companion.startMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/**
 * Each test instance starts the Python script as a child process on a free port and destroys it
 * after the test. resolve calls resolveFromAddon directly with isDownload false. resolveStream
 * goes through the channel with defaults for title, artist and quality 2 (LOSSLESS), and any of
 * these can be overridden.
 */
@RunWith(RobolectricTestRunner::class)
class LosslessMusicApiTest {

    /**
     * The socket is closed as soon as it has been bound, so the port it got can be handed to the
     * script.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Reading one line blocks until the script writes its first output, so no test starts before
     * that. stderr is discarded.
     */
    private val server = ProcessBuilder("python3", "stubs/addon_server.py", "stubs/addon-catalogue.json", "$port")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        .also { it.inputStream.bufferedReader().readLine() }
    private val base = "http://127.0.0.1:$port"

    @After
    fun stopServer() = server.destroy()

    private fun resolve(title: String, artist: String, duration: Int?, album: String?, quality: Int, excluded: Set<String> = emptySet()) =
        LosslessMusicApi().resolveFromAddon(title, artist, duration, album, quality, base, excluded, false)

    private fun resolveStream(activity: MainActivity, vararg args: Pair<String, Any?>) =
        send(activity, "zenmusic/lossless", "resolveStream", mapOf("preferredQuality" to 2, "title" to "Blue Train", "artist" to "John Coltrane", *args))

    @Test
    fun resolvesAStreamThroughTheChannel() {
        val activity = startMainActivity()
        assertEquals("null", send(activity, "zenmusic/lossless", "setCredentials", mapOf("baseUrl" to base, "isAddon" to true)))
        // The reply is the [url, quality] pair turned into a list, with quality 2 mapped to
        // LOSSLESS.
        assertEquals("""["$base/audio/1/LOSSLESS","LOSSLESS"]""",
            resolveStream(activity, "isDownload" to false, "expectedDurationSeconds" to 643, "expectedAlbum" to "Blue Train", "excludedUrls" to listOf<String>()))
    }

    @Test
    fun otherArtistsAndDurationsAreDropped() {
        // The catalogue's only Naima is Lee Morgan's, on a tribute album that the search finds;
        // its only Giant Steps lasts 286 s.
        assertNull(resolve("Naima", "John Coltrane", null, null, 2))
        // 300 s against 286 s is 14 s off, beyond DURATION_TOLERANCE of 5, so the filter drops the
        // track.
        assertNull(resolve("Giant Steps", "John Coltrane", 300, null, 2))
    }

    @Test
    fun bestScoreFirstHiResAmongEqualsThenTheFirstNotExcluded() {
        // The live take comes back first from the search, but the studio one fits title and album.
        assertEquals("file:///music/my-favorite-things.flac" to "LOSSLESS", resolve("My Favorite Things", "John Coltrane", 822, "My Favorite Things", 2))
        // Quality 3 is HI_RES_LOSSLESS, which triggers the hi-res sort. Between equal scores,
        // track 2 now comes ahead of track 1, which wins at quality 2.
        assertEquals("$base/audio/2/HI_RES_LOSSLESS" to "HI_RES_LOSSLESS", resolve("Blue Train", "John Coltrane", 643, "Blue Train", 3))
        // Excluding track 1's URL makes firstNotNullOfOrNull move on to the next candidate, track
        // 2 at LOSSLESS.
        assertEquals("$base/audio/2/LOSSLESS" to "LOSSLESS", resolve("Blue Train", "John Coltrane", 643, "Blue Train", 2, setOf("$base/audio/1/LOSSLESS")))
    }

    @Test
    fun gateGivesNullWithoutAddonCredentialsOrAWantedTrack() {
        val activity = startMainActivity()
        // No credentials have been pushed yet.
        assertEquals("null", resolveStream(activity))
        send(activity, "zenmusic/lossless", "setCredentials", mapOf("baseUrl" to base, "isAddon" to false))
        // The credentials are there, but isAddon is false.
        assertEquals("null", resolveStream(activity))
        send(activity, "zenmusic/lossless", "setCredentials", mapOf("baseUrl" to base, "isAddon" to true))
        // resolveFromAddon itself would coerce -1 to LOW, so this null comes from the gate and not
        // from the search.
        assertEquals("null", resolveStream(activity, "preferredQuality" to -1))
        assertEquals("null", resolveStream(activity, "title" to " "))
    }
}

/*
 * Tests downloadToAlbum against a MockWebServer. Each download queues one response, served in
 * order, and the MediaStore row written under the album "Niji" is read back through App.saved.
 */
package expo.modules

import expo.modules.kotlin.exception.CodedException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  private val app = App()
  private val server = MockWebServer()

  @After fun stop() = server.shutdown()

  private fun download(fileName: String, body: ByteArray?): Any? {
    // A null body stands for a failed download, served as a 404.
    server.enqueue(if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(Buffer().write(body)))
    return app.call("NijiDownload", "downloadToAlbum", server.url("/$fileName").toString(), fileName, "Niji")
  }

  @Test fun savesImagesReEncodedByTheirNameIntoPictures() {
    // Each picture is served in the other format, so the check is that the saved bytes follow the
    // file name. a.png must start with the PNG signature and b.JPG with JPEG's, upper-case
    // extension included.
    assertEquals(true, download("a.png", image("jpeg")))
    assertEquals(true, download("b.JPG", image("png")))
    val (path, png) = app.saved("a.png")!!
    assertEquals("Pictures/Niji", path)
    assertArrayEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47), png.copyOf(4))
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()), app.saved("b.JPG")!!.second.copyOf(3))
  }

  @Test fun streamsMp4BytesUnchangedIntoMovies() {
    // 70,000 patterned bytes must come back unchanged, under Movies/Niji rather than Pictures.
    val video = ByteArray(70_000) { (it * 31).toByte() }
    assertEquals(true, download("clip.mp4", video))
    val (path, bytes) = app.saved("clip.mp4")!!
    assertEquals("Movies/Niji", path)
    assertArrayEquals(video, bytes)
  }

  @Test fun httpErrorRejectsAndLeavesNoRow() {
    val e = runCatching { download("gone.png", null) }.exceptionOrNull()
    assertTrue(e is CodedException && e.message!!.startsWith("Failed to save asset: "))
    assertNull(app.saved("gone.png"))
  }
}

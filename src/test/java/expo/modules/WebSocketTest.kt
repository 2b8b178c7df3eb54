/*
 * Tests NijiWebSocket against an EchoPeer on MockWebServer, checking the order and the bodies of
 * the events it sends for one connection id.
 */
package expo.modules

import android.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketTest {
  private val app = App()
  private val server = MockWebServer()
  private val url get() = server.url("/").toString().replace("http", "ws")

  @After fun stop() = server.shutdown()

  /**
   * Every frame, text or binary, is reported as its bytes in Base64 without line breaks.
   */
  private fun message(bytes: ByteArray) =
    "onMessage" to mapOf("connectionId" to "a", "message" to Base64.encodeToString(bytes, Base64.NO_WRAP))

  @Test fun passesFramesOnAsBase64AndClosesWithTheGivenCode() {
    // Includes negative values, so byte signs must survive the round trip.
    val bytes = byteArrayOf(0, -1, 0x7f, -128)
    server.enqueue(MockResponse().withWebSocketUpgrade(EchoPeer(greeting = bytes)))
    app.call("NijiWebSocket", "connect", "a", url)
    assertEquals("onOpen" to mapOf("connectionId" to "a"), app.nextEvent())
    assertEquals(message(bytes), app.nextEvent())
    app.call("NijiWebSocket", "send", "a", "héllo")
    // An echoed text frame comes back as the UTF-8 bytes of "héllo" in Base64.
    assertEquals(message("héllo".toByteArray()), app.nextEvent())
    app.call("NijiWebSocket", "close", "a", 4001, "bye")
    assertEquals("onClose" to mapOf("connectionId" to "a", "code" to 4001, "reason" to "bye"), app.nextEvent())
  }

  @Test fun peerThatCannotOpenGivesErrorThenClose1006() {
    server.enqueue(MockResponse().setResponseCode(404))
    app.call("NijiWebSocket", "connect", "d", url)
    val (error, body) = app.nextEvent()
    assertEquals("onError" to "d", error to body["connectionId"])
    // A socket that never opened closes with 1006, and its reason is the error text from onError.
    assertEquals("onClose" to mapOf("connectionId" to "d", "code" to 1006, "reason" to body["error"]), app.nextEvent())
  }
}

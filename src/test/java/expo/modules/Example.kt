/*
 * Runs every module job once and prints each call, its result or rejection, and the events that
 * follow, as a readable walk rather than assertions. It covers the downloads, two WebSocket
 * sessions and a failing one, Integrity calls in and out of order, and auth recovery with and
 * without force.
 */
package expo.modules

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The example: the app's part, then every job called as JavaScript would, each result, rejection and event printed. */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = App()

  private fun js(module: String, function: String, vararg args: Any?) {
    // Unit prints as undefined, as a JavaScript function that returns nothing would. Only
    // CodedException counts as a rejection; any other exception fails the run.
    val outcome = try {
      "→ ${app.call(module, function, *args).takeIf { it != Unit } ?: "undefined"}"
    } catch (e: CodedException) {
      "rejected: ${e.message}"
    }
    // Doubles print without decimals, so 1234567890.0 shows as 1234567890.
    println("$module.$function(${args.joinToString { if (it is String) "\"$it\"" else if (it is Double) "%.0f".format(it) else "$it" }}) $outcome")
  }

  private fun events(count: Int) = repeat(count) { println("  event ${app.nextEvent()}") }

  @Test fun run() {
    val server = MockWebServer()
    // Routing by path, unlike queued responses, lets the calls come in any order. Any other path
    // gets a 404, which is how missing.jpg and no-socket fail.
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/photo.png" -> MockResponse().setBody(Buffer().write(image("jpeg")))
        "/photo.jpg" -> MockResponse().setBody(Buffer().write(image("png")))
        "/clip.mp4" -> MockResponse().setBody("movie bytes, streamed as they are")
        "/socket" -> MockResponse().withWebSocketUpgrade(EchoPeer())
        else -> MockResponse().setResponseCode(404)
      }
    }

    for (name in listOf("photo.png", "photo.jpg", "clip.mp4", "missing.jpg")) {
      js("NijiDownload", "downloadToAlbum", server.url("/$name").toString(), name, "NijiExample")
      val row = app.saved(name)
      println(if (row == null) "  no MediaStore row for $name"
          else "  MediaStore row $name in ${row.first}, first bytes ${row.second.copyOf(4).joinToString(" ") { "%02X".format(it) }}")
    }

    val ws = server.url("/").toString().replace("http", "ws")
    // Each session yields one event per step: onOpen, then the echoed message, then onClose with
    // the code that was sent.
    for ((id, code) in listOf("one" to 1000, "two" to 4000)) {
      js("NijiWebSocket", "connect", id, "${ws}socket")
      events(1)
      js("NijiWebSocket", "send", id, "hello from $id")
      events(1)
      js("NijiWebSocket", "close", id, code, "done")
      events(1)
    }
    js("NijiWebSocket", "connect", "three", "${ws}no-socket")
    // A failed handshake gives two events, onError and then onClose.
    events(2)

    // A Double, as JavaScript numbers arrive; fromJs turns it into the Long that the module
    // declares.
    val project = 1234567890.0
    // Order matters: the first standard request comes before any prepare, and the second prepare
    // follows a successful one. Each classic hash is standard Base64, which the module turns into
    // a URL-safe nonce.
    for (call in listOf<List<Any>>(
        listOf("getDeviceID"), listOf("isSupported"), listOf("requestStandardIntegrityToken", "hash-before-prepare"),
        listOf("prepareIntegrityTokenProvider", project), listOf("prepareIntegrityTokenProvider", project),
        listOf("requestStandardIntegrityToken", "first-hash"), listOf("requestStandardIntegrityToken", "second-hash"),
        listOf("requestClassicIntegrityToken", "+/+/c29tZSBoYXNo", project),
        listOf("requestClassicIntegrityToken", "YW5vdGhlciBoYXNoIQ==", project))) {
      js("NijiIntegrity", call[0] as String, *call.drop(1).toTypedArray())
    }

    for (id in listOf("lostKey", "goodKey")) {
      app.context.getSharedPreferences("com.google.firebase.auth.api.crypto.$id", Context.MODE_PRIVATE)
        .edit().putString("GenericIdpKeyset", "keyset of $id").commit()
    }
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    keyStore.setKeyEntry("firebear_master_key_id.goodKey", SecretKeySpec(ByteArray(16) { it.toByte() }, "AES"), null, null)
    println("keysets lostKey (its master key is missing) and goodKey; aliases ${keyStore.aliases().toList()}")
    // Without force, only lostKey's keyset goes; with force, goodKey's keyset and its alias go
    // too.
    js("NijiAuthRecovery", "cleanGenericIdpState", false)
    js("NijiAuthRecovery", "cleanGenericIdpState", true)
    println("aliases left ${keyStore.aliases().toList()}")
    server.shutdown()
  }
}

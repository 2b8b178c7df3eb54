package expo.modules

import expo.modules.kotlin.exception.CodedException
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntegrityTest {
  private val app = App()

  private fun call(function: String, vararg args: Any?) = app.call("NijiIntegrity", function, *args)

  /**
   * A call that resolves instead leaves null, which fails the cast.
   */
  private fun rejection(function: String, vararg args: Any?) =
    (runCatching { call(function, *args) }.exceptionOrNull() as CodedException).message

  @Test fun reportsDeviceIdAndSupport() {
    assertEquals(App.DEVICE_ID, call("getDeviceID"))
    assertEquals(true, call("isSupported"))
  }

  @Test fun standardTokenNeedsOnePrepare() {
    assertEquals("Must prepare integrity token provider first", rejection("requestStandardIntegrityToken", "h1"))
    assertEquals(true, call("prepareIntegrityTokenProvider", 42.0))
    // The second prepare is refused with false, and the token below still carries 42.
    assertEquals(false, call("prepareIntegrityTokenProvider", 43.0))
    assertEquals("standard:42:h1", call("requestStandardIntegrityToken", "h1"))
  }

  @Test fun refusedPrepareRejectsAndCanBeRetried() {
    assertEquals("Failed to prepare integrity token: cloud project number 0 is not positive",
      rejection("prepareIntegrityTokenProvider", 0.0))
    // A refused prepare leaves nothing behind, so a later one still succeeds.
    assertEquals(true, call("prepareIntegrityTokenProvider", 42.0))
  }

  @Test fun classicNonceIsUrlSafeWithoutPadding() {
    // 13 bytes give standard Base64 of 20 characters with two padding characters. The module must
    // pass the unpadded URL-safe form, 18 characters, which clears the stub's 16-character
    // minimum.
    val hash = ByteArray(13) { byteArrayOf(0xFB.toByte(), 0xFF.toByte(), 0xBF.toByte())[it % 3] }
    val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
    assertEquals("classic:7:$nonce", call("requestClassicIntegrityToken", Base64.getEncoder().encodeToString(hash), 7.0))
  }
}

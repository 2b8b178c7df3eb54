package expo.modules

import android.content.Context
import java.security.KeyStore
import java.security.Security
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRecoveryTest {
  private val app = App()
  private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
    load(null)
    aliases().toList().forEach(::deleteEntry)
  }

  private fun prefs(id: String) = app.context.getSharedPreferences("com.google.firebase.auth.api.crypto.$id", Context.MODE_PRIVATE)

  private fun keyset(id: String) = assertTrue(prefs(id).edit().putString("GenericIdpKeyset", "keyset").commit())

  /** A key that round-trips; a broken one is too short for AES. */
  private fun masterKey(alias: String, broken: Boolean = false) =
    keyStore.setKeyEntry(alias, SecretKeySpec(ByteArray(if (broken) 5 else 16), "AES"), null, null)

  /**
   * The lists become sets, so the order in which the module reports is not checked.
   */
  @Suppress("UNCHECKED_CAST")
  private fun clean(force: Boolean) =
    (app.call("NijiAuthRecovery", "cleanGenericIdpState", force) as Map<String, List<String>>).mapValues { it.value.toSet() }

  /**
   * Without force, a keyset goes when its alias is absent ("missing") or its key is 5 bytes, too
   * short for AES ("broken"). Only the broken alias is deleted, and "ok" keeps both its keyset and
   * its key.
   */
  @Test fun withoutForceRemovesOnlyKeysetsWhoseKeyIsMissingOrBroken() {
    listOf("missing", "broken", "ok").forEach(::keyset)
    masterKey("firebear_master_key_id.broken", broken = true)
    masterKey("firebear_master_key_id.ok")
    assertEquals(
      mapOf("removedKeysets" to setOf("missing", "broken"), "deletedAliases" to setOf("firebear_master_key_id.broken"), "errors" to setOf()),
      clean(force = false))
    assertTrue(prefs("ok").contains("GenericIdpKeyset"))
    assertEquals(listOf("firebear_master_key_id.ok"), keyStore.aliases().toList())
  }

  @Test fun withoutKeystoreNothingGoes() {
    keyset("missing")
    // Removing the provider makes the keystore fail to open; the next test's App installs it
    // again.
    Security.removeProvider("AndroidKeyStore")
    val result = clean(force = false)
    assertEquals(setOf<String>(), result["removedKeysets"])
    assertTrue(result.getValue("errors").single().startsWith("keystore init: "))
    assertTrue(prefs("missing").contains("GenericIdpKeyset"))
  }

  @Test fun forceRemovesEveryKeysetAndOurOrphanAliases() {
    keyset("ok")
    masterKey("firebear_master_key_id.ok")
    // An alias with the prefix but no keyset; "other_app_key" lacks the prefix and must survive.
    masterKey("firebear_master_key_id.orphan")
    masterKey("other_app_key")
    assertEquals(
      mapOf(
        "removedKeysets" to setOf("ok"),
        "deletedAliases" to setOf("firebear_master_key_id.ok", "firebear_master_key_id.orphan"),
        "errors" to setOf()),
      clean(force = true))
    assertEquals(listOf("other_app_key"), keyStore.aliases().toList())
  }
}

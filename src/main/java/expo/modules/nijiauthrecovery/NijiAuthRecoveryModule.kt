/*
 * Exposes one async native function that clears a stored generic-IdP keyset from per-app crypto
 * preference files and deletes matching Android Keystore master-key aliases that are left
 * orphaned. cleanGenericIdpState runs two passes in order: the prefs pass records which keysets
 * were removed and which must be kept, then the alias pass uses those sets to pick aliases to
 * delete. checkMasterKey judges each key by an AES-GCM round trip. Failures are collected as
 * strings instead of thrown, so one bad file or alias does not stop the rest.
 */
package expo.modules.nijiauthrecovery

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.KeyStore
import java.util.Arrays
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

// Firebase Auth Android Keystore layout: per-app prefs files and master-key aliases.
private const val CRYPTO_PREFS_PREFIX = "com.google.firebase.auth.api.crypto."
private const val GENERIC_IDP_KEYSET_KEY = "GenericIdpKeyset"
private const val MASTER_KEY_ALIAS_PREFIX = "firebear_master_key_id."

class NijiAuthRecoveryModule : Module() {
  private val context: Context
  get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("NijiAuthRecovery")

    AsyncFunction("cleanGenericIdpState") { force: Boolean, promise: Promise ->
      promise.resolve(cleanGenericIdpState(context, force))
    }
  }
}

internal fun cleanGenericIdpState(context: Context, force: Boolean): Map<String, Any> {
  val removedKeysets = mutableListOf<String>()
  val deletedAliases = mutableListOf<String>()
  val errors = mutableListOf<String>()

  var keyStore: KeyStore? = null
  try {
    // If this fails, keyStore stays null, checkMasterKey returns UNKNOWN, the non-force prefs pass
    // keeps every keyset, and the alias pass is skipped.
    keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  } catch (e: Exception) {
    errors.add("keystore init: $e")
  }

  // Keysets whose alias should NOT be touched (keyset removal could not be confirmed).
  val preservedIds = mutableSetOf<String>()
  // Names of the crypto prefs files, without the ".xml" suffix.
  val cryptoPrefNames = File(context.applicationInfo.dataDir, "shared_prefs").listFiles()
    ?.map { it.name }
    ?.filter { it.startsWith(CRYPTO_PREFS_PREFIX) && it.endsWith(".xml") }
    ?.map { it.removeSuffix(".xml") }
    ?: emptyList()
  for (prefsName in cryptoPrefNames) {
    // For example, the file "com.google.firebase.auth.api.crypto.abc" gives uniqueId "abc", which
    // maps to the alias "firebear_master_key_id.abc".
    val uniqueId = prefsName.removePrefix(CRYPTO_PREFS_PREFIX)
    try {
      val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      if (!prefs.contains(GENERIC_IDP_KEYSET_KEY)) continue
      if (!force) {
        val health = checkMasterKey(keyStore, MASTER_KEY_ALIAS_PREFIX + uniqueId)
        // Without force, a keyset is removed only when its key cannot be used. OK keeps it, and so
        // does UNKNOWN, because a Keystore error proves nothing about the key.
        if (health != MasterKeyHealth.MISSING && health != MasterKeyHealth.BROKEN) continue
      }
      // commit() writes synchronously and reports success, so the alias pass sees a confirmed
      // result.
      val committed = prefs.edit().remove(GENERIC_IDP_KEYSET_KEY).commit()
      if (committed) {
        removedKeysets.add(uniqueId)
      } else {
        preservedIds.add(uniqueId)
        errors.add("failed to remove keyset from $prefsName")
      }
    } catch (e: Exception) {
      preservedIds.add(uniqueId)
      errors.add("prefs $prefsName: $e")
    }
  }

  // Delete only OUR orphan master-key aliases. Never touch unrelated aliases.
  if (keyStore != null) {
    try {
      val aliases = Collections.list(keyStore.aliases())
      for (alias in aliases) {
        if (!alias.startsWith(MASTER_KEY_ALIAS_PREFIX)) continue
        val uniqueId = alias.removePrefix(MASTER_KEY_ALIAS_PREFIX)
        // The keyset may still be on disk, so its key is kept.
        if (uniqueId in preservedIds) continue
        // Errs on "true" (keeps the alias) when the prefs file cannot be read.
        val hasKeyset = try {
          context.getSharedPreferences(CRYPTO_PREFS_PREFIX + uniqueId, Context.MODE_PRIVATE)
            .contains(GENERIC_IDP_KEYSET_KEY)
        } catch (e: Exception) {
          true
        }
        // Deletes only when no keyset remains and one of these holds: force is set, the keyset was
        // removed in this run, or the key fails the round trip. A healthy alias without a keyset
        // survives unless force is set.
        if (!hasKeyset && (force || uniqueId in removedKeysets ||
            checkMasterKey(keyStore, alias) == MasterKeyHealth.BROKEN)) {
          try {
            keyStore.deleteEntry(alias)
            deletedAliases.add(alias)
          } catch (e: Exception) {
            errors.add("deleteEntry $alias: $e")
          }
        }
      }
    } catch (e: Exception) {
      errors.add("keystore aliases: $e")
    }
  }

  // Lists are returned as filled; an empty errors list means every step succeeded.
  return mapOf("removedKeysets" to removedKeysets, "deletedAliases" to deletedAliases, "errors" to errors)
}

private enum class MasterKeyHealth { OK, MISSING, BROKEN, UNKNOWN }

/**
 * Proves the Keystore master key can encrypt and decrypt a test block.
 * UNKNOWN = Keystore itself misbehaved. MISSING = no such alias.
 * BROKEN = key exists but cannot round-trip within this process.
 */
private fun checkMasterKey(keyStore: KeyStore?, alias: String): MasterKeyHealth {
  if (keyStore == null) return MasterKeyHealth.UNKNOWN
  try {
    if (!keyStore.containsAlias(alias)) return MasterKeyHealth.MISSING
  } catch (e: Exception) {
    return MasterKeyHealth.UNKNOWN
  }
  return try {
    // A present alias that yields no key is treated as unusable.
    val key = keyStore.getKey(alias, null) ?: return MasterKeyHealth.BROKEN
    val plain = ByteArray(10)
    val enc = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, key)
    }
    val encrypted = enc.doFinal(plain)
    val dec = Cipher.getInstance("AES/GCM/NoPadding").apply {
      // Decryption reuses the IV that the encrypt cipher generated, with a 128-bit tag. Any
      // mismatch or exception below yields BROKEN.
      init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, enc.iv))
    }
    if (Arrays.equals(dec.doFinal(encrypted), plain)) MasterKeyHealth.OK else MasterKeyHealth.BROKEN
  } catch (e: Exception) {
    MasterKeyHealth.BROKEN
  }
}

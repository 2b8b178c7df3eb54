// Stand-in for the Android Keystore, the device's key hardware, which Robolectric lacks: a security
// provider of KeyStore type "AndroidKeyStore" that keeps secret keys in memory, one store shared by
// every KeyStore instance as the device's is. An app installs it with Security.addProvider and puts a
// key in with setKeyEntry. Not Android's code.
package keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.cert.Certificate
import java.util.Collections
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory Android Keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi::class.java.name)
  }
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
  private companion object {
    val keys = ConcurrentHashMap<String, Key>()
  }

  override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
  override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
  override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
  override fun engineSize() = keys.size
  override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
    keys[alias] = key
  }

  override fun engineDeleteEntry(alias: String) {
    keys.remove(alias)
  }

  // Secret keys alone: no certificates, no encoded keys, nothing to store.
  override fun engineIsCertificateEntry(alias: String) = false
  override fun engineGetCertificate(alias: String) = null
  override fun engineGetCertificateChain(alias: String) = null
  override fun engineGetCertificateAlias(cert: Certificate) = null
  override fun engineGetCreationDate(alias: String) = null
  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

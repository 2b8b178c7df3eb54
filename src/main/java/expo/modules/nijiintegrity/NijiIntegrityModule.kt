/*
 * Bridges the Google Play Integrity API to JavaScript as an Expo module, and also returns the
 * device's ANDROID_ID. The standard flow needs two calls in order: prepareIntegrityTokenProvider
 * stores a token provider in a variable shared by the function closures, and
 * requestStandardIntegrityToken then reuses it. The classic flow needs no preparation and takes
 * the cloud project number on each call. Each async function settles its promise from the Play
 * task's success or failure listener.
 */
package expo.modules.nijiintegrity

import android.provider.Settings
import android.util.Base64
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NijiIntegrityModule : Module() {
  private fun getContext() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    val integrityManager = IntegrityManagerFactory.createStandard(getContext())
    // Stays null until a prepare call succeeds, and it is not cleared afterwards.
    var integrityTokenProvider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
    val classicIntegrityManager = IntegrityManagerFactory.create(getContext())
    
    Name("NijiIntegrity")

    Function("getDeviceID") {
      Settings.Secure.getString(getContext().contentResolver, Settings.Secure.ANDROID_ID)
    }

    Function("isSupported") {
      true
    }

    AsyncFunction("prepareIntegrityTokenProvider") { cloudProjectNumber: Long, promise: Promise ->
      if (integrityTokenProvider != null) {
        // An existing provider is kept as is, so only the call that created it resolves true;
        // later calls resolve false even with a different project number.
        promise.resolve(false)
        return@AsyncFunction
      }
      integrityManager.prepareIntegrityToken(
        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
          .setCloudProjectNumber(cloudProjectNumber)
          .build()
      ).addOnSuccessListener {
        integrityTokenProvider = it
        promise.resolve(true)
      }.addOnFailureListener {
        // The provider stays null on failure, so the caller can try to prepare again.
        promise.reject(CodedException("Failed to prepare integrity token: ${it.message}", it.cause))
      }
    }

    AsyncFunction("requestStandardIntegrityToken") { requestHash: String, promise: Promise ->
      if (integrityTokenProvider == null) {
        promise.reject(CodedException("Must prepare integrity token provider first"))
        return@AsyncFunction
      }
      
      integrityTokenProvider!!.request(
        StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
          .setRequestHash(requestHash)
          .build()
      ).addOnSuccessListener {
        promise.resolve(it.token())
      }.addOnFailureListener {
        promise.reject(CodedException("Failed to request standard integrity token: ${it.message}", it.cause))
      }
    }

    AsyncFunction("requestClassicIntegrityToken") { requestHash: String, cloudProjectNumber: Long, promise: Promise ->
      classicIntegrityManager.requestIntegrityToken(
        IntegrityTokenRequest.builder()
          // Re-encode the nonce as URL-safe Base64 without padding or line breaks
          .setNonce(Base64.encodeToString(Base64.decode(requestHash, Base64.DEFAULT), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
          .setCloudProjectNumber(cloudProjectNumber)
          .build()
      ).addOnSuccessListener {
        promise.resolve(it.token())
      }.addOnFailureListener {
        promise.reject(CodedException("Failed to request classic integrity token: ${it.message}", it.cause))
      }
    }
  }
}

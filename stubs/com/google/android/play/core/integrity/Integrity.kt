// Stand-in for Google Play Integrity, Google's attestation service, served only from Google's own
// repository. It attests nothing: a token carries its request's cloud project number and request hash
// or nonce. The task fails where the service refuses: a cloud project number that is not positive, a
// classic nonce shorter than 16 characters. A request is its own builder. Not Google's code.
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task

object IntegrityManagerFactory {
  fun create(context: Context) = IntegrityManager()

  fun createStandard(context: Context) = StandardIntegrityManager()
}

private fun requireProject(cloudProjectNumber: Long) =
  require(cloudProjectNumber > 0) { "cloud project number $cloudProjectNumber is not positive" }

class IntegrityManager internal constructor() {
  fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> = Task.run {
    requireProject(request.cloudProjectNumber)
    require(request.nonce.length >= 16) { "nonce is shorter than 16 characters" }
    IntegrityTokenResponse("classic:${request.cloudProjectNumber}:${request.nonce}")
  }
}

class IntegrityTokenRequest private constructor() {
  internal var nonce = ""
  internal var cloudProjectNumber = 0L
  fun setNonce(nonce: String) = apply { this.nonce = nonce }
  fun setCloudProjectNumber(cloudProjectNumber: Long) = apply { this.cloudProjectNumber = cloudProjectNumber }
  fun build() = this

  companion object {
    fun builder() = IntegrityTokenRequest()
  }
}

class IntegrityTokenResponse internal constructor(private val token: String) {
  fun token() = token
}

class StandardIntegrityManager internal constructor() {
  fun prepareIntegrityToken(request: PrepareIntegrityTokenRequest): Task<StandardIntegrityTokenProvider> = Task.run {
    requireProject(request.cloudProjectNumber)
    StandardIntegrityTokenProvider(request.cloudProjectNumber)
  }

  class StandardIntegrityTokenProvider internal constructor(private val cloudProjectNumber: Long) {
    fun request(request: StandardIntegrityTokenRequest): Task<StandardIntegrityToken> = Task.run {
      StandardIntegrityToken("standard:$cloudProjectNumber:${request.requestHash}")
    }
  }

  class StandardIntegrityToken internal constructor(private val token: String) {
    fun token() = token
  }

  class PrepareIntegrityTokenRequest private constructor() {
    internal var cloudProjectNumber = 0L
    fun setCloudProjectNumber(cloudProjectNumber: Long) = apply { this.cloudProjectNumber = cloudProjectNumber }
    fun build() = this

    companion object {
      fun builder() = PrepareIntegrityTokenRequest()
    }
  }

  class StandardIntegrityTokenRequest private constructor() {
    internal var requestHash = ""
    fun setRequestHash(requestHash: String) = apply { this.requestHash = requestHash }
    fun build() = this

    companion object {
      fun builder() = StandardIntegrityTokenRequest()
    }
  }
}

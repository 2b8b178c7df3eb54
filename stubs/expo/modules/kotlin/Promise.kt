// Stand-in for the Expo runtime (expo-modules-core): the promise that an AsyncFunction settles. Not
// Expo's code.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class Promise {
  private val outcome = CompletableFuture<Any?>()

  fun resolve(value: Any?) = outcome.complete(value)

  fun reject(exception: CodedException) = outcome.completeExceptionally(exception)

  /** Waits as JavaScript's await does: the value, or the rejection thrown. */
  fun await(): Any? = try {
    outcome.get(30, TimeUnit.SECONDS)
  } catch (e: java.util.concurrent.ExecutionException) {
    throw e.cause!!
  }
}

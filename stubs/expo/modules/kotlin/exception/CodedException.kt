// Stand-in for the Expo runtime (expo-modules-core): the error a promise is rejected with. Not Expo's
// code.
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)

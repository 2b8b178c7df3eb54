// Stand-in for the Expo runtime (expo-modules-core with React Native), which loads the modules in an
// app: the app context that the runtime hands each module. Not Expo's code.
package expo.modules.kotlin

import android.content.Context

/** Holds the app's Context and hands the modules' events on to the JavaScript side, [onEvent]. */
class AppContext(val reactContext: Context?, val onEvent: (name: String, body: Map<String, Any?>) -> Unit)

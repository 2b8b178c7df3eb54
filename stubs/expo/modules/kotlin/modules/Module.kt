// Stand-in for the Expo runtime (expo-modules-core), which loads the modules: the base class of a
// module and the definition that names its functions for JavaScript. The runtime sets appContext, then
// calls definition(). Not Expo's code.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, functions) }

class ModuleDefinitionData(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
  /** A Function's result, or an AsyncFunction's outcome (a rejection is thrown). */
  fun call(function: String, vararg args: Any?) = requireNotNull(functions[function]) { "no $name.$function" }(args.toList())
}

class ModuleDefinitionBuilder {
  internal var name = ""
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /** The events that the module sends; the stand-in hands on every event. */
  fun Events(vararg names: String) {}

  @PublishedApi
  internal fun define(function: String, types: List<KClass<*>>, body: (List<Any?>) -> Any?) {
    functions[function] = { args -> body(args.zip(types, ::fromJs)) }
  }

  @PublishedApi
  internal fun defineAsync(function: String, types: List<KClass<*>>, body: (List<Any?>, Promise) -> Unit) =
    define(function, types) { args -> Promise().also { body(args, it) }.await() }

  inline fun <R> Function(function: String, crossinline body: () -> R) = define(function, listOf()) { body() }

  inline fun <reified P0, reified P1, R> Function(function: String, crossinline body: (P0, P1) -> R) =
    define(function, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> Function(function: String, crossinline body: (P0, P1, P2) -> R) =
    define(function, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0> AsyncFunction(function: String, crossinline body: (P0, Promise) -> Unit) =
    defineAsync(function, listOf(P0::class)) { args, promise -> body(args[0] as P0, promise) }

  inline fun <reified P0, reified P1> AsyncFunction(function: String, crossinline body: (P0, P1, Promise) -> Unit) =
    defineAsync(function, listOf(P0::class, P1::class)) { args, promise -> body(args[0] as P0, args[1] as P1, promise) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(function: String, crossinline body: (P0, P1, P2, Promise) -> Unit) =
    defineAsync(function, listOf(P0::class, P1::class, P2::class)) { args, promise ->
      body(args[0] as P0, args[1] as P1, args[2] as P2, promise)
    }
}

/** JavaScript has one number type; as Expo does, it becomes the Long or Int that a function declares. */
private fun fromJs(value: Any?, type: KClass<*>): Any? = when (type) {
  Long::class -> (value as Number).toLong()
  Int::class -> (value as Number).toInt()
  else -> value
}

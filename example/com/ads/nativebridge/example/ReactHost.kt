// React Native's part on the JVM, for the example and the tests: the native maps don't load here, so
// Arguments hands out React Native's JavaOnlyMap/JavaOnlyArray; the context records every event
// and the current activity is the one given; a call finds its @ReactMethod by name, as the bridge
// does, and idles the main looper after it.
package com.ads.nativebridge.example

import android.app.Activity
import android.os.Looper
import com.ads.nativebridge.NativeBridgePackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf

/**
 * Holds a static mock of Arguments from construction until close. Mockito allows one static mock
 * of a class per thread, so each host must be closed before the next one on that thread is built.
 */
class ReactHost(activity: Activity) : AutoCloseable {
  /**
   * Holds each emit as its event name and payload, in call order. The payload is null when emit
   * got only a name.
   */
  val events = mutableListOf<Pair<String, Any?>>()

  /**
   * With CALLS_REAL_METHODS, every Arguments method other than the two stubbed ones keeps its real
   * behaviour. thenAnswer builds a new container on each call.
   */
  private val arguments =
    Mockito.mockStatic(Arguments::class.java, Mockito.withSettings().defaultAnswer(Mockito.CALLS_REAL_METHODS)).apply {
      `when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
      `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
    }

  /**
   * For any JS module interface, getJSModule returns a proxy that records calls named emit and
   * returns null for every method.
   */
  val context =
    object : BridgeReactContext(activity.application) {
      override fun hasActiveReactInstance() = true

      @Suppress("UNCHECKED_CAST")
      override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
          if (method.name == "emit") events += args[0] as String to args.getOrNull(1)
          null
        } as T
    }

  val modules: Map<String, NativeModule>

  init {
    // Resuming with the activity first makes it the context's current activity before any module
    // is created or called.
    context.onHostResume(activity)
    // Keys are each module's name, for example "TouchInjection". A later module with the same name
    // would replace an earlier one.
    modules = NativeBridgePackage().createNativeModules(context).associateBy { it.name }
  }

  /** Calls [method] of [module] with [args], and a promise, returned, when the method takes one. */
  fun call(module: String, method: String, vararg args: Any?): RecordingPromise? {
    // getValue throws for an unknown module name.
    val target = modules.getValue(module)
    // single() throws when no @ReactMethod has this name, or when more than one does.
    val reactMethod =
      target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val types = reactMethod.parameterTypes
    val promise = if (types.lastOrNull() == Promise::class.java) RecordingPromise() else null
    // Arguments are matched to parameters by position, and the promise goes last. For example,
    // loadRewardedAd given null, null is invoked with three values.
    val values = args.mapIndexed { i, arg -> convert(arg, types[i]) } + listOfNotNull(promise)
    reactMethod.invoke(target, *values.toTypedArray())
    // Runs the main-looper tasks that are due now, so work the module posted settles before call
    // returns. Delayed tasks wait for advance.
    idle()
    return promise
  }

  /** Calls a line such as `TakuAdModule init "app1" "key1" {"rewarded":"r1"}`. */
  fun callLine(line: String): RecordingPromise? {
    // Splitting into at most three parts keeps the JSON tail whole. The appended "" gives a line
    // with only module and method an empty argument string.
    val (module, method, rest) = (line.trim().split(Regex("\\s+"), 3) + "").take(3)
    val tokener = JSONTokener(rest)
    val args = mutableListOf<Any?>()
    // nextClean returns 0 at the end of input. back() un-reads the character it skipped to, so
    // nextValue reads the whole next value. For example, "app1" {"a":1} gives two arguments.
    while (tokener.nextClean() != 0.toChar()) {
      tokener.back()
      args += fromJson(tokener.nextValue())
    }
    return call(module, method, *args.toTypedArray())
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Advances the main looper's clock by [ms], running what falls due. */
  fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Releases the static mock of Arguments.
   */
  override fun close() = arguments.close()

  /**
   * Numbers from fromJson arrive as Double, so int parameters are narrowed, for example 1500.0 to
   * 1500 (toInt truncates 2.9 to 2). Other parameter types get the value unchanged.
   */
  private fun convert(value: Any?, type: Class<*>): Any? =
    when (type) {
      Int::class.javaPrimitiveType -> (value as Number).toInt()
      Double::class.javaPrimitiveType -> (value as Number).toDouble()
      Boolean::class.javaPrimitiveType -> value as Boolean
      else -> value
    }

  /**
   * Turns JSON values into React Native containers. JSON null becomes null, and every number
   * becomes a Double (3 becomes 3.0).
   */
  private fun fromJson(value: Any?): Any? =
    when (value) {
      JSONObject.NULL -> null
      is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { sequenceOf(it, fromJson(value.opt(it))) }.toList().toTypedArray())
      is JSONArray -> JavaOnlyArray.of(*(0 until value.length()).map { fromJson(value.opt(it)) }.toTypedArray())
      is Number -> value.toDouble()
      else -> value
    }
}

/** A promise that keeps what it was settled with. */
class RecordingPromise : Promise {
  /**
   * Set by any resolve or reject and never cleared; toString reads it to print "pending".
   */
  var settled = false
  var value: Any? = null
  var rejectCode: String? = null
  var rejectMessage: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  private fun rejectWith(code: String?, message: String?, throwable: Throwable?) {
    settled = true
    rejectCode = code
    // With no message given, the throwable's message is kept instead.
    rejectMessage = message ?: throwable?.message
  }

  override fun reject(code: String, message: String?) = rejectWith(code, message, null)
  override fun reject(code: String, throwable: Throwable?) = rejectWith(code, null, throwable)
  override fun reject(code: String, message: String?, throwable: Throwable?) = rejectWith(code, message, throwable)
  override fun reject(throwable: Throwable) = rejectWith(null, null, throwable)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = rejectWith(null, null, throwable)
  override fun reject(code: String, userInfo: WritableMap) = rejectWith(code, null, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = rejectWith(code, null, throwable)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = rejectWith(code, message, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    rejectWith(code, message, throwable)

  @Deprecated("Deprecated in Promise")
  override fun reject(message: String) = rejectWith(null, message, null)

  override fun toString() =
    when {
      !settled -> "pending"
      // The promise counts as rejected once either a code or a message was recorded.
      rejectCode != null || rejectMessage != null -> "rejected $rejectCode: $rejectMessage"
      else -> "resolved $value"
    }
}

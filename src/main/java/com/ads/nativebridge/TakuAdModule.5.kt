package com.ads.nativebridge

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

class TakuAdModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Tries each name in order and returns the first non-null result. A missing method, a null
   * result or a thrown exception all move on to the next name, and null means none produced a
   * value.
   */
  private fun invokeAnyNoArg(target: Any, vararg methodNames: String): Any? {
    for (methodName in methodNames) {
      try {
        val method = target.javaClass.methods.firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
          ?: continue
        method.isAccessible = true
        val value = method.invoke(target)
        if (value != null) {
          return value
        }
      } catch (_: Throwable) {
        // Ignore and continue.
      }
    }
    return null
  }

  private fun asDouble(value: Any?): Double? {
    if (value == null) {
      return null
    }
    if (value is Number) {
      return value.toDouble()
    }
    if (value is String) {
      return value.trim().toDoubleOrNull()
    }
    // Other types are parsed from their toString(), and any text that does not parse gives null.
    return value.toString().trim().toDoubleOrNull()
  }

  private fun asString(value: Any?): String? {
    // Blank or whitespace-only text is treated the same as null.
    val text = value?.toString()?.trim()
    if (text.isNullOrEmpty()) {
      return null
    }
    return text
  }

  private fun parseError(args: Array<out Any?>?): ParsedError {
    if (args.isNullOrEmpty()) {
      return ParsedError("unknown error", null)
    }

    // The first non-null argument is the error source. A Throwable yields its message, or its
    // simple class name when the message is null, and never a code.
    val errorSource = args.firstOrNull { it != null } ?: return ParsedError("unknown error", null)
    if (errorSource is Throwable) {
      return ParsedError(errorSource.message ?: errorSource.javaClass.simpleName, null)
    }

    // Code getters are tried in this order and the code may stay null. The message always ends up
    // non-null because it falls back to toString().
    val code = invokeStringNoArg(errorSource, "getCode")
      ?: invokeStringNoArg(errorSource, "getCodeId")
      ?: invokeStringNoArg(errorSource, "getErrorCode")
    val message = invokeStringNoArg(errorSource, "getFullErrorInfo")
      ?: invokeStringNoArg(errorSource, "getMessage")
      ?: errorSource.toString()

    return ParsedError(message, code)
  }

  private fun firstStringArg(args: Array<out Any?>?): String? {
    return args?.firstOrNull { it is String } as? String
  }

  private fun parseAutoCallbackError(args: Array<out Any?>?): ParsedError {
    if (args.isNullOrEmpty()) {
      return ParsedError("unknown error", null)
    }
    // Prefer non-string arguments as the error source; fall back to all arguments.
    val structuredArgs = args.filterNot { it is String }.toTypedArray()
    // With arguments like (placementId, errorObject), the String is dropped so errorObject becomes
    // the source. If every argument is a String, all of them are passed on.
    return parseError(if (structuredArgs.isNotEmpty()) structuredArgs else args)
  }

  private fun invokeStaticBooleanStringMethod(targetClass: Class<*>, methodName: String, value: String): Boolean {
    val method = targetClass.methods.firstOrNull {
      it.name == methodName &&
        it.parameterTypes.size == 1 &&
        it.parameterTypes[0] == String::class.java &&
        (it.returnType == java.lang.Boolean.TYPE || it.returnType == java.lang.Boolean::class.java)
    } ?: return false
    return try {
      method.isAccessible = true
      // A missing method gives false without logging, and a null or non-Boolean result also counts
      // as false.
      val result = method.invoke(null, value) as? Boolean ?: false
      result
    } catch (t: Throwable) {
      Log.w("TakuAdModule", "invoke ${targetClass.name}.$methodName failed", t)
      false
    }
  }

  private fun invokeStaticStringMethods(
    targetClass: Class<*>,
    methodNames: List<String>,
    first: String,
    second: String,
  ): Boolean {
    for (methodName in methodNames) {
      val candidates = targetClass.methods.filter { it.name == methodName }
      for (method in candidates) {
        try {
          val ps = method.parameterTypes
          // The return value of the invoked method is ignored. The first candidate that runs
          // without throwing ends the search with true.
          val args = when {
            ps.size >= 2 && ps[0] == String::class.java && ps[1] == String::class.java -> arrayOf<Any?>(first, second)
            ps.size == 1 && ps[0] == String::class.java -> arrayOf<Any?>(first)
            else -> continue
          }
          method.isAccessible = true
          method.invoke(null, *args)
          return true
        } catch (_: Throwable) {
          // Try next candidate/method.
        }
      }
    }
    return false
  }

  private fun createAdInstance(adClass: Class<*>, placementId: String, adType: String): Any? {
    // Constructors are tried from fewest parameters up. The first one whose arguments can be built
    // and which does not throw wins, and each failure is logged before moving on.
    val ctors = adClass.declaredConstructors
      .sortedBy { it.parameterTypes.size }
    if (ctors.isEmpty()) {
      Log.e("TakuAdModule", "[$adType] no constructor found for ${adClass.name}")
      return null
    }

    for (ctor in ctors) {
      try {
        val argsForCtor = buildCtorArgs(ctor.parameterTypes, placementId) ?: continue
        ctor.isAccessible = true
        val instance = ctor.newInstance(*argsForCtor)
        Log.i("TakuAdModule", "[$adType] constructor matched: ${constructorSignature(ctor.parameterTypes)}")
        return instance
      } catch (t: Throwable) {
        Log.e("TakuAdModule", "[$adType] constructor failed: ${constructorSignature(ctor.parameterTypes)}", t)
      }
    }

    Log.e("TakuAdModule", "[$adType] all constructors failed for ${adClass.name}")
    return null
  }

  // Only the first String parameter receives the placement id; unsupported primitives reject the constructor.
  private fun buildCtorArgs(parameterTypes: Array<Class<*>>, placementId: String): Array<Any?>? {
    // Parameter types not listed below get null.
    val out = Array<Any?>(parameterTypes.size) { null }
    var usedPlacementId = false

    for (index in parameterTypes.indices) {
      val type = parameterTypes[index]
      out[index] = when {
        Context::class.java.isAssignableFrom(type) -> reactApplicationContext
        type == String::class.java -> {
          val value = if (!usedPlacementId) placementId else ""
          usedPlacementId = true
          value
        }
        Map::class.java.isAssignableFrom(type) -> HashMap<String, Any>()
        type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java -> false
        type == java.lang.Integer.TYPE || type == java.lang.Integer::class.java -> 0
        type == java.lang.Long.TYPE || type == java.lang.Long::class.java -> 0L
        type == java.lang.Float.TYPE || type == java.lang.Float::class.java -> 0f
        type == java.lang.Double.TYPE || type == java.lang.Double::class.java -> 0.0
        type.isPrimitive -> return null
        else -> null
      }
    }

    return out
  }

  private fun constructorSignature(parameterTypes: Array<Class<*>>): String {
    if (parameterTypes.isEmpty()) {
      return "()"
    }
    return parameterTypes.joinToString(prefix = "(", postfix = ")") { it.name }
  }

  /**
   * Overloaded methods collapse into one name in the set, so these flags only show that some
   * public method with that name exists, inherited ones included.
   */
  private fun buildClassDiagnosticMap(classNames: Array<String>): WritableMap {
    val out = Arguments.createMap()
    out.putString("requestedClassNames", classNames.joinToString(","))

    val clazz = findClass(*classNames)
    out.putBoolean("classFound", clazz != null)
    if (clazz == null) {
      return out
    }

    out.putString("resolvedClassName", clazz.name)
    val constructors = Arguments.createArray()
    for (ctor in clazz.declaredConstructors) {
      constructors.pushString(constructorSignature(ctor.parameterTypes))
    }
    out.putArray("constructors", constructors)

    val methodNames = clazz.methods.map { it.name }.toSet()
    out.putBoolean("hasLoad", methodNames.contains("load"))
    out.putBoolean("hasLoadAd", methodNames.contains("loadAd"))
    out.putBoolean("hasShow", methodNames.contains("show"))
    out.putBoolean("hasIsAdReady", methodNames.contains("isAdReady"))
    out.putBoolean("hasSetAdListener", methodNames.contains("setAdListener"))
    return out
  }

  private fun logAdClassProbe(adType: String, vararg classNames: String) {
    val clazz = findClass(*classNames)
    if (clazz == null) {
      Log.w("TakuAdModule", "[$adType] class not found in candidates: ${classNames.joinToString(",")}")
      return
    }

    val ctorSummary = clazz.declaredConstructors.joinToString(separator = " | ") { ctor ->
      constructorSignature(ctor.parameterTypes)
    }
    val methods = clazz.methods.map { it.name }.toSet()

    Log.i("TakuAdModule", "[$adType] class resolved: ${clazz.name}")
    Log.i("TakuAdModule", "[$adType] constructors: $ctorSummary")
    Log.i(
      "TakuAdModule",
      "[$adType] methods probe: load=${methods.contains("load")}, loadAd=${methods.contains("loadAd")}, " +
        "show=${methods.contains("show")}, isAdReady=${methods.contains("isAdReady")}, " +
        "setAdListener=${methods.contains("setAdListener")}",
    )
  }

  private fun setListener(target: Any, methodName: String, listener: Any?) {
    if (listener == null) {
      return
    }
    // Only the name and parameter count are matched, not the parameter type. Unlike the other
    // helpers, exceptions from invoke reach the caller.
    val method = target.javaClass.methods.firstOrNull {
      it.name == methodName && it.parameterTypes.size == 1
    } ?: return

    method.isAccessible = true
    method.invoke(target, listener)
  }

  private fun applyLocalExtra(target: Any, localExtra: ReadableMap?) {
    val map = readableMapToHashMap(localExtra)
    // A null or empty map returns here before the method lookup, so no warning is logged.
    if (map.isEmpty()) {
      return
    }

    val method = target.javaClass.methods.firstOrNull {
      it.name == "setLocalExtra" &&
        it.parameterTypes.size == 1 &&
        Map::class.java.isAssignableFrom(it.parameterTypes[0])
    }
    if (method == null) {
      Log.w("TakuAdModule", "setLocalExtra(Map) not found on ${target.javaClass.name}")
      return
    }

    try {
      method.isAccessible = true
      method.invoke(target, map)
    } catch (t: Throwable) {
      Log.w("TakuAdModule", "setLocalExtra failed", t)
    }
  }

  private fun readableMapToHashMap(map: ReadableMap?): HashMap<String, Any> {
    val out = HashMap<String, Any>()
    if (map == null) {
      return out
    }

    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val keyRaw = iterator.nextKey()
      // Values are read under the raw key but stored under the normalized key.
      val key = normalizeLocalExtraKey(keyRaw)
      when (map.getType(keyRaw)) {
        // Null values are left out of the map entirely.
        ReadableType.Null -> Unit
        ReadableType.Boolean -> out[key] = map.getBoolean(keyRaw)
        ReadableType.Number -> {
          val number = map.getDouble(keyRaw)
          // Whole numbers become Long, so 3.0 is stored as 3L, while 2.5 stays a Double.
          out[key] = if (number % 1.0 == 0.0) number.toLong() else number
        }
        ReadableType.String -> map.getString(keyRaw)?.let { out[key] = it }
        else -> out[key] = map.toString()
      }
    }
    return out
  }

  /**
   * Only these two keys are remapped, and every other key passes through unchanged.
   */
  private fun normalizeLocalExtraKey(key: String): String {
    return when (key) {
      "USER_ID" -> resolveAtAdConstKey("USER_ID", "user_id")
      "USER_CUSTOM_DATA" -> resolveAtAdConstKey("USER_CUSTOM_DATA", "user_custom_data")
      else -> key
    }
  }

  private fun resolveAtAdConstKey(fieldName: String, fallback: String): String {
    return try {
      // Each failure here, including a missing class, a missing field or a non-String value, falls
      // back to the lowercase name.
      val clazz = findClass("com.anythink.core.api.ATAdConst\$KEY") ?: return fallback
      val field = clazz.fields.firstOrNull { it.name == fieldName } ?: return fallback
      val value = field.get(null) as? String
      value ?: fallback
    } catch (_: Throwable) {
      fallback
    }
  }

  private fun buildShowConfig(options: ReadableMap?): Any? {
    if (options == null) return null

    val scenarioId: String? =
      if (options.hasKey("scenarioId") && !options.isNull("scenarioId")) options.getString("scenarioId") else null
    val showCustomExt: String? =
      if (options.hasKey("showCustomExt") && !options.isNull("showCustomExt")) options.getString("showCustomExt") else null
    // No builder is created unless at least one option is non-blank.
    if (scenarioId.isNullOrBlank() && showCustomExt.isNullOrBlank()) {
      return null
    }

    return try {
      val builderClass = findClass("com.anythink.core.api.ATShowConfig\$Builder") ?: return null
      // This needs a no-arg constructor. Any reflection failure in this block is logged and
      // returns null.
      val builder = builderClass.getDeclaredConstructor().newInstance()

      if (!scenarioId.isNullOrBlank()) {
        invokeBuilderString(builder, "scenarioId", scenarioId)
      }
      if (!showCustomExt.isNullOrBlank()) {
        invokeBuilderString(builder, "showCustomExt", showCustomExt)
      }

      val buildMethod = builderClass.methods.firstOrNull { it.name == "build" && it.parameterTypes.isEmpty() }
        ?: return null
      buildMethod.isAccessible = true
      buildMethod.invoke(builder)
    } catch (t: Throwable) {
      Log.w("TakuAdModule", "build ATShowConfig failed", t)
      null
    }
  }
}

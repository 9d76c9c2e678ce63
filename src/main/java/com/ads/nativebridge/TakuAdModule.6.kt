package com.ads.nativebridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.util.Locale

class TakuAdModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Ad objects are held as Any because every SDK call on them goes through reflection.
   */
  private var bannerBottomAd: Any? = null
  private var bannerBottomContainer: FrameLayout? = null
  private var bannerBottomPlacementId: String? = null
  private var bannerBottomReady: Boolean = false
  private var bannerTopAd: Any? = null
  private var bannerTopContainer: FrameLayout? = null
  private var bannerTopPlacementId: String? = null
  private var bannerTopReady: Boolean = false
  /**
   * Banner views are only touched on the main thread; delayed height checks are posted through
   * this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // Calls a single-String-argument builder method, looked up by name through reflection.
  private fun invokeBuilderString(builder: Any, methodName: String, value: String): Boolean {
    // Returns false only when no such method exists. Exceptions thrown by the call itself
    // propagate to the caller.
    val method =
      builder.javaClass.methods.firstOrNull { m ->
        m.name == methodName &&
          m.parameterTypes.size == 1 &&
          m.parameterTypes[0] == String::class.java
      } ?: return false
    // getMethods returns only public methods, but a public method declared on a non-public class
    // still needs this before it can be invoked.
    method.isAccessible = true
    method.invoke(builder, value)
    return true
  }

  private fun applyShowConfig(target: Any, showConfig: Any?) {
    // A missing config, a missing setter and a failing setter are all no-ops here; failures are
    // only logged.
    if (showConfig == null) return
    val m =
      target.javaClass.methods.firstOrNull { method ->
        method.name == "setShowConfig" &&
          method.parameterTypes.size == 1 &&
          method.parameterTypes[0].isAssignableFrom(showConfig::class.java)
      }
    if (m == null) {
      Log.w("TakuAdModule", "setShowConfig(ATShowConfig) not found on ${target.javaClass.name}")
      return
    }
    try {
      m.isAccessible = true
      m.invoke(target, showConfig)
    } catch (throwable: Throwable) {
      Log.w("TakuAdModule", "setShowConfig failed", throwable)
    }
  }

  private fun invokeNoArg(target: Any, methodName: String): Boolean {
    val method =
      target.javaClass.methods.firstOrNull { m ->
        m.name == methodName && m.parameterTypes.isEmpty()
      } ?: return false
    method.isAccessible = true
    method.invoke(target)
    return true
  }

  // Tries the splash show(...) overloads, preferring one that takes the show config.
  private fun invokeSplashShow(
    target: Any,
    activity: Activity,
    container: FrameLayout?,
    showConfig: Any? = null
  ): Boolean {
    // Each pass tries every public show overload in reflection order, which Java leaves
    // unspecified. A throwing overload is skipped and the next one is tried.
    val methods = target.javaClass.methods.filter { it.name == "show" }

    methods.forEach { method ->
      try {
        val parameterTypes = method.parameterTypes
        val acceptsShowConfig =
          showConfig != null && parameterTypes.any { it.isAssignableFrom(showConfig::class.java) }
        val firstArgLooksLikeContext = parameterTypes.isNotEmpty() && Activity::class.java.isAssignableFrom(parameterTypes[0])
        // First pass only takes overloads that accept the show config and start with an Activity,
        // so the config is not dropped when such an overload exists.
        if (showConfig != null && acceptsShowConfig && firstArgLooksLikeContext) {
          val args = buildSplashShowArgs(parameterTypes, activity, container, showConfig) ?: return@forEach
          method.isAccessible = true
          method.invoke(target, *args)
          return true
        }
      } catch (_: Throwable) {}
    }

    // Fallback pass: show(Activity, ViewGroup, ...) is preferred, then any Activity-first
    // overload, then show() with no arguments.
    methods.forEach { method ->
      try {
        val parameterTypes = method.parameterTypes
        val firstArgIsActivity = parameterTypes.size >= 2 &&
          Activity::class.java.isAssignableFrom(parameterTypes[0]) &&
          ViewGroup::class.java.isAssignableFrom(parameterTypes[1])
        if (firstArgIsActivity) {
          val args = buildSplashShowArgs(parameterTypes, activity, container, showConfig) ?: return@forEach
          method.isAccessible = true
          method.invoke(target, *args)
          return true
        }
        val firstArgLooksLikeActivity = parameterTypes.size >= 1 && Activity::class.java.isAssignableFrom(parameterTypes[0])
        if (firstArgLooksLikeActivity) {
          val args = buildSplashShowArgs(parameterTypes, activity, container, showConfig) ?: return@forEach
          method.isAccessible = true
          method.invoke(target, *args)
          return true
        }
        if (parameterTypes.isEmpty()) {
          method.isAccessible = true
          method.invoke(target)
          return true
        }
      } catch (_: Throwable) {}
    }

    return false
  }

  private fun buildSplashShowArgs(
    parameterTypes: Array<Class<*>>,
    activity: Activity,
    container: FrameLayout?,
    showConfig: Any?
  ): Array<Any?>? {
    // Returns null to reject an overload rather than call it with unusable arguments. That happens
    // when a view is required but the container is null, or a primitive type has no default below
    // (char, byte, short).
    val args = arrayOfNulls<Any?>(parameterTypes.size)
    for (index in parameterTypes.indices) {
      val parameterType = parameterTypes[index]
      when {
        // Order matters. Activity and view types are matched before the show config, so a broadly
        // typed parameter such as Object receives the config only when it is not a view.
        Activity::class.java.isAssignableFrom(parameterType) -> args[index] = activity
        ViewGroup::class.java.isAssignableFrom(parameterType) -> args[index] = container ?: return null
        View::class.java.isAssignableFrom(parameterType) -> args[index] = container ?: return null
        showConfig != null && parameterType.isAssignableFrom(showConfig::class.java) -> args[index] = showConfig
        parameterType == String::class.java -> args[index] = ""
        Map::class.java.isAssignableFrom(parameterType) -> args[index] = hashMapOf<String, Any?>()
        parameterType == java.lang.Boolean.TYPE || parameterType == java.lang.Boolean::class.java -> args[index] = false
        parameterType == java.lang.Integer.TYPE || parameterType == java.lang.Integer::class.java -> args[index] = 0
        parameterType == java.lang.Long.TYPE || parameterType == java.lang.Long::class.java -> args[index] = 0L
        parameterType == java.lang.Float.TYPE || parameterType == java.lang.Float::class.java -> args[index] = 0f
        parameterType == java.lang.Double.TYPE || parameterType == java.lang.Double::class.java -> args[index] = 0.0
        parameterType.isPrimitive -> return null
        else -> args[index] = null
      }
    }
    return args
  }

  // Calls show(activity, showConfig), show(activity) or show(), whichever the target has.
  private fun invokeShow(target: Any, activity: Activity, showConfig: Any? = null): Boolean {
    val methods = target.javaClass.methods.filter { it.name == "show" }

    methods.forEach { method ->
      try {
        val parameterTypes = method.parameterTypes
        if (showConfig != null &&
          parameterTypes.size == 2 &&
          Activity::class.java.isAssignableFrom(parameterTypes[0]) &&
          parameterTypes[1].isAssignableFrom(showConfig::class.java)
        ) {
          method.isAccessible = true
          method.invoke(target, activity, showConfig)
          return true
        }
      } catch (_: Throwable) {}
    }

    methods.forEach { method ->
      try {
        val parameterTypes = method.parameterTypes
        if (parameterTypes.size == 1 && Activity::class.java.isAssignableFrom(parameterTypes[0])) {
          method.isAccessible = true
          method.invoke(target, activity)
          return true
        }
        if (parameterTypes.isEmpty()) {
          method.isAccessible = true
          method.invoke(target)
          return true
        }
      } catch (_: Throwable) {}
    }
    return false
  }

  private fun invokeNativeShow(target: Any, activity: Activity): Boolean {
    // Candidates are tried in reflection order, not in the order of this list.
    val methodNames = listOf("show", "showAd", "render")
    val methods = target.javaClass.methods.filter { method -> methodNames.contains(method.name) }
    methods.forEach { method ->
      try {
        val parameterTypes = method.parameterTypes
        if (parameterTypes.size == 1 && Activity::class.java.isAssignableFrom(parameterTypes[0])) {
          method.isAccessible = true
          method.invoke(target, activity)
          return true
        }
        if (parameterTypes.isEmpty()) {
          method.isAccessible = true
          method.invoke(target)
          return true
        }
      } catch (_: Throwable) {}
    }
    return false
  }

  // Fetches the prepared native ad through getNativeAd(showConfig).
  private fun invokeNativeGetAd(target: Any, showConfig: Any?): Any? {
    // A null config never calls the SDK. An overload that returns null lets the next overload be
    // tried.
    if (showConfig == null) return null
    val methods = target.javaClass.methods.filter { it.name == "getNativeAd" }
    methods.forEach { method ->
      try {
        val parameterTypes = method.parameterTypes
        if (parameterTypes.size != 1) return@forEach
        if (!parameterTypes[0].isAssignableFrom(showConfig::class.java)) return@forEach
        method.isAccessible = true
        val result = method.invoke(target, showConfig)
        if (result != null) return result
      } catch (throwable: Throwable) {
        Log.w("TakuAdModule", "getNativeAd(ATShowConfig) failed", throwable)
      }
    }
    return null
  }

  /**
   * False covers both a missing method and a false or null result; callers cannot tell these
   * apart.
   */
  private fun invokeBooleanNoArg(target: Any, methodName: String): Boolean {
    val method =
      target.javaClass.methods.firstOrNull { m ->
        m.name == methodName &&
          m.parameterTypes.isEmpty() &&
          (m.returnType == java.lang.Boolean.TYPE || m.returnType == java.lang.Boolean::class.java)
      } ?: return false
    method.isAccessible = true
    return method.invoke(target) == true
  }

  private fun invokeStringNoArg(target: Any, methodName: String): String? {
    // Never throws: lookup and call failures both yield null.
    return try {
      val method =
        target.javaClass.methods.firstOrNull { m ->
          m.name == methodName && m.parameterTypes.isEmpty() && m.returnType == String::class.java
        } ?: return null
      method.isAccessible = true
      method.invoke(target) as? String
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Only the exact strings "top" and "bottom" come out. Every banner helper below compares against
   * them and treats anything else as no slot.
   */
  private fun normalizeBannerPosition(position: String?): String? {
    val n = position?.lowercase(Locale.getDefault())
    if (n == "top") return "top"
    if (n == "bottom") return "bottom"
    return null
  }

  private fun getBannerPlacementId(position: String): String? =
    if (position == "top") bannerTopPlacementId else if (position == "bottom") bannerBottomPlacementId else null

  private fun getBannerAd(position: String): Any? =
    if (position == "top") bannerTopAd else if (position == "bottom") bannerBottomAd else null

  private fun setBannerReady(position: String, ready: Boolean) {
    if (position == "top") {
      bannerTopReady = ready
    } else if (position == "bottom") {
      bannerBottomReady = ready
    }
  }

  private fun getBannerContainer(position: String): FrameLayout? =
    if (position == "top") bannerTopContainer else if (position == "bottom") bannerBottomContainer else null

  private fun ensureBannerContainer(activity: Activity, position: String): FrameLayout? {
    // A reused container still gets its insets reapplied, because system bars may have changed
    // since it was created.
    getBannerContainer(position)?.let { existing ->
      applyBannerContainerSystemInsets(activity, position, existing)
      return existing
    }

    // The container sits on the window decor view, above the app's content. It cannot be created
    // before the activity has a window.
    val root = activity.window?.decorView as? ViewGroup ?: return null
    val container =
      FrameLayout(activity).apply {
        layoutParams =
          FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
          ).apply {
            gravity = if (position == "top") Gravity.TOP else Gravity.BOTTOM
          }
        // The container itself does not take clicks or focus. Only the banner view inside it can
        // receive them.
        isClickable = false
        isFocusable = false
        clipChildren = false
        clipToPadding = false
      }
    root.addView(container)
    applyBannerContainerSystemInsets(activity, position, container)
    if (position == "top") {
      bannerTopContainer = container
    } else if (position == "bottom") {
      bannerBottomContainer = container
    }
    return container
  }

  private fun attachBannerToContainer(container: FrameLayout, bannerView: View) {
    val existingParent = bannerView.parent as? ViewGroup
    // Android throws if addView gets a child that still has a parent, so the banner is detached
    // from any other parent first.
    if (existingParent != null && existingParent != container) {
      existingParent.removeView(bannerView)
    }
    if (bannerView.parent != container) {
      // The container holds at most one banner. resolveBannerHeightPx relies on this by reading
      // only child 0.
      container.removeAllViews()
      val params =
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
          gravity = Gravity.CENTER_HORIZONTAL
        }
      container.addView(bannerView, params)
    }
    // Keeps the banner above views added to the decor view after it.
    container.bringToFront()
  }

  private fun setBannerContainerVisible(position: String, visible: Boolean) {
    val container = getBannerContainer(position) ?: return
    // GONE rather than INVISIBLE, so a hidden banner takes no layout space.
    container.visibility = if (visible) View.VISIBLE else View.GONE
    if (visible) {
      reactApplicationContext.currentActivity?.let { activity ->
        applyBannerContainerSystemInsets(activity, position, container)
      }
      container.bringToFront()
    }
  }

  private fun applyBannerContainerSystemInsets(
    activity: Activity,
    position: String,
    container: FrameLayout
  ) {
    val params =
      (container.layoutParams as? FrameLayout.LayoutParams)
        ?: FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        )
    params.width = FrameLayout.LayoutParams.MATCH_PARENT
    params.height = FrameLayout.LayoutParams.WRAP_CONTENT
    params.gravity = if (position == "top") Gravity.TOP else Gravity.BOTTOM
    val topInset = resolveTopSystemInset(activity)
    val bottomInset = resolveBottomSystemInset(activity)
    // The margin is applied only on the anchored side, pushing the banner clear of the status bar
    // (top) or navigation bar (bottom).
    params.topMargin = if (position == "top") topInset else 0
    params.bottomMargin = if (position == "bottom") bottomInset else 0
    params.leftMargin = 0
    params.rightMargin = 0
    container.layoutParams = params
    container.requestLayout()
  }

  private fun emitBannerShownWithMeasuredHeight(
    position: String,
    attempt: Int = 0,
    revenueMeta: RevenueMeta? = null
  ) {
    // The first check runs on the next main-loop pass. Up to 8 retries follow, 80 ms apart, so
    // about 640 ms after the first check the event is sent with height 0.0 anyway. onAdShown is
    // therefore sent exactly once per call.
    val delayMs = if (attempt == 0) 0L else 80L
    mainHandler.postDelayed(
      {
        val measuredPx = resolveBannerHeightPx(position)
        if (measuredPx > 0) {
          // The height is reported to JS in dp, not px.
          emitAdSimpleEvent("onAdShown", "banner", position, pxToDp(measuredPx), revenueMeta)
          return@postDelayed
        }

        if (attempt < 8) {
          emitBannerShownWithMeasuredHeight(position, attempt + 1, revenueMeta)
        } else {
          Log.w(
            "TakuAdModule",
            "[banner/$position] banner shown but measured height is still 0 after retries"
          )
          emitAdSimpleEvent("onAdShown", "banner", position, 0.0, revenueMeta)
        }
      },
      delayMs
    )
  }

  private fun resolveBannerHeightPx(position: String): Int {
    val container = getBannerContainer(position) ?: return 0
    val child = container.getChildAt(0)
    // height stays 0 until a layout pass, while measuredHeight may already be set. Taking the max
    // of both, for the child and the container, gives the earliest nonzero value. With no
    // container or no child the result is 0, which triggers a retry.
    val childHeight = maxOf(child?.height ?: 0, child?.measuredHeight ?: 0)
    val containerHeight = maxOf(container.height, container.measuredHeight)
    return maxOf(childHeight, containerHeight)
  }
}

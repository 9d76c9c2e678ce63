package com.ads.nativebridge

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap

// Banner and splash container handling, display inset lookups, reflection helpers,
// result map builders and the small value types used by the module. Members declared
// elsewhere in the class and used here:
//   private fun invokeNoArg(target: Any, methodName: String): Boolean
//   private fun getBannerAd(position: String): Any?
//   private fun getBannerContainer(position: String): FrameLayout?
class TakuAdModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  private val mainHandler = Handler(Looper.getMainLooper())

  private var bannerTopAd: Any? = null
  private var bannerBottomAd: Any? = null
  private var bannerTopReady: Boolean = false
  private var bannerBottomReady: Boolean = false

  private var splashContainer: FrameLayout? = null
  private var bannerTopContainer: FrameLayout? = null
  private var bannerBottomContainer: FrameLayout? = null

  private var splashTimeoutMs: Long = 3000L
  /**
   * removeCallbacks matches by instance, so this one Runnable is reused for every post and cancel.
   */
  private val splashTimeoutRunnable: Runnable = Runnable { }

  /* ---------------------------------------------------------------------- */
  /* UNITS / SYSTEM INSETS                                                   */
  /* ---------------------------------------------------------------------- */

  private fun pxToDp(px: Int): Double {
    // Zero or negative pixels give 0.0. For example, 126 px at density 3.0 gives 42.0 dp.
    if (px <= 0) return 0.0
    val density = reactApplicationContext.resources.displayMetrics.density
    return px.toDouble() / density
  }

  @Suppress("DEPRECATION")
  private fun resolveTopSystemInset(activity: Activity): Int {
    val window = activity.window ?: return 0
    val decorView = window.decorView ?: return 0
    val windowInsets = decorView.rootWindowInsets

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val topFromType =
          windowInsets
              ?.getInsets(android.view.WindowInsets.Type.statusBars())
              ?.top
              ?: 0
      val topFromCutout = windowInsets?.displayCutout?.safeInsetTop ?: 0
      // The larger of status bar and cutout wins, so a notch taller than the status bar still
      // pushes content below it.
      return maxOf(topFromType, topFromCutout)
    }

    // Below R the stable inset still counts bars that are hidden, so content does not jump when
    // they reappear.
    val top =
        maxOf(
            windowInsets?.systemWindowInsetTop ?: 0,
            windowInsets?.stableInsetTop ?: 0
        )
    return top
  }

  @Suppress("DEPRECATION")
  private fun resolveBottomSystemInset(activity: Activity): Int {
    val window = activity.window ?: return 0
    val decorView = window.decorView ?: return 0
    val windowInsets = decorView.rootWindowInsets

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val bottomFromType =
          windowInsets
              ?.getInsets(android.view.WindowInsets.Type.navigationBars())
              ?.bottom
              ?: 0
      val bottomFromCutout = windowInsets?.displayCutout?.safeInsetBottom ?: 0
      return maxOf(bottomFromType, bottomFromCutout)
    }

    val bottom =
        maxOf(
            windowInsets?.systemWindowInsetBottom ?: 0,
            windowInsets?.stableInsetBottom ?: 0
        )
    return bottom
  }

  /* ---------------------------------------------------------------------- */
  /* BANNER CONTAINERS */
  /* ---------------------------------------------------------------------- */

  private fun destroyBanner(position: String) {
    val ad = getBannerAd(position)

    if (ad != null) {
      try {
        invokeNoArg(ad, "destroy")
      } catch (_: Throwable) {
      }
    }

    // The ad view is detached even when destroy threw. An ad that is not a View is skipped.
    try {
      val view = ad as? View
      (view?.parent as? ViewGroup)?.removeView(view)
    } catch (_: Throwable) {
    }

    val container = getBannerContainer(position)

    try {
      container?.removeAllViews()
      (container?.parent as? ViewGroup)?.removeView(container)
    } catch (_: Throwable) {
    }

    // An unrecognised position leaves every field as it was, even though its views may have been
    // removed above.
    when (position) {
      "top" -> {
        bannerTopAd = null
        bannerTopContainer = null
        bannerTopReady = false
      }
      "bottom" -> {
        bannerBottomAd = null
        bannerBottomContainer = null
        bannerBottomReady = false
      }
    }
  }

  /* ---------------------------------------------------------------------- */
  /* SPLASH CONTAINER */
  /* ---------------------------------------------------------------------- */

  private fun ensureSplashContainerNow(activity: Activity): FrameLayout? {
    val existing = splashContainer
    // An existing container is returned without checking that it is still attached.
    if (existing != null) return existing

    // With no decor view nothing is stored, so a later call tries again.
    val root = activity.window?.decorView as? ViewGroup ?: return null

    val container = FrameLayout(activity)
    container.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    // Clickable and focusable so touches and key focus stop here instead of reaching the views
    // beneath.
    container.isClickable = true
    container.isFocusable = true

    root.addView(container)
    splashContainer = container
    return container
  }

  private fun removeSplashContainerSafe() {
    // Posted to the main looper because views may only be detached there. The field is cleared
    // whether or not removal throws.
    mainHandler.post {
      try {
        (splashContainer?.parent as? ViewGroup)?.removeView(splashContainer)
      } catch (_: Throwable) {
        splashContainer = null
        return@post
      }
      splashContainer = null
    }
  }

  private fun removeBannerContainersSafe() {
    // Posted so banner views are torn down on the main thread whichever thread calls this.
    mainHandler.post {
      destroyBanner("top")
      destroyBanner("bottom")
    }
  }

  /* ---------------------------------------------------------------------- */
  /* SPLASH TIMEOUT */
  /* ---------------------------------------------------------------------- */

  private fun scheduleSplashTimeout() {
    // Cancelling first keeps at most one timeout pending, and each new call restarts the full
    // delay.
    cancelSplashTimeout()
    mainHandler.postDelayed(splashTimeoutRunnable, splashTimeoutMs)
  }

  private fun cancelSplashTimeout() {
    mainHandler.removeCallbacks(splashTimeoutRunnable)
  }

  /* ---------------------------------------------------------------------- */
  /* REFLECTION HELPERS */
  /* ---------------------------------------------------------------------- */

  private fun findMethodByNameAndParamCount(
    clazz: Class<*>,
    name: String,
    paramCount: Int
  ): java.lang.reflect.Method? {
    // The first public method, inherited ones included, with this name and parameter count wins.
    // Overloads of equal arity are not told apart, and their order in the array is not fixed.
    for (m in clazz.methods) {
      if (m.name == name && m.parameterTypes.size == paramCount) return m
    }
    return null
  }

  private fun findClass(vararg names: String): Class<*>? {
    for (name in names) {
      try {
        // Names are tried in the order given, and the first class that loads is returned. Later
        // names are tried only after earlier ones fail.
        return Class.forName(name)
      } catch (_: Throwable) {
        // try next
      }
    }
    return null
  }

  /* ---------------------------------------------------------------------- */
  /* RESULT HELPERS */
  /* ---------------------------------------------------------------------- */

  private fun result(
    success: Boolean,
    message: String?,
    code: String?,
    stage: String,
  ): WritableMap {
    return Arguments.createMap().apply {
      putBoolean("success", success)
      putString("stage", stage)
      // Blank message or code is left out of the map rather than sent as an empty string.
      if (!message.isNullOrBlank()) putString("message", message)
      if (!code.isNullOrBlank()) putString("code", code)
    }
  }

  private fun showResult(
    success: Boolean,
    rewarded: Boolean,
    message: String?,
    code: String?,
    stage: String,
  ): WritableMap {
    return Arguments.createMap().apply {
      putBoolean("success", success)
      putBoolean("rewarded", rewarded)
      putString("stage", stage)
      if (!message.isNullOrBlank()) putString("message", message)
      if (!code.isNullOrBlank()) putString("code", code)
    }
  }

  private data class ParsedError(
    val message: String,
    val code: String?,
  )

  private data class RevenueMeta(
    val ecpm: Double? = null,
    val publisherRevenue: Double? = null,
    val currency: String? = null,
    val ecpmPrecision: String? = null,
    val networkFirmId: String? = null,
    val networkName: String? = null,
    val adSourceId: String? = null,
    val placementId: String? = null,
    val networkPlacementId: String? = null,
    val adUnitId: String? = null,
    val adUnitFormat: String? = null,
    val adSourceIndex: String? = null,
    val showId: String? = null,
  ) {
    /**
     * Blank strings count as absent, while a numeric 0.0 counts as a value.
     */
    fun hasAnyValue(): Boolean {
      return ecpm != null ||
        publisherRevenue != null ||
        !currency.isNullOrBlank() ||
        !ecpmPrecision.isNullOrBlank() ||
        !networkFirmId.isNullOrBlank() ||
        !networkName.isNullOrBlank() ||
        !adSourceId.isNullOrBlank() ||
        !placementId.isNullOrBlank() ||
        !networkPlacementId.isNullOrBlank() ||
        !adUnitId.isNullOrBlank() ||
        !adUnitFormat.isNullOrBlank() ||
        !adSourceIndex.isNullOrBlank() ||
        !showId.isNullOrBlank()
    }
  }

  companion object
}

package com.ads.nativebridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * All SDK objects are reached through reflection and held as Any, so a missing SDK class shows up
 * as a failed result rather than a link error.
 */
class TakuAdModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "TakuAdModule"
    private const val DEFAULT_SPLASH_TIMEOUT_MS = 5000L

    private const val AD_REWARDED = "rewarded"
    private const val AD_INTERSTITIAL = "interstitial"
    private const val AD_SPLASH = "splash"
    private const val AD_BANNER = "banner"
    private const val AD_NATIVE = "native"

    private const val BANNER_HEIGHT_MEASURE_MAX_ATTEMPTS = 8
    private const val BANNER_HEIGHT_MEASURE_RETRY_DELAY_MS = 80L
    private const val BANNER_POSITION_BOTTOM = "bottom"
    private const val BANNER_POSITION_TOP = "top"

    private const val STAGE_LOAD = "load"
    private const val STAGE_SHOW = "show"

    private const val EVENT_ON_AD_CLICKED = "onAdClicked"
    private const val EVENT_ON_AD_CLOSED = "onAdClosed"
    private const val EVENT_ON_AD_FAILED_TO_LOAD = "onAdFailedToLoad"
    private const val EVENT_ON_AD_FAILED_TO_SHOW = "onAdFailedToShow"
    private const val EVENT_ON_AD_LOADED = "onAdLoaded"
    private const val EVENT_ON_AD_REWARDED = "onAdRewarded"
    private const val EVENT_ON_AD_SHOWN = "onAdShown"
  }

  /**
   * Top and bottom banners keep separate ad, container, placement and ready state, so both slots
   * can be filled at once.
   */
  private var bannerBottomAd: Any? = null
  private var bannerBottomContainer: FrameLayout? = null
  private var bannerBottomPlacementId: String? = null
  private var bannerBottomReady = false
  private var bannerTopAd: Any? = null
  private var bannerTopContainer: FrameLayout? = null
  private var bannerTopPlacementId: String? = null
  private var bannerTopReady = false
  private var interstitialAd: Any? = null
  private var interstitialAutoAdSupported: Boolean? = null
  private var interstitialFullPlacementId: String? = null
  private var interstitialHalfPlacementId: String? = null
  private var interstitialPlacementId: String? = null
  private var interstitialReady = false
  private var lastRewardedRevenueMeta: RevenueMeta? = null
  private var nativeAd: Any? = null
  private var nativePlacementId: String? = null
  private var nativeReady = false
  private var rewardedAd: Any? = null
  private var rewardedGrantedInCurrentShow = false
  private var rewardedPlacementId: String? = null
  private var rewardedReady = false
  private var splashAd: Any? = null
  private var splashContainer: FrameLayout? = null
  private var splashPlacementId: String? = null
  private var splashReady = false
  private var splashShowing = false

  /**
   * Handler on the main looper so UI work and the splash timeout run on the UI thread, whatever
   * thread the bridge call arrived on.
   */
  private val mainHandler: Handler = Handler(Looper.getMainLooper())
  private val interstitialAds: MutableMap<String, Any> = mutableMapOf()
  private val interstitialReadyByPlacement: MutableMap<String, Boolean> = mutableMapOf()
  private val interstitialAutoPlacements: MutableSet<String> = mutableSetOf()

  private var splashTimeoutMs: Long = DEFAULT_SPLASH_TIMEOUT_MS

  // Forces the splash to close if the SDK never reports it closed in time
  private val splashTimeoutRunnable = Runnable {
    // The splashShowing check makes a timeout that fires after a normal close do nothing, so
    // onAdClosed is not emitted twice.
    if (splashShowing) {
      Log.w(TAG, "Splash timeout reached, force close callback")
      splashShowing = false
      splashReady = false
      removeSplashContainerSafe()
      emitAdSimpleEvent(EVENT_ON_AD_CLOSED, AD_SPLASH)
    }
  }

  override fun getName(): String = TAG

  /**
   * The JS event emitter calls addListener and removeListeners; events are sent whether or not any
   * listener is registered, so these only log.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    Log.d(TAG, "addListener: $eventName")
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    Log.d(TAG, "removeListeners: $count")
  }

  @ReactMethod
  fun init(appId: String, appKey: String, placementIds: ReadableMap?, promise: Promise) {
    try {
      Log.d(TAG, "========== Taku SDK \u521d\u59cb\u5316\u5f00\u59cb ==========")
      Log.d(TAG, "appId: $appId")
      // The app key is masked so it never appears in logcat.
      Log.d(TAG, "appKey: ***")
      Log.d(TAG, "packageName: ${reactApplicationContext.packageName}")
      Log.d(TAG, "placementIds: $placementIds")
      if (placementIds != null) {
        if (placementIds.hasKey("rewarded") && !placementIds.isNull("rewarded")) {
          rewardedPlacementId = placementIds.getString("rewarded")
          Log.d(TAG, "rewardedPlacementId: $rewardedPlacementId")
        }
        if (placementIds.hasKey("interstitial") && !placementIds.isNull("interstitial")) {
          interstitialPlacementId = placementIds.getString("interstitial")
          Log.d(TAG, "interstitialPlacementId: $interstitialPlacementId")
        }
        if (placementIds.hasKey("interstitialFull") && !placementIds.isNull("interstitialFull")) {
          val fullId = placementIds.getString("interstitialFull")
          interstitialFullPlacementId = fullId
          // interstitialFull always replaces the default interstitial id, even one set from the
          // "interstitial" key.
          interstitialPlacementId = fullId
          Log.d(TAG, "interstitialFullPlacementId: $fullId")
        }
        if (placementIds.hasKey("interstitialHalf") && !placementIds.isNull("interstitialHalf")) {
          val halfId = placementIds.getString("interstitialHalf")
          interstitialHalfPlacementId = halfId
          // interstitialHalf becomes the default only when neither "interstitial" nor
          // "interstitialFull" gave a non-blank id.
          if (interstitialPlacementId.isNullOrBlank()) {
            interstitialPlacementId = halfId
          }
          Log.d(TAG, "interstitialHalfPlacementId: $halfId")
        }
        if (placementIds.hasKey("splash") && !placementIds.isNull("splash")) {
          splashPlacementId = placementIds.getString("splash")
          Log.d(TAG, "splashPlacementId: $splashPlacementId")
        }
        if (placementIds.hasKey("bannerTop") && !placementIds.isNull("bannerTop")) {
          bannerTopPlacementId = placementIds.getString("bannerTop")
          Log.d(TAG, "bannerTopPlacementId: $bannerTopPlacementId")
        }
        if (placementIds.hasKey("bannerBottom") && !placementIds.isNull("bannerBottom")) {
          bannerBottomPlacementId = placementIds.getString("bannerBottom")
          Log.d(TAG, "bannerBottomPlacementId: $bannerBottomPlacementId")
        }
        if (placementIds.hasKey("native") && !placementIds.isNull("native")) {
          nativePlacementId = placementIds.getString("native")
          Log.d(TAG, "nativePlacementId: $nativePlacementId")
        }
      }

      Log.d(TAG, "\u5f00\u59cb\u67e5\u627e ATSDK \u7c7b...")
      // The first of the two class names that resolves is used.
      val sdkClass = findClass("com.anythink.core.api.ATSDK", "com.anythink.core.common.ATSDK")
      if (sdkClass == null) {
        Log.e(TAG, "ATSDK class not found, init aborted")
        // Failures resolve false instead of rejecting, so the JS side never sees a thrown error
        // from init.
        promise.resolve(false)
        return
      }
      Log.d(TAG, "ATSDK class \u627e\u5230: ${sdkClass.name}")
      val initMethod = findMethodByNameAndParamCount(sdkClass, "init", 3)
      if (initMethod == null) {
        Log.e(TAG, "ATSDK init(appContext, appId, appKey) method not found")
        promise.resolve(false)
        return
      }
      Log.d(TAG, "init \u65b9\u6cd5\u627e\u5230: ${initMethod.name}")
      Log.d(TAG, "\u5f00\u59cb\u8c03\u7528 ATSDK.init(appContext, appId, appKey)...")
      initMethod.isAccessible = true
      // Null receiver because ATSDK.init is static; if it throws, the catch resolves false and the
      // ad state below is left untouched.
      val initResult = initMethod.invoke(null, reactApplicationContext, appId, appKey)
      Log.d(TAG, "ATSDK.init() \u8fd4\u56de: $initResult")

      // State is reset only after the SDK init call returns, so a re-init drops every old ad,
      // ready flag and container before new loads begin.
      cancelSplashTimeout()
      removeSplashContainerSafe()
      removeBannerContainersSafe()

      rewardedAd = null
      interstitialAd = null
      interstitialAds.clear()
      interstitialReadyByPlacement.clear()
      interstitialAutoPlacements.clear()
      interstitialAutoAdSupported = null
      splashAd = null
      bannerTopAd = null
      bannerBottomAd = null
      nativeAd = null
      rewardedReady = false
      interstitialReady = false
      splashReady = false
      bannerTopReady = false
      bannerBottomReady = false
      nativeReady = false
      rewardedGrantedInCurrentShow = false
      splashShowing = false

      Log.d(TAG, "========== Taku SDK \u521d\u59cb\u5316\u5b8c\u6210 ==========")
      logAdClassProbe(AD_SPLASH, "com.anythink.splashad.api.ATSplashAd")
      logAdClassProbe(AD_REWARDED, "com.anythink.rewardvideo.api.ATRewardVideoAd")
      logAdClassProbe(AD_INTERSTITIAL, "com.anythink.interstitial.api.ATInterstitial")
      logAdClassProbe(AD_INTERSTITIAL, "com.anythink.interstitial.api.ATInterstitialAutoAd")
      logAdClassProbe(AD_BANNER, "com.anythink.banner.api.ATBannerView")
      logAdClassProbe(AD_NATIVE, "com.anythink.nativead.api.ATNative", "com.anythink.nativead.api.ATNativeAd")

      // Full, half and default ids can repeat, for example full "A" with the default also "A", so
      // blanks and duplicates are removed before auto-ad setup.
      val interstitialIds =
        listOfNotNull(interstitialFullPlacementId, interstitialHalfPlacementId, interstitialPlacementId)
          .filter { !it.isBlank() }
          .distinct()
      if (interstitialIds.isNotEmpty()) {
        initInterstitialAutoAdPlacements(interstitialIds)
      }

      promise.resolve(true)
    } catch (error: Throwable) {
      Log.e(TAG, "Taku init failed", error)
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun setDebugMode(enabled: Boolean) {
    try {
      // Debug logging is best effort: a missing class, a missing method or a thrown error is
      // silently ignored.
      val clazz = findClass("com.anythink.core.api.ATSDK") ?: return
      val method = findMethodByNameAndParamCount(clazz, "setNetworkLogDebug", 1) ?: return
      method.isAccessible = true
      method.invoke(null, enabled)
    } catch (_: Throwable) {
      // ignore
    }
  }

  @ReactMethod
  fun setSplashTimeout(timeoutMs: Int) {
    // Values under 1000 ms are raised to 1000; for example 300 or -5 become 1000, and 8000 stays
    // 8000.
    splashTimeoutMs = timeoutMs.coerceAtLeast(1000).toLong()
  }

  @ReactMethod
  fun getNativeDiagnostics(promise: Promise) {
    try {
      val diagnostics = Arguments.createMap().apply {
        putString("module", TAG)
        putBoolean(
          "sdkClassFound",
          findClass("com.anythink.core.api.ATSDK", "com.anythink.core.common.ATSDK") != null
        )
        putMap(AD_REWARDED, buildClassDiagnosticMap(arrayOf("com.anythink.rewardvideo.api.ATRewardVideoAd")))
        putMap(AD_INTERSTITIAL, buildClassDiagnosticMap(arrayOf("com.anythink.interstitial.api.ATInterstitial")))
        putMap(AD_SPLASH, buildClassDiagnosticMap(arrayOf("com.anythink.splashad.api.ATSplashAd")))
        putMap(AD_BANNER, buildClassDiagnosticMap(arrayOf("com.anythink.banner.api.ATBannerView")))
        putMap(
          AD_NATIVE,
          buildClassDiagnosticMap(
            arrayOf("com.anythink.nativead.api.ATNative", "com.anythink.nativead.api.ATNativeAd")
          )
        )
      }
      promise.resolve(diagnostics)
    } catch (error: Throwable) {
      Log.e(TAG, "getNativeDiagnostics failed", error)
      // Null rather than a map signals that the diagnostics could not be built.
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun loadRewardedAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    // An explicit id wins, and the default applies only when placementId is null; an explicit
    // blank string fails instead of falling back.
    val id = placementId ?: rewardedPlacementId
    if (id.isNullOrBlank()) {
      // A missing id only resolves the promise, while the later failures also emit
      // onAdFailedToLoad.
      promise.resolve(result(false, "rewarded placementId is empty", null, "load"))
      return
    }

    try {
      val ad = getOrCreateRewardedAd(id)
      if (ad == null) {
        emitAdFailed(AD_REWARDED, "load", "create rewarded ad failed", null)
        promise.resolve(result(false, "create rewarded ad failed", null, "load"))
        return
      }

      // Cleared before load so a ready flag from an earlier load cannot let show run while the new
      // load is pending.
      rewardedReady = false
      applyLocalExtra(ad, options?.takeIf { it.hasKey("localExtra") && !it.isNull("localExtra") }?.getMap("localExtra"))
      if (!invokeNoArg(ad, "load")) {
        emitAdFailed(AD_REWARDED, "load", "rewarded load() not found", null)
        promise.resolve(result(false, "rewarded load() not found", null, "load"))
        return
      }

      // Success here means load() was called; the actual outcome comes later through events.
      promise.resolve(result(true, null, null, "load"))
    } catch (error: Throwable) {
      val parsed = parseError(arrayOf(error))
      emitAdFailed(AD_REWARDED, "load", parsed.message, parsed.code)
      promise.resolve(result(false, parsed.message, parsed.code, "load"))
    }
  }

  @ReactMethod
  fun showRewardedAd(options: ReadableMap?, promise: Promise) {
    try {
      val activityObj = reactApplicationContext.currentActivity
      if (activityObj == null) {
        emitAdFailed(AD_REWARDED, STAGE_SHOW, "Activity is null", null)
        promise.resolve(showResult(false, false, "Activity is null", null, STAGE_SHOW))
        return
      }

      val ad = rewardedAd
      if (ad == null) {
        emitAdFailed(AD_REWARDED, STAGE_SHOW, "rewarded ad not created", null)
        promise.resolve(showResult(false, false, "rewarded ad not created", null, STAGE_SHOW))
        return
      }

      // Show goes ahead if either the SDK's isAdReady or the local ready flag is true.
      if (!invokeBooleanNoArg(ad, "isAdReady") && !rewardedReady) {
        emitAdFailed(AD_REWARDED, STAGE_SHOW, "rewarded ad not ready", null)
        promise.resolve(showResult(false, false, "rewarded ad not ready", null, STAGE_SHOW))
        return
      }

      // Cleared before each show so a reward from a previous show is not counted for this one.
      rewardedGrantedInCurrentShow = false
      if (!invokeShow(ad, activityObj, buildShowConfig(options))) {
        emitAdFailed(AD_REWARDED, STAGE_SHOW, "no suitable show method for rewarded", null)
        promise.resolve(showResult(false, false, "no suitable show method for rewarded", null, STAGE_SHOW))
        return
      }

      // onAdShown is emitted as soon as a show method is found and called, not when the ad is
      // actually displayed.
      emitAdSimpleEvent(EVENT_ON_AD_SHOWN, AD_REWARDED)
      promise.resolve(showResult(true, false, null, null, STAGE_SHOW))
    } catch (error: Throwable) {
      val parsed = parseError(arrayOf(error))
      emitAdFailed(AD_REWARDED, STAGE_SHOW, parsed.message, parsed.code)
      promise.resolve(showResult(false, false, parsed.message, parsed.code, STAGE_SHOW))
    }
  }

  @ReactMethod
  fun isRewardedAdReady(promise: Promise) {
    try {
      val ad = rewardedAd
      // Once an ad object exists, the SDK's isAdReady answer replaces the local flag.
      val ready = if (ad != null) invokeBooleanNoArg(ad, "isAdReady") else rewardedReady
      promise.resolve(ready)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun loadInterstitialAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    val id = resolveInterstitialPlacementId(placementId)
    if (id.isNullOrBlank()) {
      promise.resolve(result(false, "interstitial placementId is empty", null, "load"))
      return
    }

    try {
      val ad = getOrCreateInterstitialAd(id)
      if (ad == null) {
        emitAdFailed(AD_INTERSTITIAL, "load", "create interstitial ad failed", null)
        promise.resolve(result(false, "create interstitial ad failed", null, "load"))
        return
      }

      interstitialReady = false
      // Readiness is tracked per placement; show checks this map, not interstitialReady.
      interstitialReadyByPlacement[id] = false
      applyLocalExtra(ad, options?.takeIf { it.hasKey("localExtra") && !it.isNull("localExtra") }?.getMap("localExtra"))
      if (!invokeNoArg(ad, "load")) {
        emitAdFailed(AD_INTERSTITIAL, "load", "interstitial load() not found", null)
        promise.resolve(result(false, "interstitial load() not found", null, "load"))
        return
      }

      promise.resolve(result(true, null, null, "load"))
    } catch (error: Throwable) {
      val parsed = parseError(arrayOf(error))
      emitAdFailed(AD_INTERSTITIAL, "load", parsed.message, parsed.code)
      promise.resolve(result(false, parsed.message, parsed.code, "load"))
    }
  }

  @ReactMethod
  fun showInterstitialAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    try {
      val activityObj = reactApplicationContext.currentActivity
      if (activityObj == null) {
        emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, "Activity is null", null)
        promise.resolve(showResult(false, false, "Activity is null", null, STAGE_SHOW))
        return
      }

      val id = resolveInterstitialPlacementId(placementId)
      if (id.isNullOrBlank()) {
        emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, "interstitial placementId is empty", null)
        promise.resolve(showResult(false, false, "interstitial placementId is empty", null, STAGE_SHOW))
        return
      }

      // Show may create a fresh ad for a placement never loaded; that ad then fails the ready
      // check below.
      val ad = getOrCreateInterstitialAd(id)
      if (ad == null) {
        emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, "interstitial ad not created", null)
        promise.resolve(showResult(false, false, "interstitial ad not created", null, STAGE_SHOW))
        return
      }

      // Either the SDK or this placement's own ready entry must report ready; other placements'
      // flags are ignored.
      if (!invokeBooleanNoArg(ad, "isAdReady") && interstitialReadyByPlacement[id] != true) {
        emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, "interstitial ad not ready", null)
        promise.resolve(showResult(false, false, "interstitial ad not ready", null, STAGE_SHOW))
        return
      }

      if (!invokeShow(ad, activityObj, buildShowConfig(options))) {
        emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, "no suitable show method for interstitial", null)
        promise.resolve(showResult(false, false, "no suitable show method for interstitial", null, STAGE_SHOW))
        return
      }

      // Unlike rewarded, no onAdShown is emitted here after the show call.
      promise.resolve(showResult(true, false, null, null, STAGE_SHOW))
    } catch (error: Throwable) {
      val parsed = parseError(arrayOf(error))
      emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, parsed.message, parsed.code)
      promise.resolve(showResult(false, false, parsed.message, parsed.code, STAGE_SHOW))
    }
  }
}

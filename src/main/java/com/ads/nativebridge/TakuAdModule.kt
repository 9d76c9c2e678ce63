/*
 * Bridges React Native calls to an ad SDK that is reached only through reflection, so the app
 * compiles and runs even when SDK classes are missing. JS first calls init, which stores default
 * placement ids, invokes ATSDK.init and clears all ad state; then each format (rewarded,
 * interstitial plus its auto-loading variant, splash, top and bottom banners, native) has load,
 * show and ready-check methods. Ad objects are built by trying constructors and looking up methods
 * by name and parameter shape. SDK callbacks come back through dynamic proxies of the listener
 * interfaces, are classified by substrings of the callback name, update ready flags and become
 * device events for JS. Splash and banner views are added to the activity's decor view on the main
 * thread through mainHandler, and failures are reported by resolving a false or a result map,
 * never by rejecting.
 */
package com.ads.nativebridge

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * Per-format state lives in plain mutable fields with no synchronization; bridge methods run on
 * the React Native module thread, view work is posted to mainHandler, and SDK callbacks arrive on
 * whatever thread the SDK uses.
 */
class TakuAdModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "TakuAdModule"
    /**
     * Starting value of splashTimeoutMs until setSplashTimeout replaces it with a value of at
     * least 1000 ms.
     */
    private const val DEFAULT_SPLASH_TIMEOUT_MS = 5000L

    /**
     * These strings reach JS either as the whole event body or as the "adType" field; several
     * methods repeat the same literals directly, so a rename has to update both places.
     */
    private const val AD_REWARDED = "rewarded"
    private const val AD_INTERSTITIAL = "interstitial"
    private const val AD_SPLASH = "splash"
    private const val AD_BANNER = "banner"
    private const val AD_NATIVE = "native"

    /**
     * The first height check runs at once and up to 8 more follow 80 ms apart, so a banner's
     * onAdShown is emitted at most 640 ms after the SDK's show callback.
     */
    private const val BANNER_HEIGHT_MEASURE_MAX_ATTEMPTS = 8
    private const val BANNER_HEIGHT_MEASURE_RETRY_DELAY_MS = 80L
    private const val BANNER_POSITION_BOTTOM = "bottom"
    private const val BANNER_POSITION_TOP = "top"

    /**
     * Stage values go into the "stage" field of result maps, and emitAdFailed turns "show" into
     * onAdFailedToShow and any other stage into onAdFailedToLoad.
     */
    private const val STAGE_LOAD = "load"
    private const val STAGE_SHOW = "show"

    /**
     * Event names the JS side subscribes to through the device event emitter; their bodies are
     * built by emitAdSimpleEvent and emitAdFailed.
     */
    private const val EVENT_ON_AD_CLICKED = "onAdClicked"
    private const val EVENT_ON_AD_CLOSED = "onAdClosed"
    private const val EVENT_ON_AD_FAILED_TO_LOAD = "onAdFailedToLoad"
    private const val EVENT_ON_AD_FAILED_TO_SHOW = "onAdFailedToShow"
    private const val EVENT_ON_AD_LOADED = "onAdLoaded"
    private const val EVENT_ON_AD_REWARDED = "onAdRewarded"
    private const val EVENT_ON_AD_SHOWN = "onAdShown"
  }

  /**
   * Each banner position keeps its own ad view, overlay container, placement id and ready flag;
   * destroyBanner clears all of these except the placement id, so a later show without an id
   * reuses it.
   */
  private var bannerBottomAd: Any? = null
  private var bannerBottomContainer: FrameLayout? = null
  private var bannerBottomPlacementId: String? = null
  private var bannerBottomReady = false
  private var bannerTopAd: Any? = null
  private var bannerTopContainer: FrameLayout? = null
  private var bannerTopPlacementId: String? = null
  private var bannerTopReady = false
  /**
   * Most recently created or fetched interstitial; getOrCreateInterstitialAd overwrites it and
   * interstitialPlacementId, so a later call without an id targets the last placement used.
   */
  private var interstitialAd: Any? = null
  /**
   * Three states: null means not probed yet, true means ATInterstitialAutoAd was found, false
   * means the class or a usable listener interface was missing.
   */
  private var interstitialAutoAdSupported: Boolean? = null
  /**
   * Set from init; the "full" id always becomes the default interstitial placement, the "half" id
   * only when no default exists yet.
   */
  private var interstitialFullPlacementId: String? = null
  private var interstitialHalfPlacementId: String? = null
  private var interstitialPlacementId: String? = null
  /**
   * Aggregate flag written by callbacks of every interstitial placement; the per-placement answer
   * lives in interstitialReadyByPlacement and is preferred where an id is known.
   */
  private var interstitialReady = false
  /**
   * Revenue data seen at show or reward time, kept so click and close callbacks that carry none
   * can still report it; cleared after the close event is emitted.
   */
  private var lastRewardedRevenueMeta: RevenueMeta? = null
  private var nativeAd: Any? = null
  private var nativePlacementId: String? = null
  private var nativeReady = false
  private var rewardedAd: Any? = null
  /**
   * Lets only the first reward callback of a show emit onAdRewarded; reset right before show and
   * again on close.
   */
  private var rewardedGrantedInCurrentShow = false
  private var rewardedPlacementId: String? = null
  private var rewardedReady = false
  private var splashAd: Any? = null
  private var splashContainer: FrameLayout? = null
  private var splashPlacementId: String? = null
  private var splashReady = false
  /**
   * True from a successful splash show until close, failure or timeout; the timeout runnable acts
   * only while it is set.
   */
  private var splashShowing = false

  /**
   * Bound to the main looper so view changes, the splash timeout and banner height retries all run
   * on the UI thread.
   */
  private val mainHandler: Handler = Handler(Looper.getMainLooper())
  /**
   * Cache of interstitial objects keyed by placement id; entries are only dropped by init.
   */
  private val interstitialAds: MutableMap<String, Any> = mutableMapOf()
  /**
   * Per-placement readiness; a missing entry counts as not ready in showInterstitialAd because
   * only an exact true passes.
   */
  private val interstitialReadyByPlacement: MutableMap<String, Boolean> = mutableMapOf()
  /**
   * Ids added only after ATInterstitialAutoAd.init returned without throwing, so ids whose init
   * failed are tried again on next use.
   */
  private val interstitialAutoPlacements: MutableSet<String> = mutableSetOf()

  /**
   * Read each time the timeout is scheduled; changing it does not move a timeout that is already
   * pending.
   */
  private var splashTimeoutMs: Long = DEFAULT_SPLASH_TIMEOUT_MS

  // Forces the splash to close if the SDK never reports it closed in time
  private val splashTimeoutRunnable = Runnable {
    // Both close and failure callbacks cancel this runnable, but checking the flag keeps a late
    // run from closing a splash twice; emitting onAdClosed lets the JS flow continue even when the
    // SDK never reports closing.
    if (splashShowing) {
      Log.w(TAG, "Splash timeout reached, force close callback")
      splashShowing = false
      splashReady = false
      removeSplashContainerSafe()
      emitAdSimpleEvent(EVENT_ON_AD_CLOSED, AD_SPLASH)
    }
  }

  /**
   * JS looks the module up under this name.
   */
  override fun getName(): String = TAG

  /**
   * Required by the JS NativeEventEmitter; it only logs, and events are sent whether or not any
   * listener is registered.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    Log.d(TAG, "addListener: $eventName")
  }

  /**
   * Counterpart of addListener for the JS emitter; it only logs the count.
   */
  @ReactMethod
  fun removeListeners(count: Int) {
    Log.d(TAG, "removeListeners: $count")
  }

  /**
   * Placement ids are stored before the SDK class is looked up, so they survive even when init
   * resolves false; the promise is true only after ATSDK.init was invoked and all ad state reset.
   */
  @ReactMethod
  fun init(appId: String, appKey: String, placementIds: ReadableMap?, promise: Promise) {
    try {
      Log.d(TAG, "========== Taku SDK \u521d\u59cb\u5316\u5f00\u59cb ==========")
      Log.d(TAG, "appId: $appId")
      // The key is masked so it never reaches logcat.
      Log.d(TAG, "appKey: ***")
      Log.d(TAG, "packageName: ${reactApplicationContext.packageName}")
      Log.d(TAG, "placementIds: $placementIds")
      // Each key replaces its field only when present and non-null; keys left out keep the value
      // from an earlier init or load.
      if (placementIds != null) {
        if (placementIds.hasKey("rewarded") && !placementIds.isNull("rewarded")) {
          rewardedPlacementId = placementIds.getString("rewarded")
          Log.d(TAG, "rewardedPlacementId: $rewardedPlacementId")
        }
        if (placementIds.hasKey("interstitial") && !placementIds.isNull("interstitial")) {
          interstitialPlacementId = placementIds.getString("interstitial")
          Log.d(TAG, "interstitialPlacementId: $interstitialPlacementId")
        }
        // interstitialFull always overrides the default, e.g. {interstitial: "A",
        // interstitialFull: "B"} leaves the default at "B".
        if (placementIds.hasKey("interstitialFull") && !placementIds.isNull("interstitialFull")) {
          val fullId = placementIds.getString("interstitialFull")
          interstitialFullPlacementId = fullId
          interstitialPlacementId = fullId
          Log.d(TAG, "interstitialFullPlacementId: $fullId")
        }
        if (placementIds.hasKey("interstitialHalf") && !placementIds.isNull("interstitialHalf")) {
          val halfId = placementIds.getString("interstitialHalf")
          interstitialHalfPlacementId = halfId
          // The half id becomes the default only when none is set yet, including one kept from an
          // earlier call; {interstitialHalf: "C"} alone on a fresh module gives "C".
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
      // Candidate names are tried in order and the first loadable class wins.
      val sdkClass = findClass("com.anythink.core.api.ATSDK", "com.anythink.core.common.ATSDK")
      if (sdkClass == null) {
        Log.e(TAG, "ATSDK class not found, init aborted")
        promise.resolve(false)
        return
      }
      Log.d(TAG, "ATSDK class \u627e\u5230: ${sdkClass.name}")
      // Matches on name and three parameters only; the arguments passed are the application
      // context, appId and appKey.
      val initMethod = findMethodByNameAndParamCount(sdkClass, "init", 3)
      if (initMethod == null) {
        Log.e(TAG, "ATSDK init(appContext, appId, appKey) method not found")
        promise.resolve(false)
        return
      }
      Log.d(TAG, "init \u65b9\u6cd5\u627e\u5230: ${initMethod.name}")
      Log.d(TAG, "\u5f00\u59cb\u8c03\u7528 ATSDK.init(appContext, appId, appKey)...")
      initMethod.isAccessible = true
      // Static call with a null receiver; its return value is only logged.
      val initResult = initMethod.invoke(null, reactApplicationContext, appId, appKey)
      Log.d(TAG, "ATSDK.init() \u8fd4\u56de: $initResult")

      // Reset happens after the SDK init call; the container removals are posted, so they run on
      // the main thread after this method returns.
      cancelSplashTimeout()
      removeSplashContainerSafe()
      removeBannerContainersSafe()

      // Dropping the references makes every getOrCreate method build a fresh instance on its next
      // call, while the stored placement ids stay.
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
      // The probes only log which classes, constructors and methods exist, to help diagnose SDK
      // builds at runtime.
      logAdClassProbe(AD_SPLASH, "com.anythink.splashad.api.ATSplashAd")
      logAdClassProbe(AD_REWARDED, "com.anythink.rewardvideo.api.ATRewardVideoAd")
      logAdClassProbe(AD_INTERSTITIAL, "com.anythink.interstitial.api.ATInterstitial")
      logAdClassProbe(AD_INTERSTITIAL, "com.anythink.interstitial.api.ATInterstitialAutoAd")
      logAdClassProbe(AD_BANNER, "com.anythink.banner.api.ATBannerView")
      logAdClassProbe(AD_NATIVE, "com.anythink.nativead.api.ATNative", "com.anythink.nativead.api.ATNativeAd")

      // For full "B", half "C" and default "B" this gives [B, C]; the auto-ad init result is
      // ignored, so init still resolves true if it fails.
      val interstitialIds =
        listOfNotNull(interstitialFullPlacementId, interstitialHalfPlacementId, interstitialPlacementId)
          .filter { !it.isBlank() }
          .distinct()
      if (interstitialIds.isNotEmpty()) {
        initInterstitialAutoAdPlacements(interstitialIds)
      }

      promise.resolve(true)
    } catch (error: Throwable) {
      // Catches Throwable, which also covers InvocationTargetException thrown out of the
      // reflective SDK call.
      Log.e(TAG, "Taku init failed", error)
      promise.resolve(false)
    }
  }

  /**
   * Silently does nothing when ATSDK or its one-argument setNetworkLogDebug is missing or throws.
   */
  @ReactMethod
  fun setDebugMode(enabled: Boolean) {
    try {
      val clazz = findClass("com.anythink.core.api.ATSDK") ?: return
      val method = findMethodByNameAndParamCount(clazz, "setNetworkLogDebug", 1) ?: return
      method.isAccessible = true
      method.invoke(null, enabled)
    } catch (_: Throwable) {
      // ignore
    }
  }

  /**
   * Clamped to at least 1000 ms: 300 becomes 1000, 8000 stays 8000; used the next time a splash
   * timeout is scheduled.
   */
  @ReactMethod
  fun setSplashTimeout(timeoutMs: Int) {
    splashTimeoutMs = timeoutMs.coerceAtLeast(1000).toLong()
  }

  /**
   * Resolves a map with sdkClassFound and one entry per format from buildClassDiagnosticMap, or
   * null if building it throws.
   */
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
      promise.resolve(null)
    }
  }

  /**
   * Only a null argument falls back to the stored id, so an empty string is rejected without an
   * event; success means load() was started, and the outcome arrives later as onAdLoaded or
   * onAdFailedToLoad.
   */
  @ReactMethod
  fun loadRewardedAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    val id = placementId ?: rewardedPlacementId
    if (id.isNullOrBlank()) {
      promise.resolve(result(false, "rewarded placementId is empty", null, "load"))
      return
    }

    try {
      // Returns the existing object only for the same placement; otherwise a new instance with its
      // own listener replaces it.
      val ad = getOrCreateRewardedAd(id)
      if (ad == null) {
        emitAdFailed(AD_REWARDED, "load", "create rewarded ad failed", null)
        promise.resolve(result(false, "create rewarded ad failed", null, "load"))
        return
      }

      // Cleared before loading so a true left from an earlier load cannot pass the show check
      // before the new load reports back.
      rewardedReady = false
      // localExtra is used only when the key exists and is not null.
      applyLocalExtra(ad, options?.takeIf { it.hasKey("localExtra") && !it.isNull("localExtra") }?.getMap("localExtra"))
      // False means there is no public zero-argument load(); an exception thrown by load itself
      // goes to the catch below.
      if (!invokeNoArg(ad, "load")) {
        emitAdFailed(AD_REWARDED, "load", "rewarded load() not found", null)
        promise.resolve(result(false, "rewarded load() not found", null, "load"))
        return
      }

      promise.resolve(result(true, null, null, "load"))
    } catch (error: Throwable) {
      // For a Throwable, parseError gives its message or class name and no code.
      val parsed = parseError(arrayOf(error))
      emitAdFailed(AD_REWARDED, "load", parsed.message, parsed.code)
      promise.resolve(result(false, parsed.message, parsed.code, "load"))
    }
  }

  /**
   * Needs the current activity and an ad built by an earlier load; runs on the calling thread, not
   * posted to the main thread.
   */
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

      // The show proceeds if either the SDK's isAdReady() or the listener-maintained flag says
      // ready.
      if (!invokeBooleanNoArg(ad, "isAdReady") && !rewardedReady) {
        emitAdFailed(AD_REWARDED, STAGE_SHOW, "rewarded ad not ready", null)
        promise.resolve(showResult(false, false, "rewarded ad not ready", null, STAGE_SHOW))
        return
      }

      // Reset before showing so the first reward callback of this show emits onAdRewarded.
      rewardedGrantedInCurrentShow = false
      // buildShowConfig returns null unless options hold a non-blank scenarioId or showCustomExt,
      // in which case only show(activity) or show() are tried.
      if (!invokeShow(ad, activityObj, buildShowConfig(options))) {
        emitAdFailed(AD_REWARDED, STAGE_SHOW, "no suitable show method for rewarded", null)
        promise.resolve(showResult(false, false, "no suitable show method for rewarded", null, STAGE_SHOW))
        return
      }

      // Emitted as soon as show() returns; the listener also emits onAdShown for its own show or
      // start callback.
      emitAdSimpleEvent(EVENT_ON_AD_SHOWN, AD_REWARDED)
      // The rewarded field is always false here; the reward itself arrives as the onAdRewarded
      // event.
      promise.resolve(showResult(true, false, null, null, STAGE_SHOW))
    } catch (error: Throwable) {
      val parsed = parseError(arrayOf(error))
      emitAdFailed(AD_REWARDED, STAGE_SHOW, parsed.message, parsed.code)
      promise.resolve(showResult(false, false, parsed.message, parsed.code, STAGE_SHOW))
    }
  }

  /**
   * When an ad object exists only the SDK's isAdReady() decides, and a missing boolean isAdReady()
   * reads as false; the flag is used only when no object exists.
   */
  @ReactMethod
  fun isRewardedAdReady(promise: Promise) {
    try {
      val ad = rewardedAd
      val ready = if (ad != null) invokeBooleanNoArg(ad, "isAdReady") else rewardedReady
      promise.resolve(ready)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  /**
   * resolveInterstitialPlacementId treats a blank argument like null, unlike the rewarded path;
   * the per-placement flag is reset before the load starts.
   */
  @ReactMethod
  fun loadInterstitialAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    val id = resolveInterstitialPlacementId(placementId)
    if (id.isNullOrBlank()) {
      promise.resolve(result(false, "interstitial placementId is empty", null, "load"))
      return
    }

    try {
      // Also makes this placement the current interstitial and the default for later calls without
      // an id.
      val ad = getOrCreateInterstitialAd(id)
      if (ad == null) {
        emitAdFailed(AD_INTERSTITIAL, "load", "create interstitial ad failed", null)
        promise.resolve(result(false, "create interstitial ad failed", null, "load"))
        return
      }

      interstitialReady = false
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

  /**
   * May build a new, unloaded instance when nothing is cached for the id, which then fails the
   * ready check; no onAdShown is emitted here, only by the listener.
   */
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

      val ad = getOrCreateInterstitialAd(id)
      if (ad == null) {
        emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, "interstitial ad not created", null)
        promise.resolve(showResult(false, false, "interstitial ad not created", null, STAGE_SHOW))
        return
      }

      // Ready if the SDK says so or the per-placement flag is exactly true; a missing entry counts
      // as not ready.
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

      promise.resolve(showResult(true, false, null, null, STAGE_SHOW))
    } catch (error: Throwable) {
      val parsed = parseError(arrayOf(error))
      emitAdFailed(AD_INTERSTITIAL, STAGE_SHOW, parsed.message, parsed.code)
      promise.resolve(showResult(false, false, parsed.message, parsed.code, STAGE_SHOW))
    }
  }

  /**
   * Uses the cached ad for the resolved id, else the most recent interstitial, which may belong to
   * another placement; only with no object at all do the stored flags decide.
   */
  @ReactMethod
  fun isInterstitialAdReady(placementId: String?, promise: Promise) {
    try {
      val resolved = resolveInterstitialPlacementId(placementId)
      val ad = resolved?.let { interstitialAds[it] } ?: interstitialAd
      val ready =
          when {
            ad != null -> invokeBooleanNoArg(ad, "isAdReady")
            resolved != null -> interstitialReadyByPlacement[resolved] ?: interstitialReady
            else -> interstitialReady
          }
      promise.resolve(ready)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  /**
   * Null entries and blanks are skipped and duplicates removed; a null array gives an empty list,
   * which resolves true while auto-ad support has not been probed yet.
   */
  @ReactMethod
  fun initInterstitialAutoAd(placementIds: ReadableArray?, promise: Promise) {
    val ids =
        mutableListOf<String>().apply {
          placementIds?.let { array ->
            for (i in 0 until array.size()) {
              array.getString(i)?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
          }
        }.distinct()
    promise.resolve(initInterstitialAutoAdPlacements(ids))
  }

  /**
   * A blank id resolves false; otherwise resolves whether one of the static scenario methods ran
   * without throwing.
   */
  @ReactMethod
  fun entryInterstitialAutoAdScenario(
      placementId: String?,
      scenarioId: String?,
      promise: Promise
  ) {
    val resolved = resolveInterstitialPlacementId(placementId)
    if (resolved.isNullOrBlank()) {
      promise.resolve(false)
      return
    }
    promise.resolve(invokeInterstitialAutoEntryScenario(resolved, scenarioId))
  }

  /**
   * Asking can initialise the placement as a side effect before its readiness is read.
   */
  @ReactMethod
  fun isInterstitialAutoAdReady(placementId: String?, promise: Promise) {
    val resolved = resolveInterstitialPlacementId(placementId)
    if (resolved.isNullOrBlank()) {
      promise.resolve(false)
      return
    }
    promise.resolve(isInterstitialAutoAdReadyNow(resolved))
  }

  /**
   * Order of checks: activity, resolved id, lazy auto init, static isAdReady, then show; the
   * INTERSTITIAL_AUTO_* codes let JS tell "not ready" from "no show method".
   */
  @ReactMethod
  fun showInterstitialAutoAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    try {
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        emitAdFailed("interstitial", "show", "Activity is null", null)
        promise.resolve(showResult(false, false, "Activity is null", null, "show"))
        return
      }
      val resolved = resolveInterstitialPlacementId(placementId)
      if (resolved.isNullOrBlank()) {
        emitAdFailed("interstitial", "show", "interstitial auto placementId is empty", null)
        promise.resolve(showResult(false, false, "interstitial auto placementId is empty", null, "show"))
        return
      }
      // The init result is not checked; the readiness check right after reports failure if the
      // placement did not get ready.
      if (!interstitialAutoPlacements.contains(resolved)) {
        initInterstitialAutoAdPlacements(listOf(resolved))
      }
      if (!isInterstitialAutoAdReadyNow(resolved)) {
        emitAdFailed("interstitial", "show", "interstitial auto ad not ready", "INTERSTITIAL_AUTO_NOT_READY")
        promise.resolve(showResult(false, false, "interstitial auto ad not ready", "INTERSTITIAL_AUTO_NOT_READY", "show"))
        return
      }
      val showConfig = buildShowConfig(options)
      val shown = invokeInterstitialAutoShow(activity, resolved, showConfig)
      if (!shown) {
        emitAdFailed(
            "interstitial",
            "show",
            "no suitable show method for interstitial auto",
            "INTERSTITIAL_AUTO_SHOW_UNAVAILABLE"
        )
        promise.resolve(
            showResult(
                false,
                false,
                "no suitable show method for interstitial auto",
                "INTERSTITIAL_AUTO_SHOW_UNAVAILABLE",
                "show"
            )
        )
        return
      }
      promise.resolve(showResult(true, false, null, null, "show"))
    } catch (t: Throwable) {
      val err = parseError(arrayOf(t))
      emitAdFailed("interstitial", "show", err.message, err.code)
      promise.resolve(showResult(false, false, err.message, err.code, "show"))
    }
  }

  /**
   * Tries loadAd() first and calls load() only when no public zero-argument loadAd exists, because
   * || short-circuits.
   */
  @ReactMethod
  fun loadSplashAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    val resolved = placementId ?: splashPlacementId
    if (resolved.isNullOrBlank()) {
      promise.resolve(result(false, "splash placementId is empty", null, "load"))
      return
    }
    try {
      val splash = getOrCreateSplashAd(resolved)
      if (splash == null) {
        emitAdFailed("splash", "load", "create splash ad failed", null)
        promise.resolve(result(false, "create splash ad failed", null, "load"))
        return
      }
      splashReady = false
      val localExtra =
          if (options != null && options.hasKey("localExtra") && !options.isNull("localExtra")) {
            options.getMap("localExtra")
          } else {
            null
          }
      applyLocalExtra(splash, localExtra)
      val loaded = invokeNoArg(splash, "loadAd") || invokeNoArg(splash, "load")
      if (!loaded) {
        emitAdFailed("splash", "load", "splash load method not found", null)
        promise.resolve(result(false, "splash load method not found", null, "load"))
        return
      }
      promise.resolve(result(true, null, null, "load"))
    } catch (t: Throwable) {
      val err = parseError(arrayOf(t))
      emitAdFailed("splash", "load", err.message, err.code)
      promise.resolve(result(false, err.message, err.code, "load"))
    }
  }

  /**
   * The whole body is posted to the main thread because it adds a view to the decor view, and the
   * promise is resolved from there; the container is removed again if no show method fits or
   * anything throws.
   */
  @ReactMethod
  fun showSplashAd(options: ReadableMap?, promise: Promise) {
    mainHandler.post {
      try {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
          emitAdFailed("splash", "show", "Activity is null", null)
          promise.resolve(showResult(false, false, "Activity is null", null, "show"))
          return@post
        }
        val splash = splashAd
        if (splash == null) {
          emitAdFailed("splash", "show", "splash ad not created", null)
          promise.resolve(showResult(false, false, "splash ad not created", null, "show"))
          return@post
        }
        val ready = invokeBooleanNoArg(splash, "isAdReady") || splashReady
        if (!ready) {
          emitAdFailed("splash", "show", "splash ad not ready", null)
          promise.resolve(showResult(false, false, "splash ad not ready", null, "show"))
          return@post
        }
        // A full-screen container over the app is created or reused and handed to the show
        // overload that accepts a view group.
        val container = ensureSplashContainerNow(activity)
        if (container == null) {
          emitAdFailed("splash", "show", "splash container create failed", "SPLASH_CONTAINER_FAILED")
          promise.resolve(
              showResult(
                  false,
                  false,
                  "splash container create failed",
                  "SPLASH_CONTAINER_FAILED",
                  "show"
              )
          )
          return@post
        }
        val showConfig = buildShowConfig(options)
        // invokeSplashShow fills the activity, container and optional config by parameter type.
        val shown = invokeSplashShow(splash, activity, container, showConfig)
        if (!shown) {
          removeSplashContainerSafe()
          emitAdFailed("splash", "show", "no suitable show method for splash", null)
          promise.resolve(showResult(false, false, "no suitable show method for splash", null, "show"))
          return@post
        }
        // The listener's show callback schedules the timeout again; because scheduling cancels
        // first, only one is pending, e.g. with 5000 ms and a show callback 300 ms later the
        // forced close comes about 5300 ms after this point.
        splashShowing = true
        scheduleSplashTimeout()
        emitAdSimpleEvent("onAdShown", "splash")
        promise.resolve(showResult(true, false, null, null, "show"))
      } catch (t: Throwable) {
        removeSplashContainerSafe()
        val err = parseError(arrayOf(t))
        emitAdFailed("splash", "show", err.message, err.code)
        promise.resolve(showResult(false, false, err.message, err.code, "show"))
      }
    }
  }

  /**
   * Same rule as the other ready checks: the SDK answer wins when an ad object exists.
   */
  @ReactMethod
  fun isSplashAdReady(promise: Promise) {
    try {
      val splash = splashAd
      val ready = if (splash != null) invokeBooleanNoArg(splash, "isAdReady") else splashReady
      promise.resolve(ready)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  /**
   * Position and placement are checked on the calling thread, the rest is posted to the main
   * thread because it builds and attaches views; success means loading began, and onAdLoaded or
   * onAdShown come from the listener.
   */
  @ReactMethod
  fun showBannerAd(position: String?, placementId: String?, options: ReadableMap?, promise: Promise) {
    val normalizedPosition = normalizeBannerPosition(position)
    if (normalizedPosition == null) {
      promise.resolve(showResult(false, false, "banner position invalid", "BANNER_POSITION_INVALID", "show"))
      return
    }
    // A null id falls back to the id stored for that position; an id that differs from the stored
    // one makes getOrCreateBannerAd replace the banner.
    val resolvedPlacement = placementId ?: getBannerPlacementId(normalizedPosition)
    if (resolvedPlacement.isNullOrBlank()) {
      promise.resolve(showResult(false, false, "banner placementId is empty", "BANNER_PLACEMENT_EMPTY", "show"))
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      emitAdFailed("banner", "show", "Activity is null", null)
      promise.resolve(showResult(false, false, "Activity is null", null, "show"))
      return
    }
    mainHandler.post {
      try {
        val bannerAd = getOrCreateBannerAd(normalizedPosition, resolvedPlacement)
        if (bannerAd == null) {
          // Creation failure is reported with stage "load", so JS receives onAdFailedToLoad even
          // though show was called.
          emitAdFailed("banner", "load", "[$normalizedPosition] create banner ad failed", "BANNER_NOT_SUPPORTED")
          promise.resolve(showResult(false, false, "create banner ad failed", "BANNER_NOT_SUPPORTED", "show"))
          return@post
        }
        val localExtra =
            if (options != null && options.hasKey("localExtra") && !options.isNull("localExtra")) {
              options.getMap("localExtra")
            } else {
              null
            }
        applyLocalExtra(bannerAd, localExtra)
        applyShowConfig(bannerAd, buildShowConfig(options))
        // The banner object must itself be a View so it can be placed in the overlay container.
        val bannerView = bannerAd as? View
        if (bannerView == null) {
          emitAdFailed("banner", "show", "[$normalizedPosition] banner instance is not a view", "BANNER_VIEW_INVALID")
          promise.resolve(showResult(false, false, "banner instance is not a view", "BANNER_VIEW_INVALID", "show"))
          return@post
        }
        val container = ensureBannerContainer(activity, normalizedPosition)
        if (container == null) {
          emitAdFailed("banner", "show", "[$normalizedPosition] banner container create failed", "BANNER_CONTAINER_FAILED")
          promise.resolve(showResult(false, false, "banner container create failed", "BANNER_CONTAINER_FAILED", "show"))
          return@post
        }
        // The container is made visible before the load finishes; a failure callback later hides
        // it again.
        applyBannerContainerSystemInsets(activity, normalizedPosition, container)
        attachBannerToContainer(container, bannerView)
        setBannerContainerVisible(normalizedPosition, true)
        // Stays false until the loaded or show callback arrives.
        setBannerReady(normalizedPosition, false)
        val loaded = invokeNoArg(bannerAd, "loadAd") || invokeNoArg(bannerAd, "load")
        if (!loaded) {
          emitAdFailed("banner", "load", "[$normalizedPosition] banner load method not found", "BANNER_NOT_SUPPORTED")
          promise.resolve(showResult(false, false, "banner load method not found", "BANNER_NOT_SUPPORTED", "show"))
          return@post
        }
        promise.resolve(showResult(true, false, null, null, "show"))
      } catch (t: Throwable) {
        val err = parseError(arrayOf(t))
        emitAdFailed("banner", "show", "[$normalizedPosition] ${err.message}", err.code)
        promise.resolve(showResult(false, false, err.message, err.code, "show"))
      }
    }
  }

  /**
   * An invalid position resolves false at once; otherwise the banner and its container are torn
   * down on the main thread and the stored placement id is kept for the next show.
   */
  @ReactMethod
  fun hideBannerAd(position: String?, promise: Promise) {
    val normalized = normalizeBannerPosition(position)
    if (normalized == null) {
      promise.resolve(false)
      return
    }
    mainHandler.post {
      destroyBanner(normalized)
      promise.resolve(true)
    }
  }

  /**
   * Same load flow as splash, with NATIVE_* codes added to the results.
   */
  @ReactMethod
  fun loadNativeAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    val resolved = placementId ?: nativePlacementId
    if (resolved.isNullOrBlank()) {
      promise.resolve(result(false, "native placementId is empty", "NATIVE_PLACEMENT_EMPTY", "load"))
      return
    }
    try {
      val ad = getOrCreateNativeAd(resolved)
      if (ad == null) {
        emitAdFailed("native", "load", "create native ad failed", "NATIVE_NOT_SUPPORTED")
        promise.resolve(result(false, "create native ad failed", "NATIVE_NOT_SUPPORTED", "load"))
        return
      }
      nativeReady = false
      val localExtra =
          if (options != null && options.hasKey("localExtra") && !options.isNull("localExtra")) {
            options.getMap("localExtra")
          } else {
            null
          }
      applyLocalExtra(ad, localExtra)
      val loaded = invokeNoArg(ad, "loadAd") || invokeNoArg(ad, "load")
      if (!loaded) {
        emitAdFailed("native", "load", "native load method not found", "NATIVE_NOT_SUPPORTED")
        promise.resolve(result(false, "native load method not found", "NATIVE_NOT_SUPPORTED", "load"))
        return
      }
      promise.resolve(result(true, null, null, "load"))
    } catch (t: Throwable) {
      val err = parseError(arrayOf(t))
      emitAdFailed("native", "load", err.message, err.code)
      promise.resolve(result(false, err.message, err.code, "load"))
    }
  }

  /**
   * With a show config it first asks getNativeAd(config) for a prepared ad and shows that;
   * otherwise, or if that fails, the show methods of the ad object itself are tried.
   */
  @ReactMethod
  fun showNativeAd(containerId: String?, options: ReadableMap?, promise: Promise) {
    try {
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        emitAdFailed("native", "show", "Activity is null", null)
        promise.resolve(showResult(false, false, "Activity is null", null, "show"))
        return
      }
      val ad = nativeAd
      if (ad == null) {
        emitAdFailed("native", "show", "native ad not created", "NATIVE_NOT_READY")
        promise.resolve(showResult(false, false, "native ad not created", "NATIVE_NOT_READY", "show"))
        return
      }
      val ready = invokeBooleanNoArg(ad, "isAdReady") || nativeReady
      if (!ready) {
        emitAdFailed("native", "show", "native ad not ready", "NATIVE_NOT_READY")
        promise.resolve(showResult(false, false, "native ad not ready", "NATIVE_NOT_READY", "show"))
        return
      }
      val showConfig = buildShowConfig(options)
      val offer = invokeNativeGetAd(ad, showConfig)
      // Without options showConfig is null, offer is null, and the ad object's own show, showAd or
      // render is called.
      val shown = (offer != null && invokeNativeShow(offer, activity)) || invokeNativeShow(ad, activity)
      if (!shown) {
        emitAdFailed("native", "show", "native show method not found", "NATIVE_NOT_SUPPORTED")
        promise.resolve(showResult(false, false, "native show method not found", "NATIVE_NOT_SUPPORTED", "show"))
        return
      }
      // Emitted here on success; the listener also emits onAdShown for impression or show
      // callbacks.
      emitAdSimpleEvent("onAdShown", "native")
      promise.resolve(showResult(true, false, null, null, "show"))
    } catch (t: Throwable) {
      val err = parseError(arrayOf(t))
      emitAdFailed("native", "show", err.message, err.code)
      promise.resolve(showResult(false, false, err.message, err.code, "show"))
    }
  }

  /**
   * The SDK answer wins when an ad object exists; the flag is used only without one.
   */
  @ReactMethod
  fun isNativeAdReady(promise: Promise) {
    try {
      val ad = nativeAd
      val ready = if (ad != null) invokeBooleanNoArg(ad, "isAdReady") else nativeReady
      promise.resolve(ready)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  /**
   * Reused only for the recorded placement; if the listener interface is missing, no listener is
   * set and no events arrive for this ad.
   */
  private fun getOrCreateRewardedAd(placementId: String): Any? {
    // Reused only for the same placement.
    if (rewardedAd != null && placementId == rewardedPlacementId) return rewardedAd
    val cls = findClass("com.anythink.rewardvideo.api.ATRewardVideoAd") ?: return null
    val ad = createAdInstance(cls, placementId, "rewarded") ?: return null
    rewardedPlacementId = placementId
    rewardedAd = ad
    setListener(ad, "setAdListener", createRewardedListenerProxy())
    return ad
  }

  /**
   * Null or blank falls back to the default, e.g. "" resolves to interstitialPlacementId, which
   * may itself be null.
   */
  private fun resolveInterstitialPlacementId(placementId: String?): String? {
    return if (!placementId.isNullOrBlank()) placementId else interstitialPlacementId
  }

  /**
   * The support flag is overwritten on every call, so it reflects the latest lookup; the listener
   * proxy factories may set it false afterwards.
   */
  private fun getInterstitialAutoAdClass(): Class<*>? {
    val cls = findClass("com.anythink.interstitial.api.ATInterstitialAutoAd")
    interstitialAutoAdSupported = cls != null
    return cls
  }

    /**
     * 初始化可自动加载的插屏广告位
     */
    private fun initInterstitialAutoAdPlacements(placementIds: List<String>): Boolean {
        // Example: [A, A, "", B] with A already initialised leaves [B].
        val cleanIds = placementIds
            .filter { it.isNotBlank() }
            .distinct()
            .filterNot { interstitialAutoPlacements.contains(it) }
        // With nothing new to initialise it reports true unless support is known to be false, so
        // an empty list before any probe gives true.
        if (cleanIds.isEmpty()) {
            // 已初始化过的广告位可跳过重复 init
            return interstitialAutoAdSupported != false
        }

        val autoAdClass = getInterstitialAutoAdClass() ?: return false
        val autoLoadListenerProxy = createInterstitialAutoLoadListenerProxy()
        // The load listener is required; its factory marks auto ads unsupported when the type is
        // not an interface.
        if (interstitialAutoAdSupported == false || autoLoadListenerProxy == null) {
            return false
        }

        return try {
            // Picks the first public init whose first parameter accepts a Context and whose second
            // is a String array.
            val method = autoAdClass.methods.firstOrNull {
                it.name == "init" &&
                it.parameterTypes.size >= 2 &&
                android.content.Context::class.java.isAssignableFrom(it.parameterTypes[0]) &&
                it.parameterTypes[1].isArray &&
                it.parameterTypes[1].componentType == String::class.java
            }
            if (method == null) {
                Log.w(TAG, "ATInterstitialAutoAd.init(Context, String[], listener) not found")
                return false
            }

            // Arguments are the application context and the ids array, plus the load listener when
            // the method has a third parameter.
            val args = mutableListOf<Any?>(reactApplicationContext, cleanIds.toTypedArray())
            if (method.parameterTypes.size >= 3) {
                args.add(autoLoadListenerProxy)
            }
            method.isAccessible = true
            method.invoke(null, *args.toTypedArray())

            // Each id joins the set before its readiness is read, so isInterstitialAutoAdReadyNow
            // does not call init again for it.
            cleanIds.forEach { placementId ->
                interstitialAutoPlacements.add(placementId)
                interstitialReadyByPlacement[placementId] = isInterstitialAutoAdReadyNow(placementId)
            }
            Log.i(TAG, "Interstitial AutoAd initialized: ${cleanIds.joinToString(",")}")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "init interstitial auto ad failed", e)
            false
        }
    }

    /**
     * 更新可自动插屏场景
     */
    private fun invokeInterstitialAutoEntryScenario(placementId: String, scenarioId: String?): Boolean {
        // A null or blank scenario becomes ""; entryAdScenario is tried before entryScenario.
        val autoAdClass = getInterstitialAutoAdClass() ?: return false
        if (!interstitialAutoPlacements.contains(placementId)) {
            initInterstitialAutoAdPlacements(listOf(placementId))
        }
        val scenario = scenarioId?.takeIf { it.isNotBlank() } ?: ""
        return invokeStaticStringMethods(
            autoAdClass,
            listOf("entryAdScenario", "entryScenario"),
            placementId,
            scenario
        )
    }

    /**
     * 自动加载插屏广告状态
     */
    private fun isInterstitialAutoAdReadyNow(placementId: String): Boolean {
        // Reads the static isAdReady(String); false when the class or method is missing or the
        // call throws.
        val autoAdClass = getInterstitialAutoAdClass() ?: return false
        if (!interstitialAutoPlacements.contains(placementId)) {
            initInterstitialAutoAdPlacements(listOf(placementId))
        }
        return invokeStaticBooleanStringMethod(autoAdClass, "isAdReady", placementId)
    }

    /**
     * 尝试展示可自动插屏广告位
     */
    private fun invokeInterstitialAutoShow(activity: Activity?, placementId: String, showConfig: Any?): Boolean {
        val autoAdClass = getInterstitialAutoAdClass() ?: return false
        // A fresh event listener is built per show so its callbacks carry this placement id into
        // handleInterstitialCallback.
        val listener = createInterstitialAutoEventListenerProxy(placementId)
        if (interstitialAutoAdSupported == false || listener == null) {
            return false
        }

        val showMethods = autoAdClass.methods.filter { it.name == "show" }
        // First pass, only with a config: argument arrays are built for every show overload and
        // those that cannot be filled are dropped.
        val candidateFirst = showMethods.mapNotNull { method ->
            if (showConfig == null) return@mapNotNull null
            try {
                buildAutoInterstitialShowArgs(method.parameterTypes, activity, placementId, showConfig, listener)
                    ?.let { method to it }
            } catch (_: Throwable) {
                null
            }
        }

        // The first overload that runs without throwing wins; exceptions from the SDK are
        // swallowed and the next candidate is tried.
        for ((method, args) in candidateFirst) {
            try {
                method.isAccessible = true
                method.invoke(null, *args)
                return true
            } catch (_: Throwable) {
                // ignore and try fallback
            }
        }

        // Second pass without a config; a parameter typed as the config class then gets null from
        // the fallback branch.
        for (method in showMethods) {
            try {
                val args = buildAutoInterstitialShowArgs(
                    method.parameterTypes,
                    activity,
                    placementId,
                    null,
                    listener
                ) ?: continue
                method.isAccessible = true
                method.invoke(null, *args)
                return true
            } catch (_: Throwable) {
                // ignore and try next
            }
        }
        return false
    }

    /**
     * 按参数类型为 show 方法拼装实参；无法填充基本类型参数或没有广告位 ID 参数时返回 null
     */
    private fun buildAutoInterstitialShowArgs(
        parameterTypes: Array<Class<*>>,
        activity: Activity?,
        placementId: String,
        showConfig: Any?,
        eventListener: Any?
    ): Array<Any?>? {
        // Example: (Activity, String, config, listener) yields [activity, id, config, listener]; a
        // second String parameter receives null.
        val args: Array<Any?> = Array(parameterTypes.size) { null }
        var hasPlacement = false
        for (i in parameterTypes.indices) {
            args[i] = when {
                // Context comes first, so an Activity parameter receives the activity, which may
                // be null.
                android.content.Context::class.java.isAssignableFrom(parameterTypes[i]) -> activity
                parameterTypes[i] == String::class.java && !hasPlacement -> {
                    hasPlacement = true
                    placementId
                }
                // A plain Object parameter also matches here and receives the config whenever one
                // is present.
                showConfig != null && parameterTypes[i].isAssignableFrom(showConfig.javaClass) -> showConfig
                // The proxy implements only the listener interface, so the parameter is tested
                // against that interface.
                eventListener != null && (
                    parameterTypes[i].isAssignableFrom(eventListener.javaClass.interfaces.firstOrNull() ?: eventListener.javaClass)
                    ) -> eventListener
                java.util.Map::class.java.isAssignableFrom(parameterTypes[i]) -> hashMapOf<Any, Any>()
                parameterTypes[i] == Boolean::class.javaPrimitiveType || parameterTypes[i] == java.lang.Boolean::class.java -> false
                parameterTypes[i] == Int::class.javaPrimitiveType || parameterTypes[i] == java.lang.Integer::class.java -> 0
                parameterTypes[i] == Long::class.javaPrimitiveType || parameterTypes[i] == java.lang.Long::class.java -> 0L
                parameterTypes[i] == Float::class.javaPrimitiveType || parameterTypes[i] == java.lang.Float::class.java -> 0f
                parameterTypes[i] == Double::class.javaPrimitiveType || parameterTypes[i] == java.lang.Double::class.java -> 0.0
                // Other primitives such as char, byte or short reject the overload.
                parameterTypes[i].isPrimitive -> return null
                else -> null
            }
        }
        // An overload without a String parameter cannot receive the placement id and is rejected.
        return if (hasPlacement) args else null
    }

    /**
     * A cache hit also becomes the current interstitial and the default placement.
     */
    private fun getOrCreateInterstitialAd(placementId: String): Any? {
        interstitialAds[placementId]?.let {
            interstitialAd = it
            interstitialPlacementId = placementId
            return it
        }
        val interstitialClass = findClass("com.anythink.interstitial.api.ATInterstitial") ?: return null
        val ad = createAdInstance(interstitialClass, placementId, "interstitial") ?: return null
        interstitialPlacementId = placementId
        interstitialAd = ad
        interstitialAds[placementId] = ad
        // A new object starts not ready, and its listener is bound to this placement so callbacks
        // update the right entry.
        interstitialReadyByPlacement[placementId] = false
        setListener(ad, "setAdListener", createInterstitialListenerProxy(placementId))
        return ad
    }

    /**
     * Same reuse rule as rewarded: only an object for the same placement is returned.
     */
    private fun getOrCreateSplashAd(placementId: String): Any? {
        if (splashAd != null && placementId == splashPlacementId) {
            return splashAd
        }
        val splashClass = findClass("com.anythink.splashad.api.ATSplashAd") ?: return null
        val splash = createAdInstance(splashClass, placementId, "splash") ?: return null
        splashPlacementId = placementId
        splashAd = splash
        setListener(splash, "setAdListener", createSplashListenerProxy())
        return splash
    }

    /**
     * Reuses the banner only for the same placement; otherwise destroyBanner removes the old view
     * and container first, so showBannerAd then creates a new container.
     */
    private fun getOrCreateBannerAd(position: String, placementId: String): Any? {
        val current = getBannerAd(position)
        val currentPlacement = getBannerPlacementId(position)
        if (current != null && placementId == currentPlacement) return current

        destroyBanner(position)

        val bannerViewClass = findClass("com.anythink.banner.api.ATBannerView") ?: return null
        // Requires a (Context) constructor; NoSuchMethodException goes to the caller's catch, and
        // the view is built with the application context.
        val constructor = bannerViewClass.getDeclaredConstructor(android.content.Context::class.java)
        constructor.isAccessible = true
        val banner = constructor.newInstance(reactApplicationContext)

        // Without setPlacementId(String) null is returned and the new view is dropped, leaving the
        // position's fields cleared.
        val setPlacementMethod = bannerViewClass.methods.firstOrNull {
            it.name == "setPlacementId" && it.parameterTypes.size == 1 && it.parameterTypes[0] == String::class.java
        } ?: return null
        setPlacementMethod.isAccessible = true
        setPlacementMethod.invoke(banner, placementId)
        setListener(banner, "setBannerAdListener", createBannerListenerProxy(position))

        // Only "top" and "bottom" are stored; callers pass positions already normalised.
        when (position) {
            "top" -> {
                bannerTopPlacementId = placementId
                bannerTopAd = banner
            }
            "bottom" -> {
                bannerBottomPlacementId = placementId
                bannerBottomAd = banner
            }
        }
        return banner
    }

    private fun getOrCreateNativeAd(placementId: String): Any? {
        if (nativeAd != null && placementId == nativePlacementId) {
            return nativeAd
        }
        // ATNative is preferred; ATNativeAd is tried when it cannot be loaded.
        val nativeClass = findClass(
            "com.anythink.nativead.api.ATNative",
            "com.anythink.nativead.api.ATNativeAd"
        ) ?: return null
        val native = createAdInstance(nativeClass, placementId, "native") ?: return null
        nativePlacementId = placementId
        nativeAd = native
        setListener(native, "setAdListener", createNativeListenerProxy())
        return native
    }

    /**
     * Every interface method is routed by name to handleRewardedCallback; the handler returns
     * null, which suits void listener methods.
     */
    private fun createRewardedListenerProxy(): Any? {
        val listenerClass = findClass("com.anythink.rewardvideo.api.ATRewardVideoListener") ?: return null
        return Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { _: Any?, method: Method, args: Array<out Any>? ->
            handleRewardedCallback(method.name, args)
            null
        }
    }

    /**
     * The placement id is captured so callbacks update the per-placement ready map.
     */
    private fun createInterstitialListenerProxy(placementId: String): Any? {
        val listenerClass = findClass("com.anythink.interstitial.api.ATInterstitialListener") ?: return null
        return Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { _: Any?, method: Method, args: Array<out Any>? ->
            handleInterstitialCallback(placementId, method.name, args)
            null
        }
    }

    private fun createInterstitialAutoLoadListenerProxy(): Any? {
        val listenerClass = findClass("com.anythink.interstitial.api.ATInterstitialAutoLoadListener") ?: return null
        // Proxy.newProxyInstance accepts only interfaces, so a non-interface type marks auto ads
        // unsupported instead of failing later.
        if (!listenerClass.isInterface) {
            Log.w(TAG, "ATInterstitialAutoLoadListener is not an interface; disable interstitial auto listener proxy")
            interstitialAutoAdSupported = false
            return null
        }
        return Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { _: Any?, method: Method, args: Array<out Any>? ->
            handleInterstitialAutoLoadCallback(method.name, args)
            null
        }
    }

    /**
     * Uses the same interface check as the load listener and sends events through the normal
     * interstitial handler.
     */
    private fun createInterstitialAutoEventListenerProxy(placementId: String): Any? {
        val listenerClass = findClass("com.anythink.interstitial.api.ATInterstitialAutoEventListener") ?: return null
        if (!listenerClass.isInterface) {
            interstitialAutoAdSupported = false
            return null
        }
        return Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { _: Any?, method: Method, args: Array<out Any>? ->
            handleInterstitialCallback(placementId, method.name, args)
            null
        }
    }

    /**
     * Splash callbacks drive splashShowing, the timeout and container removal.
     */
    private fun createSplashListenerProxy(): Any? {
        val listenerClass = findClass("com.anythink.splashad.api.ATSplashAdListener") ?: return null
        return Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { _: Any?, method: Method, args: Array<out Any>? ->
            handleSplashCallback(method.name, args)
            null
        }
    }

    /**
     * The position is captured so callbacks update the right banner's flags and container.
     */
    private fun createBannerListenerProxy(position: String): Any? {
        val listenerClass = findClass("com.anythink.banner.api.ATBannerListener") ?: return null
        return Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { _: Any?, method: Method, args: Array<out Any>? ->
            handleBannerCallback(position, method.name, args)
            null
        }
    }

    private fun createNativeListenerProxy(): Any? {
        // The two listener names are tried in order.
        val listenerClass = findClass(
            "com.anythink.nativead.api.ATNativeAdListener",
            "com.anythink.nativead.api.ATNativeNetworkListener"
        ) ?: return null
        return Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { _: Any?, method: Method, args: Array<out Any>? ->
            handleNativeCallback(method.name, args)
            null
        }
    }

    private fun handleRewardedCallback(methodName: String, args: Array<out Any>?) {
        // Branch order matters since names overlap: the reward branch comes last because names
        // such as onRewardedVideoAdClosed also contain "reward" and must hit close first.
        val name = methodName.lowercase(Locale.getDefault())
        val meta = extractRevenueMeta(args)
        when {
            name.contains("loaded") -> {
                rewardedReady = true
                emitAdSimpleEvent("onAdLoaded", "rewarded")
            }
            // For example onRewardedVideoAdPlayFailed matches isShowFailMethod through "video"
            // plus "playfail".
            isLoadFailMethod(name) -> {
                rewardedReady = false
                val error = parseError(args)
                emitAdFailed("rewarded", "load", error.message, error.code)
            }
            isShowFailMethod(name) -> {
                val error = parseError(args)
                emitAdFailed("rewarded", "show", error.message, error.code)
            }
            // A name such as onRewardedVideoAdPlayStart lands here; new revenue data replaces the
            // stored one only when present.
            name.contains("show") || name.contains("start") -> {
                lastRewardedRevenueMeta = meta ?: lastRewardedRevenueMeta
                emitAdSimpleEvent("onAdShown", "rewarded", null, null, lastRewardedRevenueMeta)
            }
            name.contains("click") -> {
                emitAdSimpleEvent("onAdClicked", "rewarded", null, null, meta ?: lastRewardedRevenueMeta)
            }
            name.contains("close") -> {
                rewardedReady = false
                rewardedGrantedInCurrentShow = false
                emitAdSimpleEvent("onAdClosed", "rewarded", null, null, meta ?: lastRewardedRevenueMeta)
                // Cleared after emitting so the next show starts without old revenue data.
                lastRewardedRevenueMeta = null
            }
            name.contains("reward") -> {
                // Duplicate reward callbacks within one show are ignored until close or the next
                // show resets the flag.
                if (!rewardedGrantedInCurrentShow) {
                    rewardedGrantedInCurrentShow = true
                    lastRewardedRevenueMeta = meta ?: lastRewardedRevenueMeta
                    emitAdSimpleEvent("onAdRewarded", "rewarded", null, null, lastRewardedRevenueMeta)
                }
            }
        }
    }

  private fun handleInterstitialCallback(placementId: String, methodName: String, args: Array<out Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    var meta = extractRevenueMeta(args)
    // The placement id is added when missing, so every interstitial event carries one and is sent
    // as a map.
    meta = ensureRevenuePlacementId(meta, placementId)
    when {
      method.contains("loaded") -> {
        interstitialReady = true
        interstitialReadyByPlacement[placementId] = true
        emitAdSimpleEvent("onAdLoaded", AD_INTERSTITIAL, revenueMeta = meta)
      }
      // For example onInterstitialAdLoadFail has "load" and "fail" but not "loaded", so it lands
      // here.
      isLoadFailMethod(method) -> {
        interstitialReady = false
        interstitialReadyByPlacement[placementId] = false
        val err = parseError(args)
        emitAdFailed(AD_INTERSTITIAL, "load", err.message, err.code)
      }
      isShowFailMethod(method) -> {
        val err = parseError(args)
        emitAdFailed(AD_INTERSTITIAL, "show", err.message, err.code)
      }
      // Names with "video", such as a video start callback, count as shown; video errors were
      // already caught by isShowFailMethod.
      method.contains("show") || method.contains("video") -> {
        emitAdSimpleEvent("onAdShown", AD_INTERSTITIAL, revenueMeta = meta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_INTERSTITIAL, revenueMeta = meta)
      }
      else -> {
        // Close and dismiss are handled in else because earlier branches take names that contain
        // show, click or load.
        if (method.contains("close") || method.contains("dismiss")) {
          interstitialReady = false
          interstitialReadyByPlacement[placementId] = false
          emitAdSimpleEvent("onAdClosed", AD_INTERSTITIAL, revenueMeta = meta)
        }
      }
    }
  }

  private fun handleInterstitialAutoLoadCallback(methodName: String, args: Array<out Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    // The placement comes from the first String argument, else the default, else "", and a blank
    // id leaves the per-placement map untouched.
    val placementId = firstStringArg(args) ?: interstitialPlacementId ?: ""
    val meta = ensureRevenuePlacementId(extractRevenueMeta(args), placementId)
    when {
      method.contains("loaded") -> {
        interstitialReady = true
        if (placementId.isNotBlank()) {
          interstitialReadyByPlacement[placementId] = true
        }
        emitAdSimpleEvent("onAdLoaded", AD_INTERSTITIAL, revenueMeta = meta)
      }
      isLoadFailMethod(method) -> {
        interstitialReady = false
        if (placementId.isNotBlank()) {
          interstitialReadyByPlacement[placementId] = false
        }
        // parseAutoCallbackError keeps a String placement id argument from being read as the error
        // message.
        val err = parseAutoCallbackError(args)
        emitAdFailed(AD_INTERSTITIAL, "load", err.message, err.code)
      }
    }
  }

  private fun handleSplashCallback(methodName: String, args: Array<out Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    val revenueMeta = extractRevenueMeta(args)
    when {
      method.contains("loaded") -> {
        splashReady = true
        emitAdSimpleEvent("onAdLoaded", AD_SPLASH)
      }
      // A name with "timeout" counts as a load failure: flags drop, the pending timeout is
      // cancelled and the container is removed.
      isLoadFailMethod(method) || method.contains("timeout") -> {
        splashReady = false
        splashShowing = false
        cancelSplashTimeout()
        removeSplashContainerSafe()
        val err = parseError(args)
        emitAdFailed(AD_SPLASH, "load", err.message, err.code)
      }
      isShowFailMethod(method) -> {
        splashShowing = false
        cancelSplashTimeout()
        removeSplashContainerSafe()
        val err = parseError(args)
        emitAdFailed(AD_SPLASH, "show", err.message, err.code)
      }
      // The SDK's own show callback restarts the timeout from this moment.
      method.contains("show") -> {
        splashShowing = true
        scheduleSplashTimeout()
        emitAdSimpleEvent("onAdShown", AD_SPLASH, revenueMeta = revenueMeta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_SPLASH, revenueMeta = revenueMeta)
      }
      // Normal end of a splash; removal is posted, so it is done on the main thread whichever
      // thread the callback came on.
      method.contains("close") || method.contains("dismiss") -> {
        splashShowing = false
        splashReady = false
        cancelSplashTimeout()
        removeSplashContainerSafe()
        emitAdSimpleEvent("onAdClosed", AD_SPLASH, revenueMeta = revenueMeta)
      }
    }
  }

  private fun handleBannerCallback(position: String, methodName: String, args: Array<out Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    val revenueMeta = extractRevenueMeta(args)
    Log.d(TAG, "[banner/$position] callback=$methodName")

    when {
      // Auto-refresh counts as loaded and shows the container again.
      method.contains("loaded") || method.contains("autorefreshed") -> {
        setBannerReady(position, true)
        setBannerContainerVisible(position, true)
        emitAdSimpleEvent("onAdLoaded", AD_BANNER, position, revenueMeta = revenueMeta)
      }
      // Looser than isLoadFailMethod: any name with "fail" or "error", e.g. an auto-refresh
      // failure, hides the container and is reported at stage "load".
      method.contains("fail") || method.contains("error") -> {
        setBannerReady(position, false)
        setBannerContainerVisible(position, false)
        val err = parseError(args)
        Log.e(TAG, "[banner/$position] load failed detail: code=${err.code ?: ""}, message=${err.message}")
        emitAdFailed(AD_BANNER, "load", "[$position] ${err.message}", err.code)
      }
      // The show event waits for a measured height so JS can reserve space.
      method.contains("show") -> {
        setBannerReady(position, true)
        setBannerContainerVisible(position, true)
        emitBannerShownWithMeasuredHeight(position, revenueMeta = revenueMeta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_BANNER, position, revenueMeta = revenueMeta)
      }
      // A close hides the container but keeps the view attached.
      method.contains("close") -> {
        setBannerReady(position, false)
        setBannerContainerVisible(position, false)
        emitAdSimpleEvent("onAdClosed", AD_BANNER, position, revenueMeta = revenueMeta)
      }
    }
  }

  private fun handleNativeCallback(methodName: String, args: Array<out Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    val revenueMeta = extractRevenueMeta(args)
    when {
      method.contains("loaded") -> {
        nativeReady = true
        emitAdSimpleEvent("onAdLoaded", AD_NATIVE)
      }
      isLoadFailMethod(method) -> {
        nativeReady = false
        val err = parseError(args)
        emitAdFailed(AD_NATIVE, "load", err.message, err.code)
      }
      isShowFailMethod(method) -> {
        val err = parseError(args)
        emitAdFailed(AD_NATIVE, "show", err.message, err.code)
      }
      // Impression callbacks count as shown for native ads.
      method.contains("impress") || method.contains("show") -> {
        emitAdSimpleEvent("onAdShown", AD_NATIVE, revenueMeta = revenueMeta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_NATIVE, revenueMeta = revenueMeta)
      }
      else -> {
        if (method.contains("close") || method.contains("dismiss")) {
          nativeReady = false
          emitAdSimpleEvent("onAdClosed", AD_NATIVE, revenueMeta = revenueMeta)
        }
      }
    }
  }

  /**
   * Examples: "onadloadfail" and "onnativeadloaderror" match, "onadloaded" does not.
   */
  private fun isLoadFailMethod(name: String): Boolean {
    return (name.contains("load") && (name.contains("fail") || name.contains("error"))) ||
      name.contains("onadloadfail") ||
      name.contains("onadfailedtoload")
  }

  /**
   * Besides show with fail or error, video play failures and video errors also count as show
   * failures.
   */
  private fun isShowFailMethod(name: String): Boolean {
    return (name.contains("show") && (name.contains("fail") || name.contains("error"))) ||
      (name.contains("video") && (name.contains("playfail") || name.contains("error"))) ||
      name.contains("onadshowfail") ||
      name.contains("onadfailedtoshow")
  }

  /**
   * Events are dropped when no React instance is active; without position, height or revenue the
   * body is just the adType string, otherwise a map, so JS listeners must handle both shapes.
   */
  private fun emitAdSimpleEvent(
    eventName: String,
    adType: String,
    position: String? = null,
    height: Double? = null,
    revenueMeta: RevenueMeta? = null,
  ) {
    if (!reactContext.hasActiveReactInstance()) {
      return
    }
    // Example: rewarded onAdLoaded sends "rewarded", while interstitial events always send a map
    // because a placement id is added to their revenue data.
    if (position.isNullOrBlank() && height == null && revenueMeta == null) {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, adType)
      return
    }

    val payload = Arguments.createMap().apply {
      putString("adType", adType)
      if (!position.isNullOrBlank()) {
        putString("position", position)
      }
      if (height != null) {
        putDouble("height", height)
      }
      putRevenueMeta(this, revenueMeta)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)
  }

  /**
   * "error" falls back to "unknown error" and "code" is written only when non-blank.
   */
  private fun emitAdFailed(adType: String, stage: String, message: String?, code: String?) {
    if (!reactContext.hasActiveReactInstance()) {
      return
    }

    val payload = Arguments.createMap().apply {
      putString("adType", adType)
      putString("stage", stage)
      putString("error", message ?: "unknown error")
      if (!code.isNullOrBlank()) {
        putString("code", code)
      }
    }

    val event = if (stage == "show") "onAdFailedToShow" else "onAdFailedToLoad"
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, payload)
  }

  /**
   * Arguments are scanned in order and the first one that yields any revenue value wins.
   */
  private fun extractRevenueMeta(args: Array<out Any?>?): RevenueMeta? {
    if (args.isNullOrEmpty()) return null
    for (arg in args) {
      val meta = extractRevenueMeta(arg)
      if (meta != null && meta.hasAnyValue()) {
        return meta
      }
    }
    return null
  }

  /**
   * An existing placement id is kept; meta with ecpm 1.2 and id "P1" becomes a copy with
   * placementId "P1", and a blank id returns meta unchanged.
   */
  private fun ensureRevenuePlacementId(meta: RevenueMeta?, placementId: String?): RevenueMeta? {
    val pid = placementId?.takeIf { it.isNotBlank() } ?: return meta
    if (meta == null) {
      return RevenueMeta(placementId = pid)
    }
    if (!meta.placementId.isNullOrBlank()) {
      return meta
    }
    return meta.copy(placementId = pid)
  }

  /**
   * Throwables never count as revenue sources; maps are read by key, any other object through
   * getter methods.
   */
  private fun extractRevenueMeta(source: Any?): RevenueMeta? {
    if (source == null || source is Throwable) {
      return null
    }

    // Alternate spellings are tried per field, e.g. {"eCPM": "12.5"} gives ecpm 12.5 through
    // asDouble.
    if (source is Map<*, *>) {
      val meta = RevenueMeta(
        ecpm = asDouble(source["ecpm"] ?: source["eCPM"]),
        publisherRevenue = asDouble(source["publisherRevenue"] ?: source["revenue"]),
        currency = asString(source["currency"] ?: source["ecpmCurrency"]),
        ecpmPrecision = asString(source["ecpmPrecision"] ?: source["precision"]),
        networkFirmId = asString(source["networkFirmId"] ?: source["network_firm_id"]),
        networkName = asString(source["networkName"] ?: source["network_name"]),
        adSourceId = asString(source["adSourceId"] ?: source["adsourceId"] ?: source["adsource_id"]),
        placementId = asString(source["placementId"]),
        networkPlacementId = asString(source["networkPlacementId"] ?: source["network_placement_id"]),
        adUnitId = asString(source["adUnitId"] ?: source["adunitId"] ?: source["adunit_id"]),
        adUnitFormat = asString(source["adUnitFormat"] ?: source["adunitFormat"] ?: source["adunit_format"]),
        adSourceIndex = asString(source["adSourceIndex"] ?: source["adsourceIndex"] ?: source["adsource_index"]),
        showId = asString(source["showId"] ?: source["impressionId"]),
      )
      return if (meta.hasAnyValue()) meta else null
    }

    // Each field tries several getter names and takes the first non-null result; an object with
    // none of them gives null.
    val meta = RevenueMeta(
      ecpm = asDouble(invokeAnyNoArg(source, "getEcpm", "getECPM", "getEcpmValue")),
      publisherRevenue = asDouble(invokeAnyNoArg(source, "getPublisherRevenue", "getRevenue", "getRevenueValue")),
      currency = asString(invokeAnyNoArg(source, "getCurrency", "getEcpmCurrency")),
      ecpmPrecision = asString(
        invokeAnyNoArg(source, "getEcpmPrecision", "getPrecision", "getPublisherRevenuePrecision")
      ),
      networkFirmId = asString(invokeAnyNoArg(source, "getNetworkFirmId", "getNetworkFirmID")),
      networkName = asString(invokeAnyNoArg(source, "getNetworkName", "getNetworkFirmName")),
      adSourceId = asString(invokeAnyNoArg(source, "getAdSourceId", "getAdsourceId", "getAdsourceID")),
      placementId = asString(invokeAnyNoArg(source, "getPlacementId", "getPlacementID")),
      networkPlacementId = asString(
        invokeAnyNoArg(source, "getNetworkPlacementId", "getNetworkPlacementID")
      ),
      adUnitId = asString(invokeAnyNoArg(source, "getAdUnitId", "getAdunitId", "getAdunitID", "getAdUnitID")),
      adUnitFormat = asString(invokeAnyNoArg(source, "getAdUnitFormat", "getAdunitFormat", "getAdunitFormatName")),
      adSourceIndex = asString(invokeAnyNoArg(source, "getAdSourceIndex", "getAdsourceIndex", "getAdsourceIndexString")),
      showId = asString(invokeAnyNoArg(source, "getShowId", "getShowID", "getImpressionId")),
    )
    return if (meta.hasAnyValue()) meta else null
  }

  /**
   * ecpm and revenue are written under two keys each for JS compatibility, and blank strings are
   * skipped.
   */
  private fun putRevenueMeta(payload: WritableMap, meta: RevenueMeta?) {
    if (meta == null) {
      return
    }
    meta.ecpm?.let {
      payload.putDouble("eCPM", it)
      payload.putDouble("ecpm", it)
    }
    meta.publisherRevenue?.let {
      payload.putDouble("publisherRevenue", it)
      payload.putDouble("revenue", it)
    }
    if (!meta.currency.isNullOrBlank()) {
      payload.putString("currency", meta.currency)
    }
    if (!meta.ecpmPrecision.isNullOrBlank()) {
      payload.putString("ecpmPrecision", meta.ecpmPrecision)
    }
    if (!meta.networkFirmId.isNullOrBlank()) {
      payload.putString("networkFirmId", meta.networkFirmId)
    }
    if (!meta.networkName.isNullOrBlank()) {
      payload.putString("networkName", meta.networkName)
    }
    if (!meta.adSourceId.isNullOrBlank()) {
      payload.putString("adSourceId", meta.adSourceId)
    }
    if (!meta.placementId.isNullOrBlank()) {
      payload.putString("placementId", meta.placementId)
    }
    if (!meta.networkPlacementId.isNullOrBlank()) {
      payload.putString("networkPlacementId", meta.networkPlacementId)
    }
    if (!meta.adUnitId.isNullOrBlank()) {
      payload.putString("adUnitId", meta.adUnitId)
    }
    if (!meta.adUnitFormat.isNullOrBlank()) {
      payload.putString("adUnitFormat", meta.adUnitFormat)
    }
    if (!meta.adSourceIndex.isNullOrBlank()) {
      payload.putString("adSourceIndex", meta.adSourceIndex)
    }
    if (!meta.showId.isNullOrBlank()) {
      payload.putString("showId", meta.showId)
    }
  }

  /**
   * A getter that is missing, throws or returns null is skipped and the next name is tried, e.g.
   * getEcpm returning null leads to getECPM.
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

  /**
   * Numbers convert directly, text is trimmed and parsed: " 3.5 " gives 3.5, "abc" gives null.
   */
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
    return value.toString().trim().toDoubleOrNull()
  }

  /**
   * Trims the string form and returns null when empty, e.g. 42 gives "42" and "  " gives null.
   */
  private fun asString(value: Any?): String? {
    val text = value?.toString()?.trim()
    if (text.isNullOrEmpty()) {
      return null
    }
    return text
  }

  /**
   * Uses the first non-null argument; code getters count only when they return String, so an int
   * getCode is skipped and the code stays null.
   */
  private fun parseError(args: Array<out Any?>?): ParsedError {
    if (args.isNullOrEmpty()) {
      return ParsedError("unknown error", null)
    }

    val errorSource = args.firstOrNull { it != null } ?: return ParsedError("unknown error", null)
    if (errorSource is Throwable) {
      return ParsedError(errorSource.message ?: errorSource.javaClass.simpleName, null)
    }

    val code = invokeStringNoArg(errorSource, "getCode")
      ?: invokeStringNoArg(errorSource, "getCodeId")
      ?: invokeStringNoArg(errorSource, "getErrorCode")
    // getFullErrorInfo is preferred, then getMessage, then toString, so the message is never null.
    val message = invokeStringNoArg(errorSource, "getFullErrorInfo")
      ?: invokeStringNoArg(errorSource, "getMessage")
      ?: errorSource.toString()

    return ParsedError(message, code)
  }

  /**
   * Returns the first String argument, or null when there is none or args is null.
   */
  private fun firstStringArg(args: Array<out Any?>?): String? {
    return args?.firstOrNull { it is String } as? String
  }

  /**
   * Example: ("P1", err) parses err; ("P1") alone falls back and yields message "P1".
   */
  private fun parseAutoCallbackError(args: Array<out Any?>?): ParsedError {
    if (args.isNullOrEmpty()) {
      return ParsedError("unknown error", null)
    }
    // Prefer non-string arguments as the error source; fall back to all arguments.
    val structuredArgs = args.filterNot { it is String }.toTypedArray()
    return parseError(if (structuredArgs.isNotEmpty()) structuredArgs else args)
  }

  /**
   * Requires exactly one String parameter and a boolean return; missing method gives false, a
   * throwing call is logged and gives false.
   */
  private fun invokeStaticBooleanStringMethod(targetClass: Class<*>, methodName: String, value: String): Boolean {
    val method = targetClass.methods.firstOrNull {
      it.name == methodName &&
        it.parameterTypes.size == 1 &&
        it.parameterTypes[0] == String::class.java &&
        (it.returnType == java.lang.Boolean.TYPE || it.returnType == java.lang.Boolean::class.java)
    } ?: return false
    return try {
      method.isAccessible = true
      method.invoke(null, value) as? Boolean ?: false
    } catch (t: Throwable) {
      Log.w(TAG, "invoke ${targetClass.name}.$methodName failed", t)
      false
    }
  }

  /**
   * Names are tried in order; an overload starting with two Strings gets (first, second), a
   * one-String overload gets first, and the first call that does not throw returns true whatever
   * it returned.
   */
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

  /**
   * Constructors are tried fewest parameters first, e.g. (Context, String) before (Context,
   * String, Map); the first that builds arguments and instantiates wins, and each failure is
   * logged.
   */
  private fun createAdInstance(adClass: Class<*>, placementId: String, adType: String): Any? {
    val ctors = adClass.declaredConstructors
      .sortedBy { it.parameterTypes.size }
    if (ctors.isEmpty()) {
      Log.e(TAG, "[$adType] no constructor found for ${adClass.name}")
      return null
    }

    for (ctor in ctors) {
      try {
        val argsForCtor = buildCtorArgs(ctor.parameterTypes, placementId) ?: continue
        ctor.isAccessible = true
        val instance = ctor.newInstance(*argsForCtor)
        Log.i(TAG, "[$adType] constructor matched: ${constructorSignature(ctor.parameterTypes)}")
        return instance
      } catch (t: Throwable) {
        Log.e(TAG, "[$adType] constructor failed: ${constructorSignature(ctor.parameterTypes)}", t)
      }
    }

    Log.e(TAG, "[$adType] all constructors failed for ${adClass.name}")
    return null
  }

  // Only the first String parameter receives the placement id; unsupported primitives reject the constructor.
  private fun buildCtorArgs(parameterTypes: Array<Class<*>>, placementId: String): Array<Any?>? {
    // Context parameters get the application context, Maps an empty HashMap, numbers and booleans
    // zero or false, other references null; (Context, String, String) yields [appContext, id, ""].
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

  /**
   * Produces strings such as "(android.content.Context, java.lang.String)", or "()" for no
   * parameters.
   */
  private fun constructorSignature(parameterTypes: Array<Class<*>>): String {
    if (parameterTypes.isEmpty()) {
      return "()"
    }
    return parameterTypes.joinToString(prefix = "(", postfix = ")") { it.name }
  }

  /**
   * Reports requested names, whether a class resolved, its declared constructors and whether load,
   * loadAd, show, isAdReady and setAdListener exist.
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

  /**
   * Log-only counterpart of buildClassDiagnosticMap, used during init.
   */
  private fun logAdClassProbe(adType: String, vararg classNames: String) {
    val clazz = findClass(*classNames)
    if (clazz == null) {
      Log.w(TAG, "[$adType] class not found in candidates: ${classNames.joinToString(",")}")
      return
    }

    val ctorSummary = clazz.declaredConstructors.joinToString(separator = " | ") { ctor ->
      constructorSignature(ctor.parameterTypes)
    }
    val methods = clazz.methods.map { it.name }.toSet()

    Log.i(TAG, "[$adType] class resolved: ${clazz.name}")
    Log.i(TAG, "[$adType] constructors: $ctorSummary")
    Log.i(
      TAG,
      "[$adType] methods probe: load=${methods.contains("load")}, loadAd=${methods.contains("loadAd")}, " +
        "show=${methods.contains("show")}, isAdReady=${methods.contains("isAdReady")}, " +
        "setAdListener=${methods.contains("setAdListener")}",
    )
  }

  /**
   * A null listener or a missing one-parameter setter silently leaves the ad without events;
   * exceptions from the setter reach the caller.
   */
  private fun setListener(target: Any, methodName: String, listener: Any?) {
    if (listener == null) {
      return
    }
    val method = target.javaClass.methods.firstOrNull {
      it.name == methodName && it.parameterTypes.size == 1
    } ?: return

    method.isAccessible = true
    method.invoke(target, listener)
  }

  /**
   * A null or empty map does nothing; otherwise setLocalExtra(Map) is required and failures only
   * log.
   */
  private fun applyLocalExtra(target: Any, localExtra: ReadableMap?) {
    val map = readableMapToHashMap(localExtra)
    if (map.isEmpty()) {
      return
    }

    val method = target.javaClass.methods.firstOrNull {
      it.name == "setLocalExtra" &&
        it.parameterTypes.size == 1 &&
        Map::class.java.isAssignableFrom(it.parameterTypes[0])
    }
    if (method == null) {
      Log.w(TAG, "setLocalExtra(Map) not found on ${target.javaClass.name}")
      return
    }

    try {
      method.isAccessible = true
      method.invoke(target, map)
    } catch (t: Throwable) {
      Log.w(TAG, "setLocalExtra failed", t)
    }
  }

  /**
   * Keys are normalised, nulls skipped, and whole numbers become Long, e.g. 3.0 gives 3L while 2.5
   * stays a Double.
   */
  private fun readableMapToHashMap(map: ReadableMap?): HashMap<String, Any> {
    val out = HashMap<String, Any>()
    if (map == null) {
      return out
    }

    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val keyRaw = iterator.nextKey()
      val key = normalizeLocalExtraKey(keyRaw)
      when (map.getType(keyRaw)) {
        ReadableType.Null -> Unit
        ReadableType.Boolean -> out[key] = map.getBoolean(keyRaw)
        ReadableType.Number -> {
          val number = map.getDouble(keyRaw)
          out[key] = if (number % 1.0 == 0.0) number.toLong() else number
        }
        ReadableType.String -> map.getString(keyRaw)?.let { out[key] = it }
        else -> out[key] = map.toString()
      }
    }
    return out
  }

  /**
   * Only USER_ID and USER_CUSTOM_DATA are mapped to SDK key constants; other keys pass through
   * unchanged.
   */
  private fun normalizeLocalExtraKey(key: String): String {
    return when (key) {
      "USER_ID" -> resolveAtAdConstKey("USER_ID", "user_id")
      "USER_CUSTOM_DATA" -> resolveAtAdConstKey("USER_CUSTOM_DATA", "user_custom_data")
      else -> key
    }
  }

  /**
   * Reads a public static String field of ATAdConst$KEY, returning the fallback when the class or
   * field is missing, not a String or reading throws.
   */
  private fun resolveAtAdConstKey(fieldName: String, fallback: String): String {
    return try {
      val clazz = findClass("com.anythink.core.api.ATAdConst\$KEY") ?: return fallback
      val field = clazz.fields.firstOrNull { it.name == fieldName } ?: return fallback
      field.get(null) as? String ?: fallback
    } catch (_: Throwable) {
      fallback
    }
  }

  /**
   * Returns null unless scenarioId or showCustomExt is non-blank, and null when the builder is
   * missing or fails; callers treat null as "no config" and pick overloads without one.
   */
  private fun buildShowConfig(options: ReadableMap?): Any? {
    if (options == null) return null

    val scenarioId: String? =
      if (options.hasKey("scenarioId") && !options.isNull("scenarioId")) options.getString("scenarioId") else null
    val showCustomExt: String? =
      if (options.hasKey("showCustomExt") && !options.isNull("showCustomExt")) options.getString("showCustomExt") else null
    if (scenarioId.isNullOrBlank() && showCustomExt.isNullOrBlank()) {
      return null
    }

    return try {
      val builderClass = findClass("com.anythink.core.api.ATShowConfig\$Builder") ?: return null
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
      Log.w(TAG, "build ATShowConfig failed", t)
      null
    }
  }

  // Calls a single-String-argument builder method, looked up by name through reflection.
  private fun invokeBuilderString(builder: Any, methodName: String, value: String): Boolean {
    // The builder is changed in place, so the method's return value is ignored; a missing method
    // gives false, while exceptions reach buildShowConfig's catch.
    val method =
      builder.javaClass.methods.firstOrNull { m ->
        m.name == methodName &&
          m.parameterTypes.size == 1 &&
          m.parameterTypes[0] == String::class.java
      } ?: return false
    method.isAccessible = true
    method.invoke(builder, value)
    return true
  }

  /**
   * Used for banners, which take the config through setShowConfig instead of a show overload.
   */
  private fun applyShowConfig(target: Any, showConfig: Any?) {
    if (showConfig == null) return
    val m =
      target.javaClass.methods.firstOrNull { method ->
        method.name == "setShowConfig" &&
          method.parameterTypes.size == 1 &&
          method.parameterTypes[0].isAssignableFrom(showConfig::class.java)
      }
    if (m == null) {
      Log.w(TAG, "setShowConfig(ATShowConfig) not found on ${target.javaClass.name}")
      return
    }
    try {
      m.isAccessible = true
      m.invoke(target, showConfig)
    } catch (throwable: Throwable) {
      Log.w(TAG, "setShowConfig failed", throwable)
    }
  }

  /**
   * False only when no public zero-argument method exists; exceptions from the call propagate, and
   * callers wrap it in try.
   */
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
    // First pass needs a config and an overload with Activity first and a parameter accepting the
    // config; second pass tries (Activity, ViewGroup, ...), then (Activity, ...), then ().
    val methods = target.javaClass.methods.filter { it.name == "show" }

    methods.forEach { method ->
      try {
        val parameterTypes = method.parameterTypes
        val acceptsShowConfig =
          showConfig != null && parameterTypes.any { it.isAssignableFrom(showConfig::class.java) }
        val firstArgLooksLikeContext = parameterTypes.isNotEmpty() && Activity::class.java.isAssignableFrom(parameterTypes[0])
        if (showConfig != null && acceptsShowConfig && firstArgLooksLikeContext) {
          // When arguments cannot be built, e.g. a View parameter with no container, the next
          // overload is tried.
          val args = buildSplashShowArgs(parameterTypes, activity, container, showConfig) ?: return@forEach
          method.isAccessible = true
          method.invoke(target, *args)
          return true
        }
      } catch (_: Throwable) {}
    }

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

  /**
   * Activity is checked before the view types; show(Activity, ViewGroup, config) yields [activity,
   * container, config], Strings get "" and unsupported primitives reject the overload.
   */
  private fun buildSplashShowArgs(
    parameterTypes: Array<Class<*>>,
    activity: Activity,
    container: FrameLayout?,
    showConfig: Any?
  ): Array<Any?>? {
    val args = arrayOfNulls<Any?>(parameterTypes.size)
    for (index in parameterTypes.indices) {
      val parameterType = parameterTypes[index]
      when {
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
    // Exceptions from a show call are swallowed and the next overload is tried, so a throwing
    // show() can be followed by another show overload.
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

  /**
   * Tries show, showAd and render with an Activity or no arguments; the first call that does not
   * throw returns true.
   */
  private fun invokeNativeShow(target: Any, activity: Activity): Boolean {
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
    // Without a config nothing is fetched and the caller shows the ad object directly; the first
    // non-null result wins and failures are logged.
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
        Log.w(TAG, "getNativeAd(ATShowConfig) failed", throwable)
      }
    }
    return null
  }

  /**
   * A missing boolean method gives false and a null result reads as false; exceptions from the
   * call propagate to the caller.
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

  /**
   * Only methods returning exactly String count; missing methods and throwing calls both give
   * null.
   */
  private fun invokeStringNoArg(target: Any, methodName: String): String? {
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
   * Case-insensitive: "Top" gives "top", while "left" or null give null, which callers treat as
   * invalid.
   */
  private fun normalizeBannerPosition(position: String?): String? {
    val n = position?.lowercase(Locale.getDefault())
    if (n == "top") return "top"
    if (n == "bottom") return "bottom"
    return null
  }

  /**
   * Any position other than the two known ones gives null.
   */
  private fun getBannerPlacementId(position: String): String? =
    if (position == "top") bannerTopPlacementId else if (position == "bottom") bannerBottomPlacementId else null

  private fun getBannerAd(position: String): Any? =
    if (position == "top") bannerTopAd else if (position == "bottom") bannerBottomAd else null

  /**
   * Unknown positions are ignored.
   */
  private fun setBannerReady(position: String, ready: Boolean) {
    if (position == "top") {
      bannerTopReady = ready
    } else if (position == "bottom") {
      bannerBottomReady = ready
    }
  }

  private fun getBannerContainer(position: String): FrameLayout? =
    if (position == "top") bannerTopContainer else if (position == "bottom") bannerBottomContainer else null

  /**
   * An existing container is reused after refreshing its insets; a new one spans full width at
   * wrap height, pinned top or bottom in the decor view.
   */
  private fun ensureBannerContainer(activity: Activity, position: String): FrameLayout? {
    getBannerContainer(position)?.let { existing ->
      applyBannerContainerSystemInsets(activity, position, existing)
      return existing
    }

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
        // The container does not consume clicks, so touches around the banner reach the app below.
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

  /**
   * A View may have only one parent, so the banner is detached from any other parent before being
   * added, centred horizontally, to an emptied container.
   */
  private fun attachBannerToContainer(container: FrameLayout, bannerView: View) {
    val existingParent = bannerView.parent as? ViewGroup
    if (existingParent != null && existingParent != container) {
      existingParent.removeView(bannerView)
    }
    if (bannerView.parent != container) {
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
    // Brings the container above the other decor view children so the banner draws over the React
    // root.
    container.bringToFront()
  }

  /**
   * GONE keeps a hidden banner from taking space; showing reapplies insets using the current
   * activity.
   */
  private fun setBannerContainerVisible(position: String, visible: Boolean) {
    val container = getBannerContainer(position) ?: return
    container.visibility = if (visible) View.VISIBLE else View.GONE
    if (visible) {
      reactApplicationContext.currentActivity?.let { activity ->
        applyBannerContainerSystemInsets(activity, position, container)
      }
      container.bringToFront()
    }
  }

  /**
   * Insets become margins: with a 63 px status bar a top banner gets topMargin 63, and bottom
   * banners get the navigation bar height as bottomMargin.
   */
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
    params.topMargin = if (position == "top") topInset else 0
    params.bottomMargin = if (position == "bottom") bottomInset else 0
    params.leftMargin = 0
    params.rightMargin = 0
    container.layoutParams = params
    container.requestLayout()
  }

  /**
   * Emits height in dp, e.g. 150 px at density 2.5 gives 60.0; after the last retry a still
   * unmeasured banner is reported with height 0.0.
   */
  private fun emitBannerShownWithMeasuredHeight(
    position: String,
    attempt: Int = 0,
    revenueMeta: RevenueMeta? = null
  ) {
    val delayMs = if (attempt == 0) 0L else BANNER_HEIGHT_MEASURE_RETRY_DELAY_MS
    mainHandler.postDelayed(
      {
        val measuredPx = resolveBannerHeightPx(position)
        if (measuredPx > 0) {
          emitAdSimpleEvent("onAdShown", "banner", position, pxToDp(measuredPx), revenueMeta)
          return@postDelayed
        }

        if (attempt < BANNER_HEIGHT_MEASURE_MAX_ATTEMPTS) {
          emitBannerShownWithMeasuredHeight(position, attempt + 1, revenueMeta)
        } else {
          Log.w(
            TAG,
            "[banner/$position] banner shown but measured height is still 0 after retries"
          )
          emitAdSimpleEvent("onAdShown", "banner", position, 0.0, revenueMeta)
        }
      },
      delayMs
    )
  }

  /**
   * Takes the largest of the child's and container's laid-out and measured heights, or 0 when no
   * container exists.
   */
  private fun resolveBannerHeightPx(position: String): Int {
    val container = getBannerContainer(position) ?: return 0
    val child = container.getChildAt(0)
    val childHeight = maxOf(child?.height ?: 0, child?.measuredHeight ?: 0)
    val containerHeight = maxOf(container.height, container.measuredHeight)
    return maxOf(childHeight, containerHeight)
  }

  /* ---------------------------------------------------------------------- */
  /* UNITS / SYSTEM INSETS                                                   */
  /* ---------------------------------------------------------------------- */

  private fun pxToDp(px: Int): Double {
    // Non-positive sizes give 0.0 without reading the display density.
    if (px <= 0) return 0.0
    val density = reactApplicationContext.resources.displayMetrics.density
    return px.toDouble() / density
  }

  /**
   * Before API 30 the deprecated systemWindowInsetTop and stableInsetTop are used;
   * rootWindowInsets is null while the decor view is detached, giving 0.
   */
  @Suppress("DEPRECATION")
  private fun resolveTopSystemInset(activity: Activity): Int {
    val window = activity.window ?: return 0
    val decorView = window.decorView ?: return 0
    val windowInsets = decorView.rootWindowInsets

    // From API 30 the status bar inset is compared with the display cutout's safe top and the
    // larger one is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val topFromType =
          windowInsets
              ?.getInsets(android.view.WindowInsets.Type.statusBars())
              ?.top
              ?: 0
      val topFromCutout = windowInsets?.displayCutout?.safeInsetTop ?: 0
      return maxOf(topFromType, topFromCutout)
    }

    return maxOf(
        windowInsets?.systemWindowInsetTop ?: 0,
        windowInsets?.stableInsetTop ?: 0
    )
  }

  /**
   * Mirror of the top inset: navigation bars and cutout bottom on API 30+, deprecated bottom
   * insets before.
   */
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

    return maxOf(
        windowInsets?.systemWindowInsetBottom ?: 0,
        windowInsets?.stableInsetBottom ?: 0
    )
  }

  /* ---------------------------------------------------------------------- */
  /* BANNER CONTAINERS */
  /* ---------------------------------------------------------------------- */

  private fun destroyBanner(position: String) {
    // Calls destroy() on the ad, detaches its view, empties and removes the container and clears
    // the fields, each in its own try so one failure does not stop the rest; callers run it on the
    // main thread.
    val ad = getBannerAd(position)

    if (ad != null) {
      try {
        invokeNoArg(ad, "destroy")
      } catch (_: Throwable) {
      }
    }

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
    // A full-screen container that is clickable and focusable, so touches do not reach the app
    // beneath the splash; an existing one is reused.
    val existing = splashContainer
    if (existing != null) return existing

    val root = activity.window?.decorView as? ViewGroup ?: return null

    val container = FrameLayout(activity)
    container.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    container.isClickable = true
    container.isFocusable = true

    root.addView(container)
    splashContainer = container
    return container
  }

  private fun removeSplashContainerSafe() {
    // Posted so it can be called from SDK callback threads and the timeout; the field is read when
    // the task runs and cleared either way.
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
    // Both positions are torn down on the main thread.
    mainHandler.post {
      destroyBanner("top")
      destroyBanner("bottom")
    }
  }

  /* ---------------------------------------------------------------------- */
  /* SPLASH TIMEOUT */
  /* ---------------------------------------------------------------------- */

  private fun scheduleSplashTimeout() {
    // Cancelling first keeps at most one timeout pending.
    cancelSplashTimeout()
    mainHandler.postDelayed(splashTimeoutRunnable, splashTimeoutMs)
  }

  private fun cancelSplashTimeout() {
    // Matches the same Runnable instance and has no effect when none is pending.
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
    // Returns the first public or inherited method with that name and parameter count; getMethods
    // has no defined order, so overloads with equal counts may resolve to any of them.
    for (m in clazz.methods) {
      if (m.name == name && m.parameterTypes.size == paramCount) return m
    }
    return null
  }

  /**
   * Class.forName uses this class's loader and initialises the class; any Throwable, including
   * linkage errors, moves on to the next name.
   */
  private fun findClass(vararg names: String): Class<*>? {
    for (name in names) {
      try {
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
    // Example: result(false, "x", null, "load") gives {success: false, stage: "load", message:
    // "x"}.
    return Arguments.createMap().apply {
      putBoolean("success", success)
      putString("stage", stage)
      if (!message.isNullOrBlank()) putString("message", message)
      if (!code.isNullOrBlank()) putString("code", code)
    }
  }

  /**
   * Same shape as result plus a rewarded field, which every caller sets to false.
   */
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

  /**
   * The message is never null, since parseError always supplies text.
   */
  private data class ParsedError(
    val message: String,
    val code: String?,
  )

  /**
   * All fields are optional; copy() is used to add a placement id without changing the other
   * values.
   */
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
     * Numbers count when non-null, even 0.0, while strings count only when non-blank, so
     * RevenueMeta(currency = " ") has no value.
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
}

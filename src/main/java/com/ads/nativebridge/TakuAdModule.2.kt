package com.ads.nativebridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * Bridges ad calls from JavaScript to an ad SDK reached only by reflection, so ad objects are held
 * as Any. Each method shown settles its promise with resolve, failures included, and the result
 * map carries the message and code.
 */
class TakuAdModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val mainHandler = Handler(Looper.getMainLooper())

  private var splashAd: Any? = null
  private var splashPlacementId: String? = null
  private var splashReady: Boolean = false
  private var splashShowing: Boolean = false

  private val interstitialAds = mutableMapOf<String, Any>()
  private val interstitialReadyByPlacement = mutableMapOf<String, Boolean>()
  private val interstitialAutoPlacements = mutableSetOf<String>()

  private var interstitialAd: Any? = null
  private var interstitialPlacementId: String? = null
  private var interstitialReady: Boolean = false
  private var interstitialAutoAdSupported: Boolean? = null

  private var nativeAd: Any? = null
  private var nativePlacementId: String? = null
  private var nativeReady: Boolean = false

  private var rewardedAd: Any? = null
  private var rewardedPlacementId: String? = null

  @ReactMethod
  fun isInterstitialAdReady(placementId: String?, promise: Promise) {
    try {
      val resolved = resolveInterstitialPlacementId(placementId)
      // A per-placement instance wins. Otherwise the single interstitialAd is used, even if it was
      // created for another placement.
      val ad = resolved?.let { interstitialAds[it] } ?: interstitialAd
      val ready =
          when {
            ad != null -> invokeBooleanNoArg(ad, "isAdReady")
            // With no instance, the placement's cached flag is used, then the module-wide flag.
            resolved != null -> interstitialReadyByPlacement[resolved] ?: interstitialReady
            else -> interstitialReady
          }
      promise.resolve(ready)
    } catch (_: Throwable) {
      // A reflection failure reads as not ready rather than rejecting the promise.
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun initInterstitialAutoAd(placementIds: ReadableArray?, promise: Promise) {
    val ids =
        mutableListOf<String>().apply {
          placementIds?.let { array ->
            for (i in 0 until array.size()) {
              // Null and blank entries are dropped before distinct(), so repeated ids register
              // once. A null or empty array yields an empty list.
              array.getString(i)?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
          }
        }.distinct()
    promise.resolve(initInterstitialAutoAdPlacements(ids))
  }

  @ReactMethod
  fun entryInterstitialAutoAdScenario(
      placementId: String?,
      scenarioId: String?,
      promise: Promise
  ) {
    val resolved = resolveInterstitialPlacementId(placementId)
    // A blank id has already fallen back to interstitialPlacementId, so this fails only when no
    // default exists either.
    if (resolved.isNullOrBlank()) {
      promise.resolve(false)
      return
    }
    promise.resolve(invokeInterstitialAutoEntryScenario(resolved, scenarioId))
  }

  @ReactMethod
  fun isInterstitialAutoAdReady(placementId: String?, promise: Promise) {
    val resolved = resolveInterstitialPlacementId(placementId)
    if (resolved.isNullOrBlank()) {
      promise.resolve(false)
      return
    }
    promise.resolve(isInterstitialAutoAdReadyNow(resolved))
  }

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
      // Placements never passed to initInterstitialAutoAd are registered on first show. The init
      // result is ignored because the readiness check below decides.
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

  @ReactMethod
  fun loadSplashAd(placementId: String?, options: ReadableMap?, promise: Promise) {
    // Only null falls back to splashPlacementId. An empty string is kept and fails the blank
    // check, unlike the interstitial lookup, which also replaces blank ids.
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
      // The flag is cleared before loading so a true from an earlier load cannot satisfy
      // showSplashAd, which ORs it with isAdReady.
      splashReady = false
      val localExtra =
          if (options != null && options.hasKey("localExtra") && !options.isNull("localExtra")) {
            options.getMap("localExtra")
          } else {
            null
          }
      applyLocalExtra(splash, localExtra)
      // The second method name is tried only when the first call returns false.
      val loaded = invokeNoArg(splash, "loadAd") || invokeNoArg(splash, "load")
      if (!loaded) {
        emitAdFailed("splash", "load", "splash load method not found", null)
        promise.resolve(result(false, "splash load method not found", null, "load"))
        return
      }
      // Success means the load call was made. Completion is reported separately.
      promise.resolve(result(true, null, null, "load"))
    } catch (t: Throwable) {
      val err = parseError(arrayOf(t))
      emitAdFailed("splash", "load", err.message, err.code)
      promise.resolve(result(false, err.message, err.code, "load"))
    }
  }

  @ReactMethod
  fun showSplashAd(options: ReadableMap?, promise: Promise) {
    // Showing attaches views to the activity, so all of it runs on the main thread and the promise
    // is settled from there.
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
        // Either the SDK's own isAdReady or the module's flag is enough to proceed.
        val ready = invokeBooleanNoArg(splash, "isAdReady") || splashReady
        if (!ready) {
          emitAdFailed("splash", "show", "splash ad not ready", null)
          promise.resolve(showResult(false, false, "splash ad not ready", null, "show"))
          return@post
        }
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
        val shown = invokeSplashShow(splash, activity, container, showConfig)
        if (!shown) {
          // The container was created for this show, so it is removed when no show method worked,
          // and on any exception below.
          removeSplashContainerSafe()
          emitAdFailed("splash", "show", "no suitable show method for splash", null)
          promise.resolve(showResult(false, false, "no suitable show method for splash", null, "show"))
          return@post
        }
        // The timeout is scheduled only after a successful show.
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

  @ReactMethod
  fun isSplashAdReady(promise: Promise) {
    try {
      val splash = splashAd
      // When an instance exists, only the SDK's answer counts. The flag is used only before any
      // instance is created, unlike showSplashAd.
      val ready = if (splash != null) invokeBooleanNoArg(splash, "isAdReady") else splashReady
      promise.resolve(ready)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun showBannerAd(position: String?, placementId: String?, options: ReadableMap?, promise: Promise) {
    // Position, placement and activity are checked on the calling thread. Only view work is posted
    // to the main thread.
    val normalizedPosition = normalizeBannerPosition(position)
    if (normalizedPosition == null) {
      promise.resolve(showResult(false, false, "banner position invalid", "BANNER_POSITION_INVALID", "show"))
      return
    }
    // Only a null placementId falls back to the per-position default. A blank one fails below.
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
        // The banner must itself be a View to be attached. Otherwise the show stops before any
        // container is created.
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
        // Insets are applied before attaching so the banner never appears under system bars.
        applyBannerContainerSystemInsets(activity, normalizedPosition, container)
        attachBannerToContainer(container, bannerView)
        // The container is made visible and the ready flag reset before loading, so the banner
        // fills an on-screen slot when the load completes.
        setBannerContainerVisible(normalizedPosition, true)
        setBannerReady(normalizedPosition, false)
        val loaded = invokeNoArg(bannerAd, "loadAd") || invokeNoArg(bannerAd, "load")
        if (!loaded) {
          emitAdFailed("banner", "load", "[$normalizedPosition] banner load method not found", "BANNER_NOT_SUPPORTED")
          promise.resolve(showResult(false, false, "banner load method not found", "BANNER_NOT_SUPPORTED", "show"))
          return@post
        }
        // Resolves once loading has started. The banner may still fail to load afterwards.
        promise.resolve(showResult(true, false, null, null, "show"))
      } catch (t: Throwable) {
        val err = parseError(arrayOf(t))
        emitAdFailed("banner", "show", "[$normalizedPosition] ${err.message}", err.code)
        promise.resolve(showResult(false, false, err.message, err.code, "show"))
      }
    }
  }

  @ReactMethod
  fun hideBannerAd(position: String?, promise: Promise) {
    val normalized = normalizeBannerPosition(position)
    if (normalized == null) {
      promise.resolve(false)
      return
    }
    mainHandler.post {
      // Hiding destroys the banner, so the next showBannerAd creates and loads a fresh one. The
      // promise resolves true whenever the position was valid.
      destroyBanner(normalized)
      promise.resolve(true)
    }
  }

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
      // Cleared for the same reason as splashReady: a stale true would let showNativeAd pass its
      // ready check.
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
      // The object returned by the getter is tried first. If that is null or has no show method,
      // the ad object itself is tried.
      val shown = (offer != null && invokeNativeShow(offer, activity)) || invokeNativeShow(ad, activity)
      if (!shown) {
        emitAdFailed("native", "show", "native show method not found", "NATIVE_NOT_SUPPORTED")
        promise.resolve(showResult(false, false, "native show method not found", "NATIVE_NOT_SUPPORTED", "show"))
        return
      }
      emitAdSimpleEvent("onAdShown", "native")
      promise.resolve(showResult(true, false, null, null, "show"))
    } catch (t: Throwable) {
      val err = parseError(arrayOf(t))
      emitAdFailed("native", "show", err.message, err.code)
      promise.resolve(showResult(false, false, err.message, err.code, "show"))
    }
  }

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

  private fun getOrCreateRewardedAd(placementId: String?): Any? {
    // Reused only for the same placement. Null equals a stored null, so a null id reuses the
    // current instance.
    if (rewardedAd != null && placementId == rewardedPlacementId) return rewardedAd
    val cls = findClass("com.anythink.rewardvideo.api.ATRewardVideoAd") ?: return null
    val ad = createAdInstance(cls, placementId, "rewarded") ?: return null
    // State is replaced only after creation succeeds, so a failed lookup keeps the previous
    // instance.
    rewardedPlacementId = placementId
    rewardedAd = ad
    // Each new instance gets its own listener. The listener does not carry over from the replaced
    // one.
    setListener(ad, "setAdListener", createRewardedListenerProxy())
    return ad
  }

  private fun resolveInterstitialPlacementId(placementId: String?): String? {
    // Blank is treated like null, so an empty string from JavaScript selects the default
    // placement.
    return if (!placementId.isNullOrBlank()) placementId else interstitialPlacementId
  }

  private fun getInterstitialAutoAdClass(): Class<*>? {
    val cls = findClass("com.anythink.interstitial.api.ATInterstitialAutoAd")
    // The support flag is rewritten on every lookup and reflects the latest class search.
    interstitialAutoAdSupported = cls != null
    return cls
  }

}

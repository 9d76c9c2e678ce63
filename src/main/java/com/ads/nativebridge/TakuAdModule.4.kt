package com.ads.nativebridge

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale

class TakuAdModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "TakuAdModule"
    private const val AD_TYPE_INTERSTITIAL = "interstitial"
    private const val AD_TYPE_NATIVE = "native"
    private const val AD_TYPE_SPLASH = "splash"
    private const val AD_TYPE_BANNER = "banner"
  }

  private var interstitialReady = false
  private var interstitialPlacementId: String? = null
  /**
   * Keyed by placement id. interstitialReady reflects only the most recent callback from any
   * placement.
   */
  private val interstitialReadyByPlacement: MutableMap<String, Boolean> = mutableMapOf()
  private var nativeReady = false

  private var splashReady = false
  private var splashShowing = false

  /**
   * The callback name is lowercased so the substring tests match however the SDK cases it.
   * Readiness is kept both globally and per placement.
   */
  private fun handleInterstitialCallback(placementId: String, methodName: String, args: Array<Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    var meta = extractRevenueMeta(args)
    meta = ensureRevenuePlacementId(meta, placementId)
    // Branch order matters: the load and show failure tests run before the plain "show"/"video"
    // test, because failure names such as "onAdShowFailed" or "onVideoPlayFail" also contain
    // "show" or "video".
    when {
      method.contains("loaded") -> {
        interstitialReady = true
        interstitialReadyByPlacement[placementId] = true
        emitAdSimpleEvent("onAdLoaded", AD_TYPE_INTERSTITIAL, revenueMeta = meta)
      }
      isLoadFailMethod(method) -> {
        interstitialReady = false
        interstitialReadyByPlacement[placementId] = false
        val err = parseError(args)
        emitAdFailed(AD_TYPE_INTERSTITIAL, "load", err.message, err.code)
      }
      isShowFailMethod(method) -> {
        val err = parseError(args)
        emitAdFailed(AD_TYPE_INTERSTITIAL, "show", err.message, err.code)
      }
      method.contains("show") || method.contains("video") -> {
        emitAdSimpleEvent("onAdShown", AD_TYPE_INTERSTITIAL, revenueMeta = meta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_TYPE_INTERSTITIAL, revenueMeta = meta)
      }
      else -> {
        // A close or dismiss clears readiness, so a new load must succeed before the next show.
        // Other unmatched names are ignored.
        if (method.contains("close") || method.contains("dismiss")) {
          interstitialReady = false
          interstitialReadyByPlacement[placementId] = false
          emitAdSimpleEvent("onAdClosed", AD_TYPE_INTERSTITIAL, revenueMeta = meta)
        }
      }
    }
  }

  private fun handleInterstitialAutoLoadCallback(methodName: String, args: Array<Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    // The placement comes from the first string argument, then the last known interstitial
    // placement, then "". A blank placement still updates the global flag but is never written to
    // the per-placement map.
    val placementId = firstStringArg(args) ?: interstitialPlacementId ?: ""
    val meta = ensureRevenuePlacementId(extractRevenueMeta(args), placementId)
    when {
      method.contains("loaded") -> {
        interstitialReady = true
        if (placementId.isNotBlank()) {
          interstitialReadyByPlacement[placementId] = true
        }
        emitAdSimpleEvent("onAdLoaded", AD_TYPE_INTERSTITIAL, revenueMeta = meta)
      }
      isLoadFailMethod(method) -> {
        interstitialReady = false
        if (placementId.isNotBlank()) {
          interstitialReadyByPlacement[placementId] = false
        }
        val err = parseAutoCallbackError(args)
        emitAdFailed(AD_TYPE_INTERSTITIAL, "load", err.message, err.code)
      }
    }
  }

  private fun handleSplashCallback(methodName: String, args: Array<Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    val revenueMeta = extractRevenueMeta(args)
    when {
      method.contains("loaded") -> {
        splashReady = true
        emitAdSimpleEvent("onAdLoaded", AD_TYPE_SPLASH)
      }
      // A timeout callback counts as a load failure. Every terminal splash path cancels the
      // pending timeout and removes the container so neither outlives the ad.
      isLoadFailMethod(method) || method.contains("timeout") -> {
        splashReady = false
        splashShowing = false
        cancelSplashTimeout()
        removeSplashContainerSafe()
        val err = parseError(args)
        emitAdFailed(AD_TYPE_SPLASH, "load", err.message, err.code)
      }
      isShowFailMethod(method) -> {
        splashShowing = false
        cancelSplashTimeout()
        removeSplashContainerSafe()
        val err = parseError(args)
        emitAdFailed(AD_TYPE_SPLASH, "show", err.message, err.code)
      }
      // The timeout is armed only once the splash is actually showing.
      method.contains("show") -> {
        splashShowing = true
        scheduleSplashTimeout()
        emitAdSimpleEvent("onAdShown", AD_TYPE_SPLASH, revenueMeta = revenueMeta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_TYPE_SPLASH, revenueMeta = revenueMeta)
      }
      method.contains("close") || method.contains("dismiss") -> {
        splashShowing = false
        splashReady = false
        cancelSplashTimeout()
        removeSplashContainerSafe()
        emitAdSimpleEvent("onAdClosed", AD_TYPE_SPLASH, revenueMeta = revenueMeta)
      }
    }
  }

  private fun handleBannerCallback(position: String, methodName: String, args: Array<Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    val revenueMeta = extractRevenueMeta(args)
    Log.d(TAG, "[banner/$position] callback=$methodName")

    when {
      // Auto-refresh is treated like a fresh load, which re-shows the container.
      method.contains("loaded") || method.contains("autorefreshed") -> {
        setBannerReady(position, true)
        setBannerContainerVisible(position, true)
        emitAdSimpleEvent("onAdLoaded", AD_TYPE_BANNER, position, revenueMeta = revenueMeta)
      }
      // Any name containing "fail" or "error" is reported with stage "load", even when it arose
      // during showing. The message gets the position prefix, e.g. position "top" and message "no
      // fill" give "[top] no fill".
      method.contains("fail") || method.contains("error") -> {
        setBannerReady(position, false)
        setBannerContainerVisible(position, false)
        val err = parseError(args)
        Log.e(TAG, "[banner/$position] load failed detail: code=${err.code ?: ""}, message=${err.message}")
        emitAdFailed(AD_TYPE_BANNER, "load", "[$position] ${err.message}", err.code)
      }
      method.contains("show") -> {
        setBannerReady(position, true)
        setBannerContainerVisible(position, true)
        emitBannerShownWithMeasuredHeight(position, revenueMeta = revenueMeta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_TYPE_BANNER, position, revenueMeta = revenueMeta)
      }
      method.contains("close") -> {
        setBannerReady(position, false)
        setBannerContainerVisible(position, false)
        emitAdSimpleEvent("onAdClosed", AD_TYPE_BANNER, position, revenueMeta = revenueMeta)
      }
    }
  }

  private fun handleNativeCallback(methodName: String, args: Array<Any?>?) {
    val method = methodName.lowercase(Locale.getDefault())
    val revenueMeta = extractRevenueMeta(args)
    when {
      method.contains("loaded") -> {
        nativeReady = true
        emitAdSimpleEvent("onAdLoaded", AD_TYPE_NATIVE)
      }
      isLoadFailMethod(method) -> {
        nativeReady = false
        val err = parseError(args)
        emitAdFailed(AD_TYPE_NATIVE, "load", err.message, err.code)
      }
      isShowFailMethod(method) -> {
        val err = parseError(args)
        emitAdFailed(AD_TYPE_NATIVE, "show", err.message, err.code)
      }
      // Native ads report an impression as shown.
      method.contains("impress") || method.contains("show") -> {
        emitAdSimpleEvent("onAdShown", AD_TYPE_NATIVE, revenueMeta = revenueMeta)
      }
      method.contains("click") -> {
        emitAdSimpleEvent("onAdClicked", AD_TYPE_NATIVE, revenueMeta = revenueMeta)
      }
      else -> {
        if (method.contains("close") || method.contains("dismiss")) {
          nativeReady = false
          emitAdSimpleEvent("onAdClosed", AD_TYPE_NATIVE, revenueMeta = revenueMeta)
        }
      }
    }
  }

  /**
   * Matches generic names such as "onAdLoadFail" or "onInterstitialLoadError" as well as the two
   * fixed spellings.
   */
  private fun isLoadFailMethod(name: String): Boolean {
    return (name.contains("load") && (name.contains("fail") || name.contains("error"))) ||
      name.contains("onadloadfail") ||
      name.contains("onadfailedtoload")
  }

  private fun isShowFailMethod(name: String): Boolean {
    return (name.contains("show") && (name.contains("fail") || name.contains("error"))) ||
      (name.contains("video") && (name.contains("playfail") || name.contains("error"))) ||
      name.contains("onadshowfail") ||
      name.contains("onadfailedtoshow")
  }

  private fun emitAdSimpleEvent(
    eventName: String,
    adType: String,
    position: String? = null,
    height: Double? = null,
    revenueMeta: RevenueMeta? = null,
  ) {
    // Events are dropped, not queued, while no React instance is active.
    if (!reactContext.hasActiveReactInstance()) {
      return
    }
    // With no extras the event carries the bare adType string instead of a map, so JS listeners
    // must accept both shapes.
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

  private fun emitAdFailed(adType: String, stage: String, message: String?, code: String?) {
    if (!reactContext.hasActiveReactInstance()) {
      return
    }

    val payload = Arguments.createMap().apply {
      putString("adType", adType)
      putString("stage", stage)
      // A null message is sent as "unknown error". A blank code is left out of the payload.
      putString("error", message ?: "unknown error")
      if (!code.isNullOrBlank()) {
        putString("code", code)
      }
    }

    // Any stage other than "show" is reported as onAdFailedToLoad.
    val event = if (stage == "show") "onAdFailedToShow" else "onAdFailedToLoad"
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, payload)
  }

  /**
   * The first argument that yields any revenue field wins. Later arguments are not merged in.
   */
  private fun extractRevenueMeta(args: Array<Any?>?): RevenueMeta? {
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
   * A placement id already in the meta wins over the callback's own. A blank or null placementId
   * returns meta unchanged, which may still be null. Example: meta(placementId=null, ecpm=1.5)
   * with "p1" gives a copy with placementId "p1".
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

  private fun extractRevenueMeta(source: Any?): RevenueMeta? {
    // Throwables are skipped so an error argument is never read as revenue data.
    if (source == null || source is Throwable) {
      return null
    }

    if (source is Map<*, *>) {
      // Each field takes the first alias whose value is non-null, e.g. "ecpm" before "eCPM". A key
      // present with a null value falls through to the next alias.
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

    // Objects that are not maps are probed by reflection through candidate getter names, so SDK
    // info objects with differing getter spellings all work.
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

  private fun putRevenueMeta(payload: WritableMap, meta: RevenueMeta?) {
    if (meta == null) {
      return
    }
    // eCPM and revenue are written under both key spellings so JS code reading either name works.
    meta.ecpm?.let {
      payload.putDouble("eCPM", it)
      payload.putDouble("ecpm", it)
    }
    meta.publisherRevenue?.let {
      payload.putDouble("publisherRevenue", it)
      payload.putDouble("revenue", it)
    }
    // Blank strings are omitted rather than sent as empty values.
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

}

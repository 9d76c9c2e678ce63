package com.ads.nativebridge

import android.app.Activity
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Locale

class TakuAdModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    // 广告实例
    private var interstitialAd: Any? = null
    private val interstitialAds: MutableMap<String, Any> = mutableMapOf()
    private val interstitialReadyByPlacement: MutableMap<String, Boolean> = mutableMapOf()
    private var interstitialPlacementId: String? = null

    // 可自动加载插屏：支持状态与已初始化的广告位
    private var interstitialAutoAdSupported: Boolean? = null
    private val interstitialAutoPlacements: MutableSet<String> = mutableSetOf()

    // 激励视频状态与事件回传
    private var rewardedReady = false
    private var rewardedGrantedInCurrentShow = false
    private var lastRewardedRevenueMeta: RevenueMeta? = null

    private var bannerTopAd: Any? = null  // 顶部横幅
    private var bannerTopPlacementId: String? = null
    private var bannerBottomAd: Any? = null  // 底部横幅
    private var bannerBottomPlacementId: String? = null

    private var splashAd: Any? = null
    private var splashPlacementId: String? = null

    private var nativeAd: Any? = null
    private var nativePlacementId: String? = null

    /**
     * 初始化可自动加载的插屏广告位
     */
    private fun initInterstitialAutoAdPlacements(placementIds: List<String>): Boolean {
        // Blank ids, duplicates and placements already initialized are dropped.
        val cleanIds = placementIds
            .filter { it.isNotBlank() }
            .distinct()
            .filterNot { interstitialAutoPlacements.contains(it) }
        // Nothing new to init: this reports success unless auto support is known to be off. An
        // unknown (null) state counts as supported.
        if (cleanIds.isEmpty()) {
            // 已初始化过的广告位可跳过重复 init
            return interstitialAutoAdSupported != false
        }

        val autoAdClass = getInterstitialAutoAdClass() ?: return false
        // The proxy is created before the support flag is checked. Creating it sets
        // interstitialAutoAdSupported to false when the listener type is not an interface.
        val autoLoadListenerProxy = createInterstitialAutoLoadListenerProxy()
        if (interstitialAutoAdSupported == false || autoLoadListenerProxy == null) {
            return false
        }

        return try {
            val method = autoAdClass.methods.firstOrNull {
                it.name == "init" &&
                it.parameterTypes.size >= 2 &&
                android.content.Context::class.java.isAssignableFrom(it.parameterTypes[0]) &&
                it.parameterTypes[1].isArray &&
                it.parameterTypes[1].componentType == String::class.java
            }
            if (method == null) {
                Log.w("TakuAdModule", "ATInterstitialAutoAd.init(Context, String[], listener) not found")
                return false
            }

            val args = mutableListOf<Any?>(reactApplicationContext, cleanIds.toTypedArray())
            // The listener is passed only when init takes a third parameter.
            if (method.parameterTypes.size >= 3) {
                args.add(autoLoadListenerProxy)
            }
            method.isAccessible = true
            method.invoke(null, *args.toTypedArray())

            // Placements are recorded before their ready state is read.
            // isInterstitialAutoAdReadyNow calls back into init for unknown placements, so this
            // order stops the recursion. Because recording happens only after invoke returns, a
            // failed init is retried on the next call.
            cleanIds.forEach { placementId ->
                interstitialAutoPlacements.add(placementId)
                interstitialReadyByPlacement[placementId] = isInterstitialAutoAdReadyNow(placementId)
            }
            Log.i("TakuAdModule", "Interstitial AutoAd initialized: ${cleanIds.joinToString(",")}")
            true
        } catch (e: Throwable) {
            Log.w("TakuAdModule", "init interstitial auto ad failed", e)
            false
        }
    }

    /**
     * 更新可自动插屏场景
     */
    private fun invokeInterstitialAutoEntryScenario(placementId: String, scenarioId: String?): Boolean {
        val autoAdClass = getInterstitialAutoAdClass() ?: return false
        // Lazy init. Its result is ignored, and the scenario call is still attempted.
        if (!interstitialAutoPlacements.contains(placementId)) {
            initInterstitialAutoAdPlacements(listOf(placementId))
        }
        // A null or blank scenario becomes an empty string.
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
        val listener = createInterstitialAutoEventListenerProxy(placementId)
        // Same order as in init: building the listener can turn off auto support first.
        if (interstitialAutoAdSupported == false || listener == null) {
            return false
        }

        val showMethods = autoAdClass.methods.filter { it.name == "show" }
        // First pass: only when a show config is given. It covers overloads that can take it, and
        // arguments that fail to build are skipped.
        val candidateFirst = showMethods.mapNotNull { method ->
            if (showConfig == null) return@mapNotNull null
            try {
                buildAutoInterstitialShowArgs(method.parameterTypes, activity, placementId, showConfig, listener)
                    ?.let { method to it }
            } catch (_: Throwable) {
                null
            }
        }

        // The first overload whose call does not throw wins. Any exception moves on to the next
        // candidate.
        for ((method, args) in candidateFirst) {
            try {
                method.isAccessible = true
                method.invoke(null, *args)
                return true
            } catch (_: Throwable) {
                // ignore and try fallback
            }
        }

        // Fallback without the config. Config-typed parameters get null, or an empty map for Map
        // types.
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
        // Arguments are matched by parameter type, and the order of the when branches decides
        // ties. For show(Activity, String, Map), the result is [activity, placementId, empty map].
        // Later String parameters get null. Unmatched primitives other than boolean, int, long,
        // float and double reject the whole overload.
        val args: Array<Any?> = Array(parameterTypes.size) { null as Any? }
        var hasPlacement = false
        for (i in parameterTypes.indices) {
            args[i] = when {
                android.content.Context::class.java.isAssignableFrom(parameterTypes[i]) -> activity
                parameterTypes[i] == String::class.java && !hasPlacement -> {
                    hasPlacement = true
                    placementId
                }
                showConfig != null && parameterTypes[i].isAssignableFrom(showConfig.javaClass) -> showConfig
                eventListener != null && (
                    parameterTypes[i].isAssignableFrom(eventListener.javaClass.interfaces.firstOrNull() ?: eventListener.javaClass)
                    ) -> eventListener
                java.util.Map::class.java.isAssignableFrom(parameterTypes[i]) -> hashMapOf<Any, Any>()
                parameterTypes[i] == Boolean::class.javaPrimitiveType || parameterTypes[i] == java.lang.Boolean::class.java -> false
                parameterTypes[i] == Int::class.javaPrimitiveType || parameterTypes[i] == java.lang.Integer::class.java -> 0
                parameterTypes[i] == Long::class.javaPrimitiveType || parameterTypes[i] == java.lang.Long::class.java -> 0L
                parameterTypes[i] == Float::class.javaPrimitiveType || parameterTypes[i] == java.lang.Float::class.java -> 0f
                parameterTypes[i] == Double::class.javaPrimitiveType || parameterTypes[i] == java.lang.Double::class.java -> 0.0
                parameterTypes[i].isPrimitive -> return null
                else -> null
            }
        }
        // An overload with no String parameter cannot target the placement, so it is rejected.
        return if (hasPlacement) args else null
    }

    private fun getOrCreateInterstitialAd(placementId: String): Any? {
        // Interstitials are cached per placement. A cache hit also makes this placement the
        // current interstitialAd.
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
        // A new instance starts not ready until its load callback says otherwise.
        interstitialReadyByPlacement[placementId] = false
        // The listener is bound to this placement, so callbacks report per-placement state.
        setListener(ad, "setAdListener", createInterstitialListenerProxy(placementId))
        return ad
    }

    private fun getOrCreateSplashAd(placementId: String): Any? {
        // Only one splash instance is kept. A different placement id replaces it.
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

    private fun getOrCreateBannerAd(position: String, placementId: String): Any? {
        val current = getBannerAd(position)
        val currentPlacement = getBannerPlacementId(position)
        // The same placement at the same position reuses the existing view.
        if (current != null && placementId == currentPlacement) return current

        // The old banner for this position is destroyed before a replacement is built.
        destroyBanner(position)

        val bannerViewClass = findClass("com.anythink.banner.api.ATBannerView") ?: return null
        val constructor = bannerViewClass.getDeclaredConstructor(android.content.Context::class.java)
        constructor.isAccessible = true
        // The banner is built with the application context, not an Activity.
        val banner = constructor.newInstance(reactApplicationContext)

        val setPlacementMethod = bannerViewClass.methods.firstOrNull {
            it.name == "setPlacementId" && it.parameterTypes.size == 1 && it.parameterTypes[0] == String::class.java
        } ?: return null
        setPlacementMethod.isAccessible = true
        setPlacementMethod.invoke(banner, placementId)
        setListener(banner, "setBannerAdListener", createBannerListenerProxy(position))

        // Only "top" and "bottom" are stored. Any other position returns a banner that is not
        // kept, so the next call builds another.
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
        // Only one native instance is kept, keyed by its placement id.
        if (nativeAd != null && placementId == nativePlacementId) {
            return nativeAd
        }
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
        // Proxy.newProxyInstance only implements interfaces. A class type turns auto interstitials
        // off for the rest of this module's life.
        if (!listenerClass.isInterface) {
            Log.w("TakuAdModule", "ATInterstitialAutoLoadListener is not an interface; disable interstitial auto listener proxy")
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
        // Callbacks are matched by substring of the lowercased method name, in branch order.
        val name = methodName.lowercase(Locale.getDefault())
        val meta = extractRevenueMeta(args)
        when {
            name.contains("loaded") -> {
                rewardedReady = true
                emitAdSimpleEvent("onAdLoaded", "rewarded")
            }
            isLoadFailMethod(name) -> {
                rewardedReady = false
                val error = parseError(args)
                emitAdFailed("rewarded", "load", error.message, error.code)
            }
            // Show failures are tested before the show/start branch, so a failure name containing
            // "show" is not reported as shown.
            isShowFailMethod(name) -> {
                val error = parseError(args)
                emitAdFailed("rewarded", "show", error.message, error.code)
            }
            name.contains("show") || name.contains("start") -> {
                // Revenue meta from the show is kept for later click, reward and close callbacks
                // that carry none.
                lastRewardedRevenueMeta = meta ?: lastRewardedRevenueMeta
                emitAdSimpleEvent("onAdShown", "rewarded", null, null, lastRewardedRevenueMeta)
            }
            name.contains("click") -> {
                emitAdSimpleEvent("onAdClicked", "rewarded", null, null, meta ?: lastRewardedRevenueMeta)
            }
            name.contains("close") -> {
                // After close the ad must be loaded again before it counts as ready.
                rewardedReady = false
                rewardedGrantedInCurrentShow = false
                emitAdSimpleEvent("onAdClosed", "rewarded", null, null, meta ?: lastRewardedRevenueMeta)
                // Meta is cleared only after the close event has used it.
                lastRewardedRevenueMeta = null
            }
            // This branch must stay last. Rewarded-video callback names can also contain "reward",
            // and the earlier branches have to claim those names first.
            name.contains("reward") -> {
                // The reward is emitted at most once per show, even if the callback fires again.
                // The close branch clears the flag for the next show.
                if (!rewardedGrantedInCurrentShow) {
                    rewardedGrantedInCurrentShow = true
                    lastRewardedRevenueMeta = meta ?: lastRewardedRevenueMeta
                    emitAdSimpleEvent("onAdRewarded", "rewarded", null, null, lastRewardedRevenueMeta)
                }
            }
        }
    }
}

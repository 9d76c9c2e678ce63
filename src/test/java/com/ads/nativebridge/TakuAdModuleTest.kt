/*
 * Drives TakuAdModule through ReactHost and checks three things: the promise results, the events
 * recorded by the host, and the views added to the activity's window. Each test builds a fresh
 * activity and host, and closes the host afterwards. The helpers wrap host.call. ad insists on a
 * promise, result reads its value as a map, init sends an app id, a key and a placement map, and
 * events filters the recorded events by name. A load is judged by its onAdLoaded payload. The
 * payload may be a map with placementId or a plain string naming the ad type, as the rewarded and
 * native tests expect.
 */
package com.ads.nativebridge

import android.app.Activity
import android.view.ViewGroup
import com.ads.nativebridge.example.ReactHost
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TakuAdModuleTest {
  private lateinit var activity: Activity
  private lateinit var host: ReactHost

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host = ReactHost(activity)
  }

  /**
   * Closing releases the static mock of Arguments, so the next test can build its own host on the
   * same thread.
   */
  @After fun tearDown() = host.close()

  /**
   * The !! fails the test at once if the method takes no promise; use set for such methods.
   */
  private fun ad(method: String, vararg args: Any?) = host.call("TakuAdModule", method, *args)!!

  /**
   * Used for setters taking one value; whether they return a promise is not checked, and the
   * result is ignored.
   */
  private fun set(method: String, value: Any) = host.call("TakuAdModule", method, value)

  /**
   * The cast fails if the promise was resolved with anything other than a map, or was never
   * settled (value is still null).
   */
  private fun result(method: String, vararg args: Any?) = ad(method, *args).value as ReadableMap

  /**
   * JavaOnlyMap.of takes alternating keys and values, so init("rewarded", "r1") sends {rewarded:
   * "r1"}, and init() with no ids sends an empty map.
   */
  private fun init(vararg placementIds: String) = ad("init", "app1", "key1", JavaOnlyMap.of(*placementIds))

  private fun events(name: String) = host.events.filter { it.first == name }.map { it.second }

  /**
   * Gives null for an absent key instead of letting getString fail on it.
   */
  private fun ReadableMap.text(key: String) = if (hasKey(key)) getString(key) else null

  /**
   * Payloads that are not maps, such as the "rewarded" string, are dropped. A map without
   * placementId shows up as null.
   */
  private fun placementsLoaded() = events("onAdLoaded").filterIsInstance<ReadableMap>().map { it.text("placementId") }

  /**
   * Counts only the decor view's direct children, so one view laid over the window shows up as one
   * more.
   */
  private fun decorChildren() = (activity.window.decorView as ViewGroup).childCount

  @Test
  fun initResolvesTrueAndSetsUpTheAutoInterstitial() {
    // With only an "interstitial" id given, init itself already loads i1, before any explicit load
    // call.
    assertEquals(true, init("interstitial", "i1").value)
    assertEquals(listOf("i1"), placementsLoaded())
  }

  @Test
  fun initResolvesFalseWhenTheSdkRefusesIt() {
    // A blank app id with no placement map makes init resolve false rather than reject.
    assertEquals(false, ad("init", " ", "key1", null).value)
  }

  @Test
  fun interstitialFullReplacesTheDefaultAndAllAreAutoLoaded() {
    init("interstitial", "i1", "interstitialFull", "full", "interstitialHalf", "half")
    // Both full and half load at init, but the default id i1 does not, because interstitialFull
    // takes its place.
    assertEquals(listOf("full", "half"), placementsLoaded())

    // A null placement id falls back to the default, which here is "full".
    ad("loadInterstitialAd", null, null)
    assertEquals("full", placementsLoaded().last())
  }

  @Test
  fun interstitialHalfIsTheDefaultOnlyWhenNoOtherIdIsGiven() {
    // A blank " " interstitial id counts as not given, so interstitialHalf becomes the default.
    init("interstitial", " ", "interstitialHalf", "half")
    ad("loadInterstitialAd", null, null)
    assertEquals("half", placementsLoaded().last())
  }

  @Test
  fun debugModeAndDiagnostics() {
    set("setDebugMode", true)
    // Debug mode is set before init, and init gets an empty placement map, so the load below names
    // r1 explicitly.
    init()
    ad("loadRewardedAd", "r1", null)
    // The debug line is read from Robolectric's captured log under the tag ATSDK.
    assertTrue(ShadowLog.getLogsForTag("ATSDK").any { it.msg == "load r1: filled" })

    val diagnostics = result("getNativeDiagnostics")
    // The diagnostics map reports whether the SDK class was found and, per ad type, whether its
    // class and its load and show methods are present.
    assertEquals(true, diagnostics.getBoolean("sdkClassFound"))
    val rewarded = diagnostics.getMap("rewarded")!!
    assertEquals(true, rewarded.getBoolean("classFound") && rewarded.getBoolean("hasLoad") && rewarded.getBoolean("hasShow"))
  }

  @Test
  fun rewardedLoadsShowsRewardsAndCloses() {
    init("rewarded", "r1")
    // For rewarded ads the onAdLoaded payload is the bare string "rewarded", not a map.
    assertEquals(true, result("loadRewardedAd", null, null).getBoolean("success"))
    assertEquals(listOf<Any?>("rewarded"), events("onAdLoaded"))
    assertEquals(true, ad("isRewardedAdReady").value)

    assertEquals(true, result("showRewardedAd", null).getBoolean("success"))
    // One show gives onAdShown twice, then onAdRewarded and onAdClosed; afterwards the ad is no
    // longer ready, so each show needs a new load.
    assertEquals(listOf("onAdLoaded", "onAdShown", "onAdShown", "onAdRewarded", "onAdClosed"), host.events.map { it.first })
    assertEquals(false, ad("isRewardedAdReady").value)
  }

  @Test
  fun rewardedEventsCarryTheAdInfoOfTheirShow() {
    init("rewarded", "r1")
    ad("loadRewardedAd", null, null)
    ad("showRewardedAd", null)

    val rewarded = events("onAdRewarded").single() as ReadableMap
    val closed = events("onAdClosed").single() as ReadableMap
    assertEquals("r1", rewarded.text("placementId"))
    assertEquals("standin", rewarded.text("networkName"))
    // The reward and the close of the same show carry the same showId.
    assertEquals(rewarded.text("showId"), closed.text("showId"))
  }

  @Test
  fun theRewardIsEmittedOnceInEachShow() {
    init("rewarded", "r1")
    // Each round loads again, since the previous show used up the ad.
    val showIds = (1..2).map {
      ad("loadRewardedAd", null, null)
      ad("showRewardedAd", null)
      (events("onAdRewarded").last() as ReadableMap).text("showId")
    }
    assertEquals(2, events("onAdRewarded").size)
    // Two shows give two rewards whose showIds differ.
    assertNotEquals(showIds[0], showIds[1])
  }

  @Test
  fun aLoadBeforeInitFailsAndTheShowIsRefused() {
    // Before init the load still resolves with success true. The failure arrives only as an
    // onAdFailedToLoad event with code NOT_INITIALIZED.
    assertEquals(true, result("loadRewardedAd", "r1", null).getBoolean("success"))
    val failed = events("onAdFailedToLoad").single() as ReadableMap
    assertEquals("NOT_INITIALIZED", failed.text("code"))

    // The refused show resolves with success false and a message, and also emits onAdFailedToShow
    // with stage "show".
    val shown = result("showRewardedAd", null)
    assertEquals(false, shown.getBoolean("success"))
    assertEquals("rewarded ad not ready", shown.text("message"))
    assertEquals("show", (events("onAdFailedToShow").single() as ReadableMap).text("stage"))
  }

  @Test
  fun loadsFallBackToTheDefaultIdOnlyWhereTheyMeanTo() {
    init("rewarded", "r1", "interstitial", "i1", "splash", "s1")
    // Rewarded and splash take the default for null only; interstitial for blank too.
    assertEquals("rewarded placementId is empty", result("loadRewardedAd", "", null).text("message"))
    assertEquals("splash placementId is empty", result("loadSplashAd", "", null).text("message"))
    assertTrue(events("onAdFailedToLoad").isEmpty())

    // For interstitial, "" falls back to the default i1, and null does so for rewarded.
    ad("loadInterstitialAd", "", null)
    assertEquals("i1", placementsLoaded().last())
    ad("loadRewardedAd", null, null)
    assertEquals("rewarded", events("onAdLoaded").last())
  }

  @Test
  fun interstitialShowsPerPlacement() {
    // No placement ids are given, so every interstitial call names its own id.
    init()
    ad("loadInterstitialAd", "i2", null)
    assertEquals(true, ad("isInterstitialAdReady", "i2").value)

    // i3 was never loaded, so its show is refused while i2 stays ready. Events carry the shown
    // placement.
    assertEquals("interstitial ad not ready", result("showInterstitialAd", "i3", null).text("message"))
    assertEquals(true, result("showInterstitialAd", "i2", null).getBoolean("success"))
    assertEquals("i2", (events("onAdShown").single() as ReadableMap).text("placementId"))
    assertEquals("i2", (events("onAdClosed").single() as ReadableMap).text("placementId"))
  }

  @Test
  fun autoInterstitialShowsAndLoadsAgain() {
    init()
    // The list ["a1", "", "a1"] still resolves true, and exactly one load is emitted, for a1.
    assertEquals(true, ad("initInterstitialAutoAd", JavaOnlyArray.of("a1", "", "a1")).value)
    assertEquals(listOf("a1"), placementsLoaded())
    assertEquals(true, ad("entryInterstitialAutoAdScenario", "a1", "scene").value)
    assertEquals(true, ad("isInterstitialAutoAdReady", "a1").value)

    assertEquals(true, result("showInterstitialAutoAd", "a1", JavaOnlyMap.of("scenarioId", "scene")).getBoolean("success"))
    // drop(1) skips a1's first onAdLoaded. After the show closes, a1 is loaded again.
    assertEquals(listOf("onAdShown", "onAdClosed", "onAdLoaded"), host.events.drop(1).map { it.first })
  }

  @Test
  fun autoInterstitialIsNotReadyBeforeInit() {
    val shown = result("showInterstitialAutoAd", "a1", null)
    // Without init, the auto interstitial show fails with this code. It emits onAdFailedToShow
    // followed by onAdFailedToLoad.
    assertEquals("INTERSTITIAL_AUTO_NOT_READY", shown.text("code"))
    assertEquals(listOf("onAdFailedToShow", "onAdFailedToLoad"), host.events.map { it.first })
  }

  @Test
  fun splashShowsOverTheWindowUntilTheTimeoutClosesItOnce() {
    init("splash", "s1")
    set("setSplashTimeout", 1500)
    ad("loadSplashAd", null, null)
    assertEquals(true, ad("isSplashAdReady").value)
    val children = decorChildren()

    // Showing the splash adds one view over the window.
    assertEquals(true, result("showSplashAd", null).getBoolean("success"))
    assertEquals(children + 1, decorChildren())
    // With a 1500 ms timeout, nothing closes at 1499 ms. At 1500 ms onAdClosed fires with payload
    // "splash" and the view is removed. A further 5000 ms adds no second close.
    host.advance(1499)
    assertTrue(events("onAdClosed").isEmpty())
    host.advance(1)
    assertEquals(listOf<Any?>("splash"), events("onAdClosed"))
    assertEquals(children, decorChildren())
    host.advance(5000)
    assertEquals(1, events("onAdClosed").size)
  }

  @Test
  fun splashTimeoutIsAtLeastOneSecond() {
    init("splash", "s1")
    set("setSplashTimeout", 300)
    ad("loadSplashAd", null, null)
    ad("showSplashAd", null)
    host.advance(999)
    assertTrue(events("onAdClosed").isEmpty())
    host.advance(1)
    assertEquals(1, events("onAdClosed").size)
  }

  @Test
  fun bannersShowAtTopAndBottomAtOnceAndHideAgain() {
    init("bannerTop", "bt", "bannerBottom", "bb")
    val children = decorChildren()
    // Positions are matched regardless of case ("top", "BOTTOM"), and both banners stay on screen
    // together.
    assertEquals(true, result("showBannerAd", "top", null, null).getBoolean("success"))
    assertEquals(true, result("showBannerAd", "BOTTOM", null, null).getBoolean("success"))

    val shown = events("onAdShown").map { it as ReadableMap }
    assertEquals(listOf("top", "bottom"), shown.map { it.text("position") })
    // Each onAdShown reports the position in lower case, a height of 50.0, and the placement id
    // configured for that position.
    assertEquals(listOf(50.0, 50.0), shown.map { it.getDouble("height") })
    assertEquals(listOf("bt", "bb"), shown.map { it.text("placementId") })
    assertEquals(children + 2, decorChildren())

    // Hiding the top banner removes one view. The unknown position "middle" makes hide resolve
    // false and show return BANNER_POSITION_INVALID.
    assertEquals(true, ad("hideBannerAd", "top").value)
    assertEquals(children + 1, decorChildren())
    assertEquals(false, ad("hideBannerAd", "middle").value)
    assertEquals("BANNER_POSITION_INVALID", result("showBannerAd", "middle", null, null).text("code"))
  }

  @Test
  fun nativeLoadsAndShowsItsImpression() {
    init("native", "n1")
    ad("loadNativeAd", null, null)
    assertEquals(listOf<Any?>("native"), events("onAdLoaded"))
    assertEquals(true, ad("isNativeAdReady").value)

    // The show succeeds with "c1" and a scenario map, its onAdShown carries n1, and the native ad
    // is then no longer ready.
    assertEquals(true, result("showNativeAd", "c1", JavaOnlyMap.of("scenarioId", "scene")).getBoolean("success"))
    assertEquals("n1", (events("onAdShown").last() as ReadableMap).text("placementId"))
    assertEquals(false, ad("isNativeAdReady").value)

    ad("loadNativeAd", null, null)
    val shown = events("onAdShown").size
    assertEquals(true, result("showNativeAd", "c1", null).getBoolean("success"))
    // After a reload, one show adds two onAdShown events.
    assertEquals(shown + 2, events("onAdShown").size)
  }
}

/*
 * Checks WechatAuthModule against WechatApp. WechatApp takes the started sign-in request and
 * answers it as the sign-in app would, into WechatAuthCallbackActivity. Install is left to each
 * test, so some run with the sign-in app missing. A sendAuth promise stays pending until answer()
 * has started the callback activity and the main looper has run.
 */
package com.ads.nativebridge

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import com.ads.nativebridge.example.ReactHost
import com.ads.nativebridge.example.WechatApp
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatAuthModuleTest {
  private lateinit var activity: Activity
  private lateinit var host: ReactHost
  private lateinit var wechat: WechatApp

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host = ReactHost(activity)
    wechat = WechatApp(activity.application)
  }

  @After fun tearDown() = host.close()

  @Test
  fun packageCreatesTheThreeModulesAndTheManifestLetsWechatReturn() {
    // The package exposes exactly these three module names. The callback activity is exported in
    // the manifest, so another package can start it.
    assertEquals(setOf("TakuAdModule", "TouchInjection", "WechatAuthModule"), host.modules.keys)
    val callback = ComponentName(activity, WechatAuthCallbackActivity::class.java)
    val info: ActivityInfo = activity.packageManager.getActivityInfo(callback, 0)
    assertTrue(info.exported)
  }

  @Test
  fun isWechatInstalledOnlyWithWechatAndAnAppId() {
    // The result is false without the app, and false again with the app but a blank app id.
    assertEquals("resolved false", host.call("WechatAuthModule", "isWechatInstalled", "wx1").toString())
    wechat.install()
    assertEquals("resolved false", host.call("WechatAuthModule", "isWechatInstalled", "  ").toString())
    assertEquals("resolved true", host.call("WechatAuthModule", "isWechatInstalled", "wx1").toString())
  }

  @Test
  fun sendAuthResolvesWithWechatsCodeThroughTheCallbackActivity() {
    wechat.install()
    val promise = host.call("WechatAuthModule", "sendAuth", "wx1", "state-7")!!
    assertFalse(promise.settled)

    // answer() starts the callback activity, and idle() runs what it posted, so the promise is
    // resolved by the next line.
    val callback = wechat.answer()!!
    host.idle()

    val result = promise.value as ReadableMap
    assertEquals(0, result.getInt("errCode"))
    // The code is the "wx-" value that WechatApp made for this request. The state is the one
    // passed to sendAuth.
    assertTrue(result.getString("code")!!.startsWith("wx-"))
    assertEquals("state-7", result.getString("state"))
    assertTrue(callback.get().isFinishing)
  }

  @Test
  fun sendAuthRejectsWithoutWechat() {
    val promise = host.call("WechatAuthModule", "sendAuth", "wx1", "s")!!
    // Without the app installed, sendAuth rejects at once; the reason is in the message, not the
    // code.
    assertEquals("WECHAT_SEND_AUTH_FAILED", promise.rejectCode)
    assertEquals("WECHAT_NOT_INSTALLED", promise.rejectMessage)
  }

  @Test
  fun sendAuthRejectsWhenTheUserRefuses() {
    wechat.install()
    val promise = host.call("WechatAuthModule", "sendAuth", "wx1", "s")!!
    // A denied answer rejects with WECHAT_AUTH_FAILED.
    wechat.answer(BaseResp.ErrCode.ERR_AUTH_DENIED)
    assertEquals("WECHAT_AUTH_FAILED", promise.rejectCode)
  }

  @Test
  fun aSecondSendAuthReplacesTheFirst() {
    wechat.install()
    val first = host.call("WechatAuthModule", "sendAuth", "wx1", "one")!!
    val second = host.call("WechatAuthModule", "sendAuth", "wx1", "two")!!
    // A second sendAuth rejects the pending first one with WECHAT_AUTH_REPLACED, and its own
    // promise stays pending.
    assertEquals("WECHAT_AUTH_REPLACED", first.rejectCode)
    assertFalse(second.settled)
  }

  @Test
  fun callbackActivityFinishesOnAnIntentNotFromWechat() {
    wechat.install()
    val promise = host.call("WechatAuthModule", "sendAuth", "wx1", "s")!!
    // This intent is made by the app itself and carries none of the answer's extras. The callback
    // activity finishes without settling the pending promise.
    val intent = Intent(activity, WechatAuthCallbackActivity::class.java)

    val callback = Robolectric.buildActivity(WechatAuthCallbackActivity::class.java, intent).setup().get()

    assertTrue(callback.isFinishing)
    assertFalse(promise.settled)
  }
}

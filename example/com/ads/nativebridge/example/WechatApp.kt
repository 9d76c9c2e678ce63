// Stand-in for the WeChat app (the sign-in service), for the example and the tests: installed, it
// is listed by the package manager; it takes the SendAuth request that the OpenSDK started it with
// and answers it the way WeChat does, through the SDK's own channel, to <package>.wxapi.WXEntryActivity:
// the manifest's alias of WechatAuthCallbackActivity.
package com.ads.nativebridge.example

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.ads.nativebridge.WechatAuthCallbackActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class WechatApp(private val app: Application) {
  fun install() {
    shadowOf(app.packageManager).installPackage(
      PackageInfo().apply {
        packageName = PACKAGE
        applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
      }
    )
  }

  /**
   * Answers the sign-in request that started WeChat, if any: [errCode] 0 grants it with a code made
   * for this request. Returns the activity that the answer resolves to, or null when it reaches
   * nothing.
   */
  fun answer(errCode: Int = BaseResp.ErrCode.ERR_OK): ActivityController<out WechatAuthCallbackActivity>? {
    val request = takeRequest() ?: return null
    val response =
      SendAuth.Resp().apply {
        this.errCode = errCode
        code = if (errCode == BaseResp.ErrCode.ERR_OK) "wx-" + UUID.randomUUID() else null
        state = request.state
        transaction = request.transaction
      }
    val bundle = Bundle().apply {
      response.toBundle(this)
      putString("wx_token_key", "com.tencent.mm.openapi.token")
    }
    val wechat = object : ContextWrapper(app) {
      override fun getPackageName() = PACKAGE
    }
    MMessageActV2.send(
      wechat,
      MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        this.bundle = bundle
      }
    )
    val callback = shadowOf(app).nextStartedActivity
    val target = app.packageManager.resolveActivity(callback, 0)?.activityInfo ?: return null
    // An alias resolves to its target activity.
    val name = target.targetActivity ?: target.name
    val activity = Class.forName(name).asSubclass(WechatAuthCallbackActivity::class.java)
    return Robolectric.buildActivity(activity, callback).setup()
  }

  private fun takeRequest(): SendAuth.Req? {
    while (true) {
      val intent: Intent = shadowOf(app).nextStartedActivity ?: return null
      if (intent.component?.packageName == PACKAGE) return SendAuth.Req(intent.extras)
    }
  }

  companion object {
    const val PACKAGE = "com.tencent.mm"
  }
}

// Stand-in for the Pangle ad network SDK (not served here): no network. It keeps the config it is
// given where a test can read it, and init reports success on the main looper.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import android.os.Handler
import android.os.Looper

class PAGConfig private constructor(val appId: String?, val appIcon: Int) {
    class Builder {
        private var appId: String? = null
        private var appIcon = 0

        fun appId(appId: String) = apply { this.appId = appId }
        fun appIcon(appIcon: Int) = apply { this.appIcon = appIcon }
        fun debugLog(debugLog: Boolean) = this
        fun supportMultiProcess(supportMultiProcess: Boolean) = this
        fun build() = PAGConfig(appId, appIcon)
    }
}

object PAGSdk {
    var config: PAGConfig? = null

    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        this.config = config
        Handler(Looper.getMainLooper()).post { callback.success() }
    }

    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }
}

package com.solsabex.sdk.android

import android.app.Activity
import android.text.TextUtils
import java.net.MalformedURLException
import java.net.URL

class AnalyticsBuilder {
    companion object{
        internal var apiUrl = "https://a.collector.example/api/trace/request"
        internal var appKey = ""
        private var tracker: Tracker? = null

        /**
         * Only the first call creates a Tracker; later calls update appKey but return
         * the same instance, bound to the application of the first Activity.
         */
        fun build(activity: Activity, appKey: String): Tracker{
            //驗證必要參數
            if(TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(appKey)){
                throw RuntimeException("缺少必要參數")
            }
            try {
                URL(apiUrl)
            }catch (e: MalformedURLException){
                println(e.message)
                throw RuntimeException("apiUrl不合規範")
            }
            this.appKey = appKey
            if(tracker == null) {
                tracker = Tracker(Analytics(activity.applicationContext))
            }
            return tracker!!
        }
    }
}

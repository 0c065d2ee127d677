/* Stand-in for the shadowsocks core library's subscription service (see stubs/core/ServiceController.kt). */
package com.github.shadowsocks.subscription

import android.app.NotificationChannel
import android.app.NotificationManager

object SubscriptionService {
    val notificationChannel
        get() = NotificationChannel("service-subscription", "Subscriptions", NotificationManager.IMPORTANCE_LOW)
}

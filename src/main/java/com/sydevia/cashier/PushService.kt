package com.sydevia.cashier

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * يستقبل إشعارات الطلبيات والتحديثات.
 *
 * إشعار التحديث بيتعامل معاه بس لو:
 *  - الـ payload بيستهدف التطبيق ده (cashier).
 *  - الجهاز مربوط ببريد (signedIn).
 */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(m: RemoteMessage) {
        try {
            // طلبية جديدة من المتجر الإلكتروني.
            if (m.data["type"] == "order") {
                // Order messages are handled before the update checks, so they need neither the
                // app match nor signedIn.
                StoreOrders.handlePush(applicationContext, m.data)
                return
            }
            if (m.data["type"] != "update") return
            val app = m.data["app"] ?: ""
            // Either the full package name or the short "cashier" is accepted.
            if (app != "com.sydevia.cashier" && app != "cashier") return
            val s = Settings(applicationContext)
            if (!s.signedIn) return          // غير مربوط ببريد → منسمعش الإشعار
            // فحص فوري، ولو فيه نسخة أحدث يطلع إشعار التحديث.
            val info = backgroundCheck(applicationContext, m.data) ?: return
            UpdateWorker.notifyUpdate(applicationContext, info)
        } catch (_: Throwable) { /* أي فشل بيتطنش بهدوء */ }
    }

    /**
     * Once inited is true, init returns at once, so a refreshed token does not re-subscribe any
     * topics.
     */
    override fun onNewToken(t: String) {
        // التوكن اتجدد — بنعيد التهيئة والاشتراك.
        Push.init(applicationContext)
    }
}

package com.sydevia.cashier

import android.content.Context
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * يشغّل خدمة الإشعارات. إعداد Firebase متبني في الكود، والاشتراك في موضوع
 * "updates". بيفشل بهدوء لو مفيش خدمات جوجل.
 */
object Push {
    /**
     * Set only after the whole init succeeds, so any failure leaves it false and the next call
     * tries again.
     */
    private var inited = false

    fun init(c: Context) {
        if (inited) return
        // تحت Robolectric (الاختبارات) منشغلش Firebase.
        if (Build.FINGERPRINT.orEmpty().contains("robolectric", ignoreCase = true)) return
        try {
            // Firebase is set up only when no FirebaseApp exists yet, so an app configured
            // elsewhere is kept.
            if (FirebaseApp.getApps(c).isEmpty()) {
                FirebaseApp.initializeApp(
                    c.applicationContext,
                    FirebaseOptions.Builder()
                        .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                        .build(),
                )
            }
            FirebaseMessaging.getInstance().subscribeToTopic("updates")
            // طلبيات المتجر لكل فرع ارتباطه حي.
            subscribeOrders(c)
            inited = true
        } catch (_: Throwable) {
            // لسه مفيش خدمات جوجل — بنحاول في المرة الجاية.
        }
    }

    /**
     * يسجّل في "طلبيات المتجر" لكل فرع ارتباطه حي وعنده مفتاح متجر.
     */
    fun subscribeOrders(c: Context) {
        try {
            // One failure inside the loop ends it, so the remaining branches are not subscribed on
            // this pass.
            for (br in Branches.list(c)) {
                val bdb = Db(c, br.branchId)
                // Only branches whose claim is LIVE and that have a non-blank store public key get
                // a topic.
                if (bdb.claimState().phase != ClaimPhase.LIVE) continue
                val pk = bdb.meta("store.publicKey")?.takeIf { it.isNotBlank() } ?: continue
                FirebaseMessaging.getInstance().subscribeToTopic(StoreOrders.topic(pk))
            }
        } catch (_: Throwable) { /* أي فشل بيتطنش بهدوء */ }
    }
}

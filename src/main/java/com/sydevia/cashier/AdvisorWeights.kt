package com.sydevia.cashier

/** أوزان نقاط أولوية الصرف — الأكبر = أحق بالصرف. مجموع الأوزان الأربعة الأساسية 100. */
object AdvisorWeights {
    const val WAIT = 40.0          // أقدم في الانتظار
    const val REPEAT = 20.0        // عميل متكرر
    const val PAID = 15.0          // دفع كامل
    const val VALUE = 25.0         // كبر الأوردر بالفلوس
    /**
     * A bonus on top of the four main weights, not part of their 100 total.
     */
    const val NEW_CUSTOMER = 5.0   // عميل جديد لسه مفيش مشتريات

    /**
     * Waiting 72 hours or more earns all 40 wait points.
     */
    const val WAIT_FULL_HOURS = 72.0       // بعد 3 أيام انتظار = كل نقاط الانتظار
    const val REPEAT_FULL_COUNT = 20.0     // عميل وصل 20 فاتورة = تكرار كامل
    const val LOOKBACK_DAYS = 56            // المعدّل من آخر 8 أسابيع
    const val COVER_DAYS = 14               // تغطية 14 يوم
    const val SPIKE_FACTOR = 1.3            // مبيعات ≥ 130% من المتوسط = طفرة
    const val MIN_HISTORY_DAYS = 14         // أقل من أسبوعين بيع → "التحليل يحتاج تاريخ أكتر"
}

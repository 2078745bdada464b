package com.sydevia.cashier

import org.json.JSONObject

/**
 * «حذف المتجر» كاملاً.
 *
 * **إيش بيعمل.** بيكتب وسم حذف على `storefronts/<uid>`، وبعدين بيمسح الدليل
 * والرابط العام ومفاتيح المالك للمفتاح الحالي، **وآخر شي بيصفّر المفتاح
 * المحلي**. الترتيب ضروري: عند أوّل خطأ أو رفض من السحابة **نوقف**، وما نصفّر.
 */
class StoreDelete(private val cloud: DeleteCloud) {

    /**
     * نتيجة الحذف، مع رسالة للكاشير بتقول وين وقف بالضبط.
     */
    sealed class Outcome {
        object Deleted : Outcome() {
            override fun messageAr() =
                "المتجر اتشال من الموقع ومن الموقع. حاجة التليفون زي ما هي."
        }
        /** خطوة فشلت بأي خطأ غير الرفض. */
        data class CloudFailed(val at: String, val detail: String) : Outcome() {
            override fun messageAr() =
                "المتجر اتشال من الموقع، والحذف وقف عند «$at». جرّب تاني، ولو وقف تاني كلّم الدعم."
        }
        /** السحابة رفضت الخطوة ([Firebase.Denied]). */
        data class CloudRefused(val at: String) : Outcome() {
            override fun messageAr() =
                "المتجر اتشال من الموقع، بس السحابة رفضت تكمل الحذف عند «$at». كلّم الدعم، وحاجة التليفون زي ما هي."
        }
        abstract fun messageAr(): String
    }

    /** الخطوات اللي تمّت، بالترتيب. */
    val done = ArrayList<String>()

    /**
     * بيمشي الخطوات بالترتيب وبيوقف عند أوّل خطوة بتفشل.
     */
    fun run(uid: String, key: String, deletedBy: String, atUtc: String, clearKey: () -> Unit): Outcome {
        // A blank uid returns before any step runs, so nothing is written and done stays empty.
        if (uid.isBlank()) return Outcome.CloudFailed("uid", "no uid")
        val marker = JSONObject()
            .put("storefrontDeleted", true)
            .put("storefrontDeletedAtUtc", atUtc)
            .put("storefrontDeletedBy", deletedBy)
            .put("storefrontDeletedPreviousKey", key)

        // وسم الحذف أوّلاً.
        val steps = ArrayList<Pair<String, () -> Unit>>()
        steps += "marker" to { cloud.put("storefronts/$uid", marker) }
        // A blank key skips the three per-key removals; the marker and clearKey still run.
        if (key.isNotBlank()) {
            steps += "storefrontDirectory/$key" to { cloud.remove("storefrontDirectory/$key") }
            steps += "storefrontPublic/$key" to { cloud.remove("storefrontPublic/$key") }
            steps += "storefrontOwnerKeys/$key" to { cloud.remove("storefrontOwnerKeys/$key") }
        }
        // آخر خطوة: تصفير المفتاح المحلي، بس إذا كل خطوات السحابة نجحت.
        steps += "key" to clearKey

        // Steps run in insertion order and the first throw returns, so clearKey is reached only
        // when every cloud step succeeded.
        for ((at, op) in steps) {
            try {
                op()
            } catch (e: Firebase.Denied) {
                return Outcome.CloudRefused(at)
            } catch (e: Exception) {
                // A null exception message falls back to the exception's simple class name.
                return Outcome.CloudFailed(at, e.message ?: e.javaClass.simpleName)
            }
            // A step is recorded only after it returns without throwing.
            done += at
        }
        return Outcome.Deleted
    }
}

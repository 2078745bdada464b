/*
 * Each subclass holds the result of one backup operation and turns it into an Arabic message for
 * the user through messageAr(). Callers pick the subclass that fits what happened, from a
 * successful create, list, restore or delete to a missing connection, missing setup or a refusal
 * from the server, and then show its text.
 */
package com.sydevia.cashier

/**
 * ترجمة النتيجة لرسالة عربية.
 * الكلام صريح: "مفيش اتصال" شيء، ورفض الموقع شيء تاني.
 */
sealed class BackupOutcome {
    abstract fun messageAr(): String

    data class Created(val backup: ProductBackup) : BackupOutcome() {
        override fun messageAr() =
            "اتعملت نسخة احتياطية: ${backup.products} صنف و${backup.categories} تصنيف"
    }

    /**
     * An empty list gets its own message; otherwise the text shows the count and the createdAtUtc
     * of the first element, which it calls the latest, so callers should pass the newest first;
     * keep is not used here.
     */
    data class Listed(val backups: List<ProductBackup>, val keep: Int) : BackupOutcome() {
        override fun messageAr() = if (backups.isEmpty())
            "مفيش نسخ احتياطية على الموقع لسه"
        else "${backups.size} نسخة على الموقع، آخرها ${backups.first().createdAtUtc}"
    }

    data class Restored(val report: RestoreReport) : BackupOutcome() {
        override fun messageAr(): String {
            val added = report.productsAdded + report.categoriesAdded
            // The mode is matched against the OVERWRITE wire string, so any other value, even an
            // unknown one, gets the add-missing text; added sums products and categories, so 3 and
            // 2 give 5.
            return when (report.mode) {
                RestoreMode.OVERWRITE.wire -> "اترجعت النسخة: اتضاف $added، واتحدّث " +
                    "${report.productsUpdated}، والباقي زي ما هو (${report.productsKept})"
                else -> "اتضاف الناقص بس: $added صنف وتصنيف، والباقي زي ما هو " +
                    "(${report.productsKept})"
            }
        }
    }

    data class Deleted(val id: String) : BackupOutcome() {
        override fun messageAr() = "اتشالت النسخة من الموقع"
    }

    data class Offline(val detail: String) : BackupOutcome() {
        // مهم يقولها صريح: مفيش اتصال مش معناه حاجة اتغيرت.
        override fun messageAr() = "مفيش اتصال بالموقع، مفيش حاجة اتغيرت"
    }

    /**
     * detail is shown as it is, so the caller must supply ready Arabic text.
     */
    data class NotConfigured(val detail: String) : BackupOutcome() {
        override fun messageAr() = detail
    }

    data class Refused(val status: Int, val error: String) : BackupOutcome() {
        override fun messageAr(): String {
            // 401 is checked before the error code, so this text wins whatever error says.
            if (status == 401) {
                return "الموقع رفض المفتاح ده. اربط الجهاز تاني أو راجع مفتاح الموقع"
            }
            // For an unknown error with status 500 and a blank error, the text ends at the status,
            // with no parentheses.
            return when (error) {
                "bad_mode" -> "وضع الاسترجاع مش معروف للموقع"
                "backup_not_found" -> "النسخة دي مش موجودة على الموقع"
                "cannot_open_backup" -> "النسخة دي مش بتتفتح على الموقع ده: مفتاح " +
                    "تشفير مختلف أو الملف تالف"
                "backup_not_recorded", "backup_not_removed" -> "الموقع مش قادر يسجّل النسخة، جرّب " +
                    "تاني بعد شوية"
                else -> if (status == 403) "الموقع رفض الطلب ده"
                else "الموقع رد بـ $status" + if (error.isNotBlank()) " ($error)" else ""
            }
        }
    }
}

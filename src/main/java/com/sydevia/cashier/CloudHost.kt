package com.sydevia.cashier

/** مضيف خدمات السحابة — يكشف الإعداد وقاعدة البيانات وكود الجهاز. */
interface CloudHost {
    val db: Db
    val cfg: Settings
    val deviceCode: String
    fun backupAllowed(): Boolean
    fun databaseEmpty(): Boolean
    fun appVersion(): String
}

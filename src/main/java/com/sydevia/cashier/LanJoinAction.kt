/*
 * Collects host, port and code in a form and starts a join once all three pass checks.
 */
package com.sydevia.cashier

// ربط يدوي: IP + منفذ + الكود.
internal class LanJoinAction(
    private val activity: MainActivity,
    private val lan: LanSync,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() {
        // The when reports only the first failing check; a passing form starts the join and
        // returns null.
        activity.formDialog("الربط بالكمبيوتر", listOf(
            "IP الكمبيوتر (زي 192.168.1.5)" to lan.host,
            "المنفذ" to lan.port.toString(),
            "الكود (6 أرقام)" to "",
        ), "ربط", numeric = setOf(1, 2), validate = { v ->
            val code = LanSync.normCode(v[2])
            val port = v[1].toIntOrNull()
            when {
                v[0].isBlank() -> "IP الكمبيوتر مطلوب"
                // Example: port 0 or 70000 fails.
                port == null || port !in 1..65535 -> "منفذ غير صحيح"
                code == null -> "الكود 6 أرقام"
                else -> { activity.runJoin(lan, licence, v[0].trim(), port, code); null }
            }
        })
    }
}

/*
 * Scans a code with the camera and joins with the host, port and code parsed from it.
 */
package com.sydevia.cashier

// مسح الكود بالكاميرا ثم الربط.
internal class LanScanAction(
    private val activity: MainActivity,
    private val lan: LanSync,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() {
        activity.scanBarcode { raw ->
            val qr = LanSync.parseQr(raw)
            // Unparseable scans only show a toast.
            if (qr == null) activity.toast("الرمز مش رمز ربط صحيح")
            else activity.runJoin(lan, licence, qr.host, qr.port, qr.code)
        }
    }
}

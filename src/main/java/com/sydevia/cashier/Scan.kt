package com.sydevia.cashier

import android.Manifest
import android.content.pm.PackageManager

/** Scans one barcode/QR with the camera; asks for the camera first (request 8, answered in
 *  onRequestPermissionsResult). The scanned text goes to [cb]. */
fun MainActivity.scanBarcode(cb: (String) -> Unit) {
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) scanBarcodeNow(cb)
    else { pendingScan = cb; requestPermissions(arrayOf(Manifest.permission.CAMERA), 8) }
}

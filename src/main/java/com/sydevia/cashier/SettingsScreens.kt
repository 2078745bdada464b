/*
 * Builds the settings screens as MainActivity extensions: a hub of entries that opens each
 * sub-screen, plus sub-screens for app options, the shop profile and the shift-report
 * notification. Every screen is drawn through shell with a back action to the hub. After a change,
 * each screen calls its own show function again, so what it displays is re-read from db meta, cfg
 * or ShiftAlarm's preferences. Edits go through formDialog, AlertDialog lists,
 * SaveShopProfileAction and Branches, and each of these writes before the redraw happens.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═════════════════ الإعدادات ═════════════════

/** The settings hub (header gear): one entry per settings screen. */
fun MainActivity.showSettings(l: Licence): Unit = shell("الإعدادات", "التطبيق والمحل والطباعة والنسخ", l, back = { showHome(l) }) { col ->
    fun add(v: View) = col.addView(v, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    add(entry(R.drawable.ic_gear, "إعدادات التطبيق", "اسم الجهاز، المظهر، حد الخصم، الفرع") { showAppSettings(l) })
    add(entry(R.drawable.ic_tag, "بيانات المحل", "الاسم والتواصل والعنوان والعملة والضريبة والشعار") { showShopSettings(l) })
    add(entry(R.drawable.ic_send, "طابعة الإيصالات", "طابعة بلوتوث حرارية") { showPrinterSettings(l) })
    add(entry(R.drawable.ic_bell, "تقرير الوردية", "إشعار كل 12 ساعة") { showShiftSettings(l) })
    // The salaries entry needs both an OWNER user and a visible permission key; with no appUser
    // the role check fails and the entry is left out.
    if (appUser?.role == Role.OWNER && !Permissions.isHidden("permissions.employeeSalaries"))
        add(entry(R.drawable.ic_people, "رواتب الموظفين", "الأساسي والخصومات والصافي") { showSalaries(l) })
    // Backup and restore share one hidden flag, so either both entries show or neither does.
    if (!Permissions.isHidden("settings.backup")) {
        add(entry(R.drawable.ic_stock, "نسخة على السحابة", "خد نسخة من الأصناف أو استرجعها") { cloudBackupScreen(l) })
        add(entry(R.drawable.ic_inbox, "استرجاع نسخة احتياطية", "من ملف zip أو آخر نسخة على التليفون") { restoreScreen(l) { showSettings(l) } })
    }
    add(entry(R.drawable.ic_link, "حالة الاتصال", "الاتصال والمزامنة") { serverScreen(l) })
}

/** Device name, theme, shop discount cap and the active branch. */
fun MainActivity.showAppSettings(l: Licence): Unit = shell("إعدادات التطبيق", "الجهاز والمظهر", l, back = { showSettings(l) }) { col ->
    fun add(v: View) = col.addView(v, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    // A null or blank device name shows the not-registered text instead; the tap is handled by
    // AppDeviceNameAction.
    add(entry(R.drawable.ic_tag, "اسم الجهاز", db.meta("device.name").orEmpty().ifBlank { "مش متسجل" }, BLUE,
        AppDeviceNameAction(this, l)))
    val themes = arrayOf("زي النظام", "فاتح", "داكن")
    // Any stored theme outside 1..2 is shown as entry 0; for example, theme 5 shows the first
    // label. The picked list index is stored as cfg.theme as it stands, so the order of the themes
    // array is the stored meaning.
    add(entry(R.drawable.ic_eye, "المظهر", themes[cfg.theme.takeIf { it in 1..2 } ?: 0]) {
        AlertDialog.Builder(this).setTitle("المظهر").setItems(themes) { _, i ->
            cfg.theme = i; repaintTheme(); showAppSettings(l)
        }.setNegativeButton("إلغاء", null).show()
    })
    // The cap is stored as the trimmed text the user typed, not as the parsed number, under
    // DiscountCap.PERCENT_KEY.
    add(entry(R.drawable.ic_tag, "أقصى خصم على المحل", "${fmt(DiscountCap.percent(db))}% من سعر الصنف اللي مالوش تكلفة") {
        // Validation accepts 0 to 90 inclusive: "12.5" passes, while "95", "-1" and "abc" return
        // the error text, and save is not reached.
        formDialog("أقصى خصم", listOf("النسبة % (0 – 90)" to fmt(DiscountCap.percent(db))), "حفظ", numeric = setOf(0),
            validate = { v -> val p = v[0].trim().toDoubleOrNull(); if (p == null || p < 0 || p > 90) "اكتب رقم من 0 لـ 90" else null },
            onSave = { v -> db.setMeta(DiscountCap.PERCENT_KEY, v[0].trim()); showAppSettings(l); null })
    })
    // The branch list is read once per draw, and the tap below picks from that snapshot.
    val branches = Branches.list(this)
    // With no active branch, the raw db.branchId is shown as the subtitle.
    add(entry(R.drawable.ic_box, "الفرع", Branches.active(this)?.label ?: db.branchId) {
        // With fewer than two branches there is nothing to switch to, so only a toast shows.
        if (branches.size < 2) { toast("التليفون عليه فرع واحد بس"); return@entry }
        // After adopting the branch, the activity is recreated so every screen reloads from the
        // newly adopted branch.
        AlertDialog.Builder(this).setTitle("اختار الفرع").setItems(branches.map { it.label }.toTypedArray()) { _, i ->
            Branches.adopt(this, branches[i].branchId); recreate()
        }.setNegativeButton("إلغاء", null).show()
    })
}

/** Shop profile: name, contact, address, currency, VAT and logo (SaveShopProfileAction). */
fun MainActivity.showShopSettings(l: Licence): Unit = shell("بيانات المحل", "بتظهر على الفواتير والإيصالات", l, back = { showSettings(l) }) { col ->
    val name = db.meta("shop.name").orEmpty()
    val contact = db.meta("shop.contact").orEmpty()
    val address = db.meta("shop.branchAddress").orEmpty()
    // A missing or blank currency falls back to the default currency label.
    val currency = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م"
    // A missing or unparsable tax rate counts as 0, which the card shows as none.
    val tax = db.meta("shop.taxRate")?.toDoubleOrNull() ?: 0.0
    // Saves the profile, mirrors name and address into the branch info, and redraws.
    fun save(n: String, c: String, a: String, cur: String, t: Double, logo: ByteArray?) {
        SaveShopProfileAction(n, engine, c, a, cur, t, logo).invoke()
        // The shop name is re-read from meta after the save, so Branches gets the stored value;
        // only the address is trimmed here.
        Branches.onShopSaved(this, db.branchId, db.meta("shop.name").orEmpty(), a.trim(), appUser?.username.orEmpty(), Fmt.iso(Date()))
        showShopSettings(l)
    }
    // A logo that fails Base64 decoding becomes null, so the screen offers to add a logo.
    val logo = db.meta("shop.logoB64")?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
    val box = card(
        tv(name.ifBlank { "اسم المحل مش متسجل" }, 18f, LABEL, true),
        tv(listOf(contact, address).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "مفيش بيانات تواصل" }, 13f, LABEL2),
        tv("العملة: $currency · الضريبة: ${if (tax > 0) fmt(tax) + "%" else "بدون"}", 13f, LABEL2))
    // decodeByteArray gives null for bytes that are not an image, so nothing is drawn; otherwise
    // the image goes in at index 0, above the card's text.
    logo?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) }?.let { bmp ->
        box.addView(ImageView(this).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER },
            0, LinearLayout.LayoutParams(dp(72), dp(72)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(8) })
    }
    col.addView(box, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    col.addView(entry(R.drawable.ic_tag, "تعديل بيانات المحل", "الاسم والتواصل والعنوان والعملة والضريبة") {
        // The tax field is index 4, which is why numeric and validate use 4. A blank value counts
        // as 0 and the range is 0 to 100, so "" saves 0 and "150" is rejected. This save passes a
        // null logo.
        formDialog("بيانات المحل", listOf("اسم المحل" to name, "التواصل (تليفون)" to contact, "العنوان" to address,
            "العملة" to currency, "الضريبة %" to (if (tax > 0) fmt(tax) else "0")), "حفظ", numeric = setOf(4),
            validate = { v -> val t = v[4].trim().ifBlank { "0" }.toDoubleOrNull(); if (t == null || t < 0 || t > 100) "الضريبة رقم من 0 لـ 100" else null },
            onSave = { v -> save(v[0], v[1], v[2], v[3], v[4].trim().ifBlank { "0" }.toDouble(), null); null })
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    col.addView(entry(R.drawable.ic_box, if (logo == null) "إضافة شعار" else "تغيير الشعار", "صورة من المعرض أو بالكاميرا") {
        // The callback clears itself first, so a later image pick does not save again; it saves
        // the values captured when the screen was drawn, together with the new image bytes.
        onImagePicked = { b -> onImagePicked = null; save(name, contact, address, currency, tax, b) }
        pickImageOrCamera()
    }, LinearLayout.LayoutParams(-1, -2))
}

/** The shift-report notification switch (ShiftAlarm) and the report itself. */
fun MainActivity.showShiftSettings(l: Licence): Unit = shell("تقرير الوردية", "إشعار بمبيعات وربح آخر 12 ساعة", l, back = { showSettings(l) }) { col ->
    val sw = Switch(this).apply { isChecked = ShiftAlarm.notifyOn(this@showShiftSettings); contentDescription = "إشعار تقرير الوردية" }
    // Turning the switch on also calls schedule, which keeps the time of an alarm that is still
    // pending; turning it off only stores the flag.
    sw.setOnCheckedChangeListener { _, on ->
        ShiftAlarm.setNotifyOn(this, on); if (on) ShiftAlarm.schedule(this)
        toast(if (on) "هيوصلك تقرير الوردية كل 12 ساعة" else "قفلت إشعار تقرير الوردية")
    }
    // nextAt is 0 before any schedule, so the due-time line shows only once a time is stored;
    // Locale.US keeps the digits Western.
    val next = ShiftAlarm.nextAt(this)
    // Tapping anywhere on the card flips the switch, which runs the same change listener as a
    // direct toggle.
    col.addView(card(row(
        grow(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv("إشعار كل 12 ساعة", 15f, LABEL, true))
            if (next > 0) addView(tv("التقرير الجاي: " + SimpleDateFormat("dd/MM HH:mm", Locale.US).format(Date(next)), 12.5f, LABEL2))
        }), sw
    )).apply { pressable(this); setOnClickListener { sw.isChecked = !sw.isChecked } },
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    col.addView(entry(R.drawable.ic_bell, "عرض تقرير الوردية دلوقتي", "آخر 12 ساعة") { showShiftReport() },
        LinearLayout.LayoutParams(-1, -2))
}

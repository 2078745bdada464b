/*
 * Builds the product picture screen for the site. A vertical holder inside the shell is redrawn
 * from the product's main picture and its extra pictures, and each picture gets buttons to change,
 * promote or remove it, with a publish button at the end. The file-level galleryHolder and
 * galleryQueue connect the open screen to a PictureQueue, and a HERE state from that queue redraws
 * on the UI thread. siteProductScreen must run first, because redrawGallery returns at once while
 * galleryHolder is null.
 */
package com.sydevia.cashier

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout

// ═════════════════ صور الصنف على الموقع ═════════════════
// The main picture is the product's own image (fetched from the encrypted image backup when the
// phone has none); the extra pictures are SitePicks.extras. Both go out with the next publish.

/** The gallery column of the open product screen, and its picture queue. */
private var galleryHolder: LinearLayout? = null
/**
 * Replaced each time siteProductScreen runs. redrawGallery takes the main picture from its display
 * before falling back to engine.image.
 */
private var galleryQueue: PictureQueue? = null

fun MainActivity.siteProductScreen(l: Licence, code: String, fbOverride: FbStore?, note: String) {
    // If the product is not on the phone, a toast is shown and the site screen is drawn instead.
    // No holder or queue is set in that case.
    val prod = engine.product(code) ?: run { toast("الصنف ده مش موجود على التليفون"); siteScreen(l, fbOverride); return }
    shell(prod.name, "صور الصنف على الموقع", l, { siteScreen(l, fbOverride) }) { list ->
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(holder, LinearLayout.LayoutParams(-1, -2))
        val uid = cfg.localId
        val store = fbOverride ?: fb
        // The holder is stored before the queue is built so that the state callback can compare
        // against it by identity.
        galleryHolder = holder
        // The queue loads from engine.image, fetches through ImageFetchHandler, runs work on
        // daemon threads, and redraws only while this same holder is still the open gallery. A
        // picture that arrives after another product screen has opened is therefore not drawn.
        galleryQueue = PictureQueue(
            { c -> engine.image(c) },
            ImageFetchHandler(this, uid, ImageBackup(ImageBackup.FbObjectStore(store), uid), lazy(KeyNodeLookup(fbOverride, this, uid))),
            { _, _ -> },   // ImageFetchHandler keeps the fetched picture itself
            { r -> Thread(r).apply { isDaemon = true }.start() },
            { _, s -> if (s == PictureQueue.State.HERE) runOnUiThread { if (galleryHolder === holder) redrawGallery(l, code, fbOverride, note) } })
        // The first draw happens before any fetch finishes, so the main slot may show engine.image
        // or the no-picture text.
        redrawGallery(l, code, fbOverride, note)
    }
}

/** Redraws the open product screen's pictures and their buttons. */
fun MainActivity.redrawGallery(l: Licence, code: String, fbOverride: FbStore?, note: String) {
    // Returns without drawing if no gallery is open or the product has since gone.
    val holder = galleryHolder ?: return
    val prod = engine.product(code) ?: return
    holder.removeAllViews()
    val lp = { LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) } }
    if (note.isNotBlank()) holder.addView(tv(note, 13f, GREEN, true), lp())
    // Copied into an ArrayList so the save and remove actions share one list, indexed by position
    // i.
    val extraNow = ArrayList(SitePicks.extras(db, code))
    fun pic(b: ByteArray?): android.view.View =
        b?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { bmp ->
            ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true; maxHeight = dp(200) }
        } ?: tv("لسه مفيش صورة", 13f, LABEL2)

    holder.addView(sectionHead("الصورة الأساسية"))
    holder.addView(card(pic(galleryQueue?.display(code) ?: engine.image(code)),
        gbtn("تغيير الصورة الأساسية", BLUE) {
            // onImagePicked is set before the picker opens, so the picked bytes reach this
            // handler.
            onImagePicked = ImageChangedHandler(this, prod, l, code, fbOverride); pickImageOrCamera()
        }), lp())

    holder.addView(sectionHead("صور إضافية (${extraNow.size})"))
    extraNow.forEachIndexed { i, b ->
        holder.addView(card(pic(b), row(
            grow(gbtn("خليها الأساسية", BLUE, SaveImageAction(this, code, extraNow, i, prod, b, l, fbOverride, note))),
            grow(gbtn("شيل", RED, RemoveImageAction(extraNow, i, this, code, l, fbOverride, note))))), lp())
    }
    holder.addView(gbtn("إضافة صورة", BLUE) {
        onImagePicked = AddImageHandler(extraNow, this, code, l, fbOverride, note); pickImageOrCamera()
    }, lp())
    holder.addView(btnPrimary("انشر الصور على الموقع") {
        SitePicks.setPicked(db, code, true)
        // Marks the product as picked, then publishes only this code. The key is the
        // store.publicKey meta, or the claim key when that meta is blank.
        runPublish(l, db.meta("store.publicKey").orEmpty().ifBlank { db.claimState().key }, fbOverride, false, code)
    }, lp())
}

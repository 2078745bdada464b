package com.sydevia.cashier

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import java.util.Locale

/**
 * Hosts the cashier screens, Google sign-in, the reset check and the image, camera and backup
 * pickers. Every screen is built in code and swapped into body.
 */
class MainActivity : AppCompatActivity(), CloudHost {

    lateinit var cfg: Settings

    internal var pendingCameraShot = false
    private var resetTarget: AppUser? = null
    private var gscCached: GoogleSignInClient? = null
    // بعد اختيار الحساب: تبديل الـ idToken مع Firebase في الخلفية، وبعدها حفظ البيانات وفحص الترخيص
    private val googleLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val account = try {
                // Any failure here, such as a cancelled picker or an ApiException, becomes null
                // and sends the user back to the sign-in screen.
                GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            } catch (e: Exception) { null }
            if (account == null) { showSignIn(); return@registerForActivityResult }
            val email = account.email ?: ""
            val idToken = account.idToken
            // The Firebase exchange is a network call, so it runs off the main thread. Any
            // exception counts as a failed exchange, and all UI work goes back through
            // runOnUiThread.
            Thread {
                val ok = try { fb.exchangeGoogle(idToken) } catch (e: Exception) { false }
                runOnUiThread {
                    if (!ok) { toast("تعذر الاتصال بـ Firebase"); showSignIn() }
                    else {
                        // Lowercased with Locale.ROOT so the stored email does not depend on the
                        // device language. resetTokenOk checks tokens against this value.
                        cfg.email = email.lowercase(Locale.ROOT)
                        cfg.name = account.displayName ?: ""
                        checkLicence()
                    }
                }
            }.start()
        }
    private lateinit var resetLauncher: ActivityResultLauncher<Intent>
    // عميل Google Sign-In (متخزّن) بـ scope الدرايف؛ null لو خدمات Google مش متاحة
    private fun googleSignInClient(): GoogleSignInClient? = try {
        // The client is built once and reused. If getClient throws, nothing is cached and the next
        // call tries again.
        gscCached ?: GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().requestProfile()
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file")).build()).also { gscCached = it }
    } catch (e: Exception) { null }

    /** اختيار صورة من المعرض. */
    internal fun pickImage() { imageLauncher.launch("image/*") }
    /** اختيار ملف نسخة احتياطية (zip) للاسترجاع. */
    internal fun pickBackupZip() { backupZipLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) }
    /** صورة بالكاميرا (مع صلاحية الكاميرا عند الحاجة). */
    internal fun pickCamera() {
        // Without the camera permission, the shot is only flagged as pending and the permission is
        // requested with code 10. The camera is not opened here in that case.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            cameraLauncher.launch(null)
        else { pendingCameraShot = true; requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 10) }
    }

    /** اختار طريقة الصورة: من المعرض أو بالكاميرا. */
    internal fun pickImageOrCamera() {
        android.app.AlertDialog.Builder(this)
            .setItems(arrayOf("من المعرض", "بالكاميرا")) { _, which ->
                if (which == 0) pickImage() else pickCamera()
            }
            .show()
    }

    private fun googleSignIn() {
        val c = googleSignInClient()
        if (c == null) { toast("خدمات Google غير متاحة على هذا الجهاز"); return }
        googleLauncher.launch(c.signInIntent)
    }

    // التحقق من توكن إعادة التعيين مقابل إيميل الحساب والوقت الحالي.
    private fun resetTokenOk(tok: String): Boolean =
        ResetToken.ok(tok, cfg.email, System.currentTimeMillis())

    private fun startResetVerify(u: AppUser) {
        // Set before the Google client check, so it keeps this user even when the method returns
        // early.
        resetTarget = u
        val c = googleSignInClient()
        if (c == null) { toast("خدمات Google غير متاحة على هذا الجهاز"); return }
        // بنلغي صلاحية الحساب الكاش ونعمل Sign Out قبل ما نفتح الـ picker.
        c.revokeAccess().addOnCompleteListener { c.signOut().addOnCompleteListener { resetLauncher.launch(c.signInIntent) } }
    }

    /**
     * Text size follows tScale. With pw set, the password variation is combined with
     * TYPE_CLASS_TEXT, because the variation alone has no input class.
     */
    internal fun field(hint: String, pw: Boolean = false) = EditText(this).apply {
        this.hint = hint; textSize = 16f * tScale; setTextColor(LABEL); setHintTextColor(LABEL2)
        // ثابت مهما كان حجم الخط في الإعدادات — اسم طويل يقص بـ… بدل ما يكبر الحقل ويبوظ الشاشة
        isSingleLine = true; setHorizontallyScrolling(false); ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        if (pw) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        setBackground(glass(14)); setPadding(dp(16),dp(12),dp(16),dp(12))
    }

    /** شاشة اختيار الفرع. */
    private fun showBranchChoice(branches: List<Branch>) {
        // RTL is forced on this screen, whatever the device locale, so the Arabic text reads right
        // to left.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackground(fill(GROUPED,0)); layoutDirection = View.LAYOUT_DIRECTION_RTL }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(28), dp(22), dp(6))
            // اللوجو + اسم التطبيق فوق العنوان — هوية مشتركة مع شاشة الدخول
            val brandRow = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(this@MainActivity).apply { setImageResource(R.mipmap.ic_launcher)
                }, LinearLayout.LayoutParams(dp(34), dp(34)).apply { marginEnd = dp(10) })
                addView(tv("Sales Express", 15f, LABEL2, true))
            }
            addView(brandRow, LinearLayout.LayoutParams(-1, -2))
            addView(tv("اختار الفرع", 26f, LABEL, true).apply { setPadding(0, dp(14), 0, 0) }, LinearLayout.LayoutParams(-1,-2))
            // The count comes from the list passed in. An empty list shows only the header and
            // footer, with no cards.
            addView(tv("التليفون عليه ${branches.size} فروع، والمبيعات بتنزل على فرع واحد. اختار الفرع اللي الكاشير ده بتاعه.", 13f, LABEL2).apply { setPadding(0, dp(6), 0, dp(4)) }, LinearLayout.LayoutParams(-1, -2))
        }
        root.addView(header, LinearLayout.LayoutParams(-1, -2))

        val cards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(10), dp(18), dp(10)) }
        branches.forEach { b ->
            val card = card(
                tv(b.label, 17f, LABEL, true),
                tv(if (b.address.isBlank()) "مفيش عنوان محفوظ للفرع ده" else b.address, 12.5f, LABEL2)
            ).apply {
                isClickable = true; contentDescription = "فرع ${b.label}"
                // Stores the chosen branch, then recreate() rebuilds the activity so the new
                // branch takes effect.
                setOnClickListener { Branches.adopt(this@MainActivity, b.branchId); recreate() }
            }
            cards.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        // Height 0 with weight 1 lets the card list take all the space left, so the footer stays
        // at the bottom and long lists scroll.
        root.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(cards) }, LinearLayout.LayoutParams(-1, 0, 1f))

        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(6), dp(22), dp(26))
            addView(tv("كل فرع ليه مخزونه وعملاؤه وخزنته لوحده", 12f, LABEL2))
            addView(tv("تقدر تغيّر الفرع من الإعدادات في أي وقت", 11.5f, LABEL2).apply { setPadding(0, dp(4), 0, 0) })
        }
        root.addView(footer, LinearLayout.LayoutParams(-1, -2))

        // Whatever was in body is replaced by this screen.
        body.removeAllViews(); body.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    // ── 1) تسجيل الدخول لأول مرة ────────────────────────
    internal fun showSignIn(note: String = "") {
        val p = page()

        // اللوجو + اسم التطبيق فوق الكارت — هوية واضحة لأول ما يفتح
        p.addView(ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) },
            LinearLayout.LayoutParams(dp(96), dp(96)).apply { bottomMargin = dp(10) })
        p.addView(brandTitle(24f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(14) })

        val gBtn = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setBackground(fill(Color.WHITE, 24)); setPadding(0, dp(12), 0, dp(12)); minimumHeight = dp(48)
            addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_google) },
                LinearLayout.LayoutParams(dp(22), dp(22)))
            addView(tv("تسجيل الدخول بحساب Google", 15.5f, Color.parseColor("#1F1F1F"), true)
                .apply { setPadding(dp(10), 0, 0, 0) })
            setOnClickListener { googleSignIn() }
        }
        // listOfNotNull leaves out the red note when it is blank, so the card shows no empty line.
        p.addView(card(*listOfNotNull<View>(brandTitle(26f), if(note.isNotBlank()) tv(note, 15f, RED, true) else null,
            tv("سجّل الدخول بحساب جوجل لتفعيل هذا الجهاز", 15f, LABEL2), gBtn).toTypedArray()), LinearLayout.LayoutParams(-1,-2))
        show(p)
    }
    /** كولباك بيستلم bytes الصورة المختارة. */
    internal var onImagePicked: ((ByteArray) -> Unit)? = null

    /** الصورة المختارة (bytes). */
    internal var pickedImage: ByteArray? = null
    private lateinit var imageLauncher:
        ActivityResultLauncher<String>
    private lateinit var cameraLauncher:
        ActivityResultLauncher<Void?>
    private lateinit var backupZipLauncher:
        ActivityResultLauncher<Array<String>>

    /** نتيجة فحص النسخة الاحتياطية المختارة للاسترجاع. */
    internal var restoreCheck: LocalBackup.Checked? = null

}

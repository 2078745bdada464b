/*
 * Holds a registry of form definitions for two app suites; it is filled once in the object's
 * initializer and then queried by id, alias or title. register keeps at most one entry per (id,
 * app) pair, and the list order it leaves behind decides which entry find reports first. find
 * turns an Arabic alias into an id and picks the first entry that fits the requested suite. It
 * then swaps in that suite's own entry when one has the same id. refusal returns a fixed message
 * for some Android ids, and coverageReport combines the suite filter with refusal to list the
 * titles the assistant can handle.
 */
package com.sydevia.assistant

/**
 * Inventory of the forms the assistant knows about in the Windows desktop
 * app and the Android terminal, keyed by (id, app). Entries with app
 * "both" apply to either suite.
 */
object FormRegistry {

    /**
     * Backing list in registration order; only register changes it, so each (id, app) pair appears
     * at most once. find and coverageReport scan it front to back, so position decides which of
     * several matching entries wins.
     */
    private val _forms = mutableListOf<FormDef>()
    /**
     * Returns the backing list itself through a read-only type, not a copy, so a caller sees
     * entries registered after it took the reference.
     */
    val forms: List<FormDef> get() = _forms

    // Arabic aliases (exact or normalized spellings) -> registered ids.
    private val aliases = mapOf(
        "الاصناف" to "products", "المنتجات" to "products",
        "التصنيفات" to "categories", "الاقسام" to "categories",
        "الفاتوره" to "invoices", "فواتير" to "invoices",
        "المرتجعات" to "returns",
        "حساب المورد" to "supplier.edit", "المورد" to "supplier.edit",
        "الموردين" to "supplier.edit",
        "حساب العميل" to "customer.edit", "العملاء" to "customer.edit",
        "التقارير" to "reports",
    )

    /**
     * Order matters: the shared "both" entries are registered first, then Windows, then Android.
     * The shared ones therefore sit ahead of suite entries with the same id, which is why find
     * needs its second lookup to prefer the suite's own entry.
     */
    init {
        // ———————————————————— Shared: both suites ————————————————————
        register(FormDef(
            id = "products", app = "both", title = "شاشة الأصناف",
            fields = listOf(
                FormField("code", "الكود / الباركود", FormField.Kind.CODE),
                FormField("name", "اسم الصنف", FormField.Kind.TEXT),
                FormField("category", "القسم", FormField.Kind.TEXT),
                FormField("salePrice", "سعر البيع", FormField.Kind.MONEY),
                FormField("qty", "الرصيد", FormField.Kind.NUMBER),
                FormField("cost", "سعر التكلفة - اختياري", FormField.Kind.MONEY, required = false),
            ),
            savePath = "ProductsDataService.SaveProduct",
            mode = FormDef.Mode.WRITE_CONFIRM,
        ))
        // delta is a single signed NUMBER covering both increase and decrease; there is no
        // separate direction field.
        register(FormDef(
            id = "stock", app = "both", title = "تعديل رصيد",
            fields = listOf(
                FormField("code", "الكود / الباركود", FormField.Kind.CODE),
                FormField("delta", "الكمية بالزيادة أو النقص", FormField.Kind.NUMBER),
            ),
            savePath = "stock intake/adjust paths", mode = FormDef.Mode.WRITE_CONFIRM,
        ))
        // savePath here is descriptive text naming both suites' save routines; nothing in this
        // object calls it.
        register(FormDef(
            id = "categories", app = "both", title = "الأقسام والتصنيفات",
            fields = listOf(FormField("name", "اسم القسم", FormField.Kind.TEXT)),
            savePath = "SaveProductCategory / DeleteProductCategory (Windows), saveCategory (Android)",
            mode = FormDef.Mode.PREFILL,
        ))
        // Only lines is required; supplier and addSupplierDebt are optional, so an intake with no
        // supplier still has a complete required set.
        register(FormDef(
            id = "stock.intake", app = "both", title = "استلام بضاعة",
            fields = listOf(
                FormField("supplier", "المورد", FormField.Kind.TEXT, required = false),
                FormField("lines", "الأصناف والكميات", FormField.Kind.TEXT),
                FormField("addSupplierDebt", "على حساب المورد", FormField.Kind.TEXT, required = false),
            ),
            savePath = "ApplyStockIntakeBatch (Windows) / receiveStock per line + supplierAddDebt (Android)",
            mode = FormDef.Mode.WRITE_CONFIRM,
        ))
        // Android registers its own "sale" later, so find and coverageReport use that one for
        // Android; Windows falls back to this shared entry.
        register(FormDef(
            id = "sale", app = "both", title = "فاتورة بيع",
            fields = listOf(FormField("lines", "الأصناف", FormField.Kind.TEXT)),
            savePath = "cart only - never complete a sale",
            mode = FormDef.Mode.PREFILL,
        ))
        // Positional arguments are id, app, title and fields. No fields, and refusal blocks this
        // id on Android, so coverageReport lists it only for Windows.
        register(FormDef("cross_branch", "both", "فروع أخرى", emptyList(),
            mode = FormDef.Mode.OPEN_ONLY, savePath = "read-only"))
        // Android's own "returns" entry shadows this one for Android; Windows has none, so it gets
        // this shared entry.
        register(FormDef("returns", "both", "طلبات الإرجاع", emptyList(),
            mode = FormDef.Mode.OPEN_ONLY,
            savePath = "ProcessFullReturn / ProcessSingleItemReturn"))
        // Shared with no suite override and no refusal, so it appears in both suites' coverage
        // reports.
        register(FormDef("reports", "both", "التقارير", emptyList(),
            mode = FormDef.Mode.OPEN_ONLY, savePath = "read-only"))

        // ———————————————————— Windows desktop ————————————————————
        register(FormDef(
            id = "product.edit", app = "windows", title = "تعديل منتج",
            fields = listOf(
                FormField("code", "الكود / الباركود", FormField.Kind.CODE),
                FormField("name", "اسم الصنف", FormField.Kind.TEXT),
                FormField("supplier", "المورد", FormField.Kind.TEXT, required = false),
                FormField("category", "القسم", FormField.Kind.TEXT),
                FormField("wholesalePrice", "سعر الجملة", FormField.Kind.MONEY, required = false),
                FormField("salePrice", "سعر البيع", FormField.Kind.MONEY),
                FormField("maxDiscount", "أقصى خصم", FormField.Kind.MONEY, required = false),
                FormField("quantity", "الكمية", FormField.Kind.NUMBER),
                FormField("alertQuantity", "حد التنبيه", FormField.Kind.NUMBER, required = false),
                FormField("expirationDate", "تاريخ الانتهاء", FormField.Kind.DATE, required = false),
                FormField("expirationAlertDays", "أيام تنبيه الانتهاء", FormField.Kind.NUMBER, required = false),
            ),
            savePath = "ProductsDataService.SaveProduct",
            mode = FormDef.Mode.PREFILL,
        ))
        // The quantity field is "addedQuantity", not a final value; the savePath text describes
        // the stored quantity as current plus added.
        register(FormDef(
            id = "product.stock", app = "windows", title = "إضافة رصيد",
            fields = listOf(
                FormField("product", "المنتج", FormField.Kind.CODE),
                FormField("addedQuantity", "الكمية المضافة", FormField.Kind.NUMBER),
            ),
            savePath = "SaveProduct (qty = current + added) / ApplyStockIntakeBatch",
            mode = FormDef.Mode.WRITE_CONFIRM,
        ))
        // A Windows-only copy of the shared categories form with a different id, so both are
        // listed for Windows.
        register(FormDef(
            id = "product.category", app = "windows", title = "أقسام الأصناف",
            fields = listOf(FormField("name", "اسم القسم", FormField.Kind.TEXT)),
            savePath = "SaveProductCategory / DeleteProductCategory",
            mode = FormDef.Mode.PREFILL,
        ))
        // An OPEN_ONLY entry with no fields.
        register(FormDef(
            id = "product.import", app = "windows", title = "استيراد أصناف", fields = emptyList(),
            mode = FormDef.Mode.OPEN_ONLY, savePath = "ProductImportService",
        ))
        // Its title equals the shared cross_branch title, and cross_branch is registered earlier.
        // A title lookup for that text with app "windows" therefore hits cross_branch first, finds
        // no Windows entry with id cross_branch, and returns cross_branch, not this entry.
        register(FormDef(
            id = "product.branchSearch", app = "windows", title = "فروع أخرى",
            fields = listOf(FormField("text", "بحث بالكود أو الاسم أو القسم", FormField.Kind.TEXT)),
            savePath = "SaveProduct - existing codes untouched",
            mode = FormDef.Mode.OPEN_ONLY,
        ))
        // The filter field is optional.
        register(FormDef(
            id = "invoices", app = "windows", title = "الفواتير",
            fields = listOf(FormField("filter", "فلتر / رقم الفاتورة", FormField.Kind.TEXT, required = false)),
            savePath = "read-only + reprint (no write)",
            mode = FormDef.Mode.OPEN_ONLY,
        ))
        // The Windows customer card has six fields, four more than the Android card with the same
        // id.
        register(FormDef(
            id = "customer.edit", app = "windows", title = "بطاقة عميل",
            fields = listOf(
                FormField("name", "الاسم", FormField.Kind.TEXT),
                FormField("phone", "التليفون", FormField.Kind.TEXT, required = false),
                FormField("address", "العنوان", FormField.Kind.TEXT, required = false),
                FormField("visitDate", "تاريخ الزيارة", FormField.Kind.DATE, required = false),
                FormField("recurrence", "التكرار", FormField.Kind.TEXT, required = false),
                FormField("notes", "ملاحظات", FormField.Kind.TEXT, required = false),
            ),
            savePath = "SaveCustomer",
            mode = FormDef.Mode.PREFILL,
        ))
        // Registered only for Windows; refusal also names this id for Android, so it is kept out
        // of Android results even if someone registers it there.
        register(FormDef(
            id = "customer.payment", app = "windows", title = "سداد عميل",
            fields = listOf(FormField("receivedAmount", "المبلغ المدفوع", FormField.Kind.MONEY)),
            savePath = "AddCustomerTransaction",
            mode = FormDef.Mode.PREFILL,
        ))
        // Android's entry with the same id uses type/amount/note and is refused; only this Windows
        // version shows up in coverage.
        register(FormDef(
            id = "customer.transaction", app = "windows", title = "حركة عميل",
            fields = listOf(
                FormField("amount", "المبلغ", FormField.Kind.MONEY),
                FormField("notes", "ملاحظات", FormField.Kind.TEXT, required = false),
            ),
            savePath = "AddCustomerTransaction",
            mode = FormDef.Mode.PREFILL,
        ))
        // The aliases map several Arabic words to this id; with no app given, find returns this
        // Windows entry because it is registered before the Android one.
        register(FormDef(
            id = "supplier.edit", app = "windows", title = "بطاقة مورد",
            fields = listOf(
                FormField("name", "الاسم", FormField.Kind.TEXT),
                FormField("phone", "التليفون", FormField.Kind.TEXT, required = false),
                FormField("address", "العنوان", FormField.Kind.TEXT, required = false),
                FormField("notes", "ملاحظات", FormField.Kind.TEXT, required = false),
            ),
            savePath = "SaveSupplier",
            mode = FormDef.Mode.PREFILL,
        ))
        // Windows only; on Android the same id is blocked by refusal.
        register(FormDef(
            id = "supplier.transaction", app = "windows", title = "حركة مورد",
            fields = listOf(
                FormField("amount", "المبلغ", FormField.Kind.MONEY),
                FormField("notes", "ملاحظات", FormField.Kind.TEXT, required = false),
            ),
            savePath = "AddSupplierTransaction",
            mode = FormDef.Mode.PREFILL,
        ))
        // Requires account, type, name and amount; the Android expense with the same id has just
        // amount and description and is refused there.
        register(FormDef(
            id = "treasury.expense", app = "windows", title = "مصروف",
            fields = listOf(
                FormField("account", "الحساب", FormField.Kind.TEXT),
                FormField("type", "النوع", FormField.Kind.TEXT),
                FormField("name", "البيان", FormField.Kind.TEXT),
                FormField("amount", "المبلغ", FormField.Kind.MONEY),
                FormField("notes", "ملاحظات", FormField.Kind.TEXT, required = false),
            ),
            savePath = "AddExpense",
            mode = FormDef.Mode.PREFILL,
        ))
        // account, action and amount are required; only notes is optional.
        register(FormDef(
            id = "treasury.manual", app = "windows", title = "حركة خزنة يدوية",
            fields = listOf(
                FormField("account", "الحساب", FormField.Kind.TEXT),
                FormField("action", "الحركة", FormField.Kind.TEXT),
                FormField("amount", "المبلغ", FormField.Kind.MONEY),
                FormField("notes", "ملاحظات", FormField.Kind.TEXT, required = false),
            ),
            savePath = "AddManualTransaction",
            mode = FormDef.Mode.PREFILL,
        ))
        // Has fields but is OPEN_ONLY.
        register(FormDef(
            id = "salaries", app = "windows", title = "المرتبات",
            fields = listOf(
                FormField("employee", "الموظف", FormField.Kind.TEXT),
                FormField("month", "الشهر", FormField.Kind.TEXT),
            ),
            savePath = "SaveSalaryRecord / AddEmployeeAdjustment",
            mode = FormDef.Mode.OPEN_ONLY,
        ))
        // No fields and OPEN_ONLY.
        register(FormDef(
            id = "settings", app = "windows", title = "الإعدادات والصلاحيات", fields = emptyList(),
            mode = FormDef.Mode.OPEN_ONLY, savePath = "open-only - the assistant never writes here",
        ))

        // ———————————————————— Android terminal ————————————————————
        register(FormDef(
            id = "product.edit", app = "android", title = "تعديل منتج",
            fields = listOf(
                FormField("code", "الكود / الباركود", FormField.Kind.CODE),
                FormField("name", "اسم الصنف", FormField.Kind.TEXT),
                FormField("type", "القسم", FormField.Kind.TEXT),
                FormField("wholesale", "سعر الجملة", FormField.Kind.MONEY, required = false),
                FormField("sale", "سعر البيع", FormField.Kind.MONEY),
                FormField("alertQty", "حد التنبيه", FormField.Kind.NUMBER, required = false),
                FormField("maxDiscount", "أقصى خصم", FormField.Kind.MONEY, required = false),
                FormField("image", "الصورة", FormField.Kind.TEXT, required = false),
                FormField("supplier", "المورد", FormField.Kind.TEXT, required = false),
                FormField("expirationDate", "تاريخ الانتهاء", FormField.Kind.DATE, required = false),
                FormField("expirationAlertDays", "أيام تنبيه الانتهاء", FormField.Kind.NUMBER, required = false),
            ),
            savePath = "Engine.saveProduct - no cost field on Android",
            mode = FormDef.Mode.PREFILL,
        ))
        // Shadows the shared "sale" for Android and adds an optional customer field.
        register(FormDef(
            id = "sale", app = "android", title = "فاتورة بيع",
            fields = listOf(
                FormField("lines", "سطور السلة", FormField.Kind.TEXT),
                FormField("customer", "العميل", FormField.Kind.TEXT, required = false),
            ),
            savePath = "add to cart only - never complete a sale",
            mode = FormDef.Mode.PREFILL,
        ))
        // Listed, but refusal returns a message for Android "hold", so coverageReport leaves it
        // out for Android.
        register(FormDef(
            id = "hold", app = "android", title = "تعليق فاتورة",
            fields = listOf(
                FormField("customerName", "اسم العميل", FormField.Kind.TEXT, required = false),
                FormField("cartLines", "السلة", FormField.Kind.TEXT),
            ),
            savePath = "engine.hold(id, customerName, cartLines)",
            mode = FormDef.Mode.PREFILL,
        ))
        // A Windows entry placed in the Android section; its (id, app) differs from the entry
        // above, so register keeps both. It is the only "hold" Windows can see, with WRITE_CONFIRM
        // mode, where the Android one uses PREFILL.
        register(FormDef(
            id = "hold", app = "windows", title = "الفواتير المعلقة",
            fields = listOf(
                FormField("customerName", "اسم العميل", FormField.Kind.TEXT, required = false),
                FormField("cartLines", "السلة", FormField.Kind.TEXT),
            ),
            savePath = "SaveDeferredToDatabase / DeleteDeferredFromDatabase",
            mode = FormDef.Mode.WRITE_CONFIRM,
        ))
        // Shadows the shared "returns" for Android.
        register(FormDef(
            id = "returns", app = "android", title = "مرتجعات", fields = emptyList(),
            mode = FormDef.Mode.OPEN_ONLY, savePath = "engine.returnItem / returnAll - permission-gated",
        ))
        // Android has no customer.payment entry, and refusal covers that id for Android anyway.
        register(FormDef(
            id = "customer.edit", app = "android", title = "بطاقة عميل",
            fields = listOf(
                FormField("name", "الاسم", FormField.Kind.TEXT),
                FormField("phone", "التليفون", FormField.Kind.TEXT, required = false),
            ),
            savePath = "customers create/edit",
            mode = FormDef.Mode.PREFILL,
        ))
        // Refused on Android, so it is never counted in Android coverage.
        register(FormDef(
            id = "customer.transaction", app = "android", title = "حركة عميل",
            fields = listOf(
                FormField("type", "النوع", FormField.Kind.TEXT),
                FormField("amount", "المبلغ", FormField.Kind.MONEY),
                FormField("note", "ملاحظة", FormField.Kind.TEXT, required = false),
            ),
            savePath = "customerAddDebt / payment path",
            mode = FormDef.Mode.PREFILL,
        ))
        // Shadows nothing shared; with app "android" find returns this entry for the supplier
        // aliases.
        register(FormDef(
            id = "supplier.edit", app = "android", title = "بطاقة مورد",
            fields = listOf(
                FormField("name", "الاسم", FormField.Kind.TEXT),
                FormField("phone", "التليفون", FormField.Kind.TEXT, required = false),
            ),
            savePath = "suppliers create/edit",
            mode = FormDef.Mode.PREFILL,
        ))
        // Refused on Android.
        register(FormDef(
            id = "supplier.transaction", app = "android", title = "حركة مورد",
            fields = listOf(
                FormField("amount", "المبلغ", FormField.Kind.MONEY),
                FormField("note", "ملاحظة", FormField.Kind.TEXT, required = false),
            ),
            savePath = "add debt / settle / record payment - refuses amounts above balance",
            mode = FormDef.Mode.PREFILL,
        ))
        // Refused on Android.
        register(FormDef(
            id = "treasury.expense", app = "android", title = "مصروف",
            fields = listOf(
                FormField("amount", "المبلغ", FormField.Kind.MONEY),
                FormField("description", "البيان", FormField.Kind.TEXT),
            ),
            savePath = "treasury expenses",
            mode = FormDef.Mode.PREFILL,
        ))
        // Included in Android coverage: no shared "settings" exists and refusal has no case for
        // it.
        register(FormDef(
            id = "settings", app = "android", title = "الإعدادات والصلاحيات", fields = emptyList(),
            mode = FormDef.Mode.OPEN_ONLY,
            savePath = "open-only: shop, tax, social, shift, users, device, printer",
        ))
    }

    /** Idempotent: re-registering the same (id, app) replaces the entry. */
    fun register(form: FormDef) {
        // Removing before adding makes registration idempotent per (id, app). The replacement goes
        // to the end of the list, not to the old position, so it can change which entry find meets
        // first.
        _forms.removeAll { it.id == form.id && it.app == form.app }
        // Appending keeps registration order as the tie-breaker for find's first match.
        _forms += form
    }

    /**
     * With app null any suite matches. Otherwise only that suite or "both" can match, and a
     * suite's own entry with the hit's id replaces the shared hit.
     */
    fun find(idOrTitle: String, app: String? = null): FormDef? {
        // Resolution tries the trimmed text as an alias, then its normalizeAr form, then falls
        // back to the trimmed text itself. An id such as "sale" matches no alias, so it is used
        // unchanged.
        val wanted = (aliases[idOrTitle.trim()] ?: aliases[normalizeAr(idOrTitle.trim())]) ?: idOrTitle.trim()
        // A suite's own entry wins over the shared one with the same id.
        return _forms.firstOrNull {
            (app == null || it.app == app || it.app == "both") &&
                (it.id == wanted || it.title.contains(wanted) || wanted.contains(it.title))
        }?.let { hit -> _forms.firstOrNull { it.id == hit.id && it.app == app } ?: hit }
    }

    /**
     * Gives a message only for the Android ids below and null for everything else, so every
     * Windows form passes. coverageReport treats a non-null result as "not covered".
     */
    fun refusal(id: String, app: String): String? = when {
        // Blocks Android supplier transactions, which the Android list still registers.
        app == "android" && id == "supplier.transaction" ->
            "حساب المورد بيتعدّل من شاشة الموردين نفسها. المساعد مش بيسجل حركات موردين."
        // Covers both customer.payment and customer.transaction; the message points to recording
        // the amount by a spoken sentence followed by confirmation.
        app == "android" && (id == "customer.payment" || id == "customer.transaction") ->
            "تسجيل سداد أو دين بيتم بجملة زي «العميل سامي دفع 200» وبعدها بتأكد. " +
                "مفيش شاشة تانية بتغيّر حساب العميل من هنا."
        // cross_branch is a shared entry, so this is the only thing keeping it out of Android
        // results.
        app == "android" && id == "cross_branch" ->
            "مفيش بيانات فروع تانية على الموبايل، فمش هفتح شاشة فاضية."
        // Android expenses go through a sentence-plus-confirmation flow, not this form.
        app == "android" && id == "treasury.expense" ->
            "المصروف بيتسجل بجملة زي «سجل مصروف 50 كهرباء» وبعدها بتأكد."
        // Blocks Android hold; the Windows hold entry is unaffected because the app check fails.
        app == "android" && id == "hold" ->
            "تعليق الفاتورة من شريط الأزرار اللي تحت في شاشة البيع."
        else -> null
    }

    /** Human list of what the assistant can fill on a surface. */
    fun coverageReport(app: String): String {
        // Because && binds tighter than ||, an entry counts if it belongs to the suite, or if it
        // is shared and the suite has no entry with its id; it must also pass refusal. With only
        // the initializer's entries, Android gets 5 shared plus 6 own forms, 11 in all, and
        // Windows gets 8 shared plus 16 own, 24 in all.
        val covered = _forms.filter { f ->
            (f.app == app || f.app == "both" && _forms.none { it.id == f.id && it.app == app }) && refusal(f.id, app) == null
        }
        // The count is the filtered size and the titles are joined with an Arabic comma in list
        // order. Windows therefore shows the shared title for other branches twice, once from
        // cross_branch and once from product.branchSearch.
        return "المساعد يقدر يتعامل مع ${covered.size} نموذج: " +
            covered.joinToString("، ") { it.title }
    }
}

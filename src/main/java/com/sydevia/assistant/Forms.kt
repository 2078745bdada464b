package com.sydevia.assistant

/**
 * Normalizes Arabic text for matching: unifies letter variants, strips tatweel
 * and tashkeel, maps Arabic-Indic digits to ASCII, collapses whitespace and
 * lowercases.
 */
fun normalizeAr(s: String): String {
    // Letter variants are unified first so hamza and ta marbuta spellings compare equal.
    var x = s.trim()
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ٱ', 'ا')
        .replace('ى', 'ي').replace('ئ', 'ي').replace('ؤ', 'و')
        .replace('ة', 'ه')
        .replace("ـ", "")
        .replace(Regex("[ً-ْٰ]"), "") // tashkeel
    // arabic-indic digits -> ascii
    val digits = "٠١٢٣٤٥٦٧٨٩"
    // Example: '٣' minus '٠' is 3, plus '0'.code gives '3'; other characters pass through
    // unchanged.
    x = x.map { if (it in digits) (it - '٠' + '0'.code).toChar() else it }.joinToString("")
    // arabic decimal separator ٫ (U+066B) -> '.'
    x = x.replace('٫', '.')
    // Trimmed again because removing tatweel can expose edge spaces, e.g. "ـ x" becomes " x".
    // Lowercasing leaves Arabic letters unchanged.
    return x.replace(Regex("\\s+"), " ").trim().lowercase()
}

/** Renders an assistant command as a card. */
fun AssistantCommand.toCard(): Card = when (this) {
    is AssistantCommand.OpenForm -> Card(
        Card.Kind.SUMMARY, "فتح ${form.title}", "هفتحلك ${form.title} دلوقتي.",
        actionLabel = "افتح", action = Card.Action.OpenForm(form.id)
    )

    is AssistantCommand.PrefillForm -> Card(
        Card.Kind.SUMMARY, form.title, "$note.",
        actionLabel = "افتح واملأ", action = Card.Action.PrefillForm(form.id, values)
    )

    is AssistantCommand.ShowCard -> card

    is AssistantCommand.Answer -> Card(Card.Kind.SUMMARY, "مساعد البيع", text)

    is AssistantCommand.PendingWrite -> Card(
        kind = kind,
        title = title ?: "تأكيد قبل الحفظ",
        body = summary + (if (undoHint != null) ". تراجع: $undoHint." else ""),
        actionLabel = "أكّد واحفظ",
        action = Card.Action.ConfirmWrite(write = write, undo = undo),
        why = why,
        severity = "action",
        before = before,
        after = after,
        detail = detail,
        source = source,
        nonce = "pw" + System.nanoTime().toString(36)
    )
}

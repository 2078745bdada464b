package com.sydevia.assistant

/**
 * مزوّد قاعدي: بيصيغ نص الموجز ونص العرض بقوالب ثابتة من غير نموذج لغوي.
 */
class RuleBasedProvider : AssistantModelProvider {

    override fun summaryIntro(topSeller: String?, deadCount: Int): String {
        val top = if (topSeller != null) "أكتر صنف باع النهارده: $topSeller." else "مفيش مبيعات النهارده."
        // The leading space joins this sentence after the top-seller one; zero or negative counts
        // give the no-idle-items sentence.
        val idle = if (deadCount > 0) " عندك ${arIdle(deadCount)}." else " مفيش أصناف رايقة."
        return top + idle
    }

    override fun offerCopy(product: Product, discountPct: Int): String =
        "الصنف ده مباعش من فترة - خصم $discountPct في المية يحرّك الرصيد: ${product.name}"
}

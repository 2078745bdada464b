package com.sydevia.cashier

/** Shop details: name, logo, contact, currency and tax settings. */
class ShopProfile(
    val name: String = "",
    val logo: ByteArray? = null,
    val marketing: String = "",
    val branchAddress: String = "",
    val contact: String = "",
    val currency: String = "ج.م",
    val taxRate: Double = 0.0,       // 0 = no VAT
    val websiteUrl: String = "",
    val whatsappQr: ByteArray? = null
)

package com.sydevia.salepush

/** Simple immutable settings holder. */
data class StaticSettings(
    override val baseUrl: String,
    override val deviceKey: String,
) : PushSettings

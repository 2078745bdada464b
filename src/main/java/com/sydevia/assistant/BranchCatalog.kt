package com.sydevia.assistant

/** A branch's product offering. */
data class BranchCatalog(
    val branchId: String,
    val branchName: String,
    val asOfUtc: String,
    val products: List<Product>,
)

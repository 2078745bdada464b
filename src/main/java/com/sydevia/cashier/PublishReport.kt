package com.sydevia.cashier

class PublishReport(
    val published: Int,
    val noCategory: List<String>,
    val noCode: Int,
    val withoutPicture: Int,
    val failed: Int,
    /** Products published without a photo. */
    val noPhoto: Int = 0,
    /** Categories that were created along the way. */
    val categoriesCreated: Int = 0,
    /** Rows the server refused outright, counted apart from [failed]. */
    val denied: Int = 0,
) {
    /**
     * Counts rows with no category plus rows with no code; failed and denied are not included. For
     * example, 3 uncategorised rows and 2 codeless rows give 5.
     */
    val skipped get() = noCategory.size + noCode
}

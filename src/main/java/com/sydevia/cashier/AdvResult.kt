package com.sydevia.cashier

/**
 * Holds one advisor run; historyNote stays null unless more sales history is needed.
 */
class AdvResult(
    val rows: List<AdvRow>,
    val serve: List<AdvRow>,                           // اللي تصرفلهم النهاردة
    val wait: List<AdvRow>,                            // اللي مينفعش يدّيهم
    val shortItems: List<AdvShort>,
    val prepare: List<AdvPrepare>,
    val spikes: List<AdvSpike>,
    val historyNote: String?,                          // null لو تمام
)

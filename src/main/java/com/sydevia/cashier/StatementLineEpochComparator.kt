/*
 * Orders statement lines ascending by epoch, using compareValues on both.
 */
package com.sydevia.cashier

class StatementLineEpochComparator : Comparator<Engine.StmtLine> {
    override fun compare(x: Engine.StmtLine, y: Engine.StmtLine): Int = compareValues(x.epoch, y.epoch)
}

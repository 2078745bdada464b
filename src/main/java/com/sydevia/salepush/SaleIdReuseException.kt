package com.sydevia.salepush

/**
 * A clientSaleId was reused for a different sale.
 */
class SaleIdReuseException(val clientSaleId: String) : IllegalStateException(
    "clientSaleId $clientSaleId already holds a different sale",
)

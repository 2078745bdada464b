package com.sydevia.cashier

/** This user may not complete a sale. */
class SaleNotAllowed : Exception("sales.completeSale is not allowed for this user")

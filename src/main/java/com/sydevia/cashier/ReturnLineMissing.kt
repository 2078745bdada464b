package com.sydevia.cashier

/** A return line was refused; [code] carries the reason. */
class ReturnLineMissing(val code: String, val alreadyReturned: Boolean = false) :
    Exception("return line not on the invoice: $code")

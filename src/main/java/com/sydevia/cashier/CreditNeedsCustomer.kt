/*
 * Defines an exception with a fixed message saying credit needs a customer.
 */
package com.sydevia.cashier

class CreditNeedsCustomer : Exception("credit needs a customer")

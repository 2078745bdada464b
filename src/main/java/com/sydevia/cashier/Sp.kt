package com.sydevia.cashier

// Spacing scale
object Sp { const val XS=4; const val S=8; const val M=12; const val L=16; const val XL=24 }

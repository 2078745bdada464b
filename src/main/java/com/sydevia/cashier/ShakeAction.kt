/*
 * Shakes the password field between -16 and 16 pixels: six 60 ms passes, about 360 ms.
 */
package com.sydevia.cashier

import android.view.animation.TranslateAnimation
import android.widget.EditText

private class ShakeAction(private val pw:EditText):()->Unit{
  override fun invoke(){
    val a=TranslateAnimation(-16f,16f,0f,0f).apply{duration=60;repeatCount=5;repeatMode=android.view.animation.Animation.REVERSE}
    pw.startAnimation(a)
  }
}

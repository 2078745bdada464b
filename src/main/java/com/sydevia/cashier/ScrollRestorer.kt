/*
 * Scrolls to y on the next layout pass, then stops listening, whether or not that position was
 * reached.
 */
package com.sydevia.cashier

import android.view.View
import android.widget.ScrollView

private class ScrollRestorer(private val sv:ScrollView,private val y:Int):View.OnLayoutChangeListener{
  override fun onLayoutChange(v:View,l:Int,t:Int,r:Int,b:Int,ol:Int,ot:Int,or:Int,ob:Int){
    if(sv.scrollY!=y)sv.scrollTo(0,y)
    sv.removeOnLayoutChangeListener(this)
  }
}

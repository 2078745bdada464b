/*
 * Submit action for the password step. A blank entry shows a prompt and shakes; otherwise
 * users.login decides. Success fills the activity's user, permissions, last user and session user,
 * then opens home. A lockout shows the wait in seconds and clears the field, and a wrong password
 * clears it and shakes.
 */
package com.sydevia.cashier

import android.widget.EditText
import android.widget.TextView

private class PasswordSubmit(
  private val pw:EditText,
  private val err:TextView,
  private val shake:()->Unit,
  private val activity: MainActivity,
  private val user:AppUser,
  private val licence:Licence
):()->Unit{
  override fun invoke(){
    val typed=pw.text
    when{
      typed.isBlank()->{err.text="اكتب كلمة المرور";shake()}
      else->{
        val r=activity.users.login(user.username, pw.text.toString())
        if(r is UserStore.Result.Ok){
          activity.appUser=r.user;Permissions.user = r.user
          activity.cfg.lastUser=user.username
          activity.cfg.sessionUser=user.username
          activity.showHome(licence)
        }else if(r is UserStore.Result.Locked){
          err.text="تم القفل مؤقتاً. حاول بعد ${r.secs} ثانية";pw.setText("")
        }else{
          err.text="كلمة المرور غير صحيحة";pw.setText("");shake()
        }
      }
    }
  }
}

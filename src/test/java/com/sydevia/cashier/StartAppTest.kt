package com.sydevia.cashier

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command (README): `mvn test -Dtest=StartAppTest` — starts the app as a new install, prints the
 *  texts on its screen and saves the screen to target/screens/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartAppTest {
    @Test fun startsOnTheSignInScreen() = AppRun().use { run ->
        run.launch()
        run.waitFor("تسجيل الدخول بحساب Google")
        val png = run.savePng(File("target/screens/start.png"))
        println("---- screen (${png.absolutePath}) ----")
        run.texts().forEach { println(it) }
        assertTrue(png.length() > 0)
    }
}

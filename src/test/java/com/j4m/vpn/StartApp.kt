package com.j4m.vpn

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: Robolectric, the phone's OS here, launches MainActivity
 * as the launcher would, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.title}: MainActivity ==")
        printScreen(activity.window.decorView)
        // With -Dj4m.invite=CODE the invite is typed and redeemed, then the screen printed again.
        val invite = System.getProperty("j4m.invite") ?: return
        activity.findViewById<EditText>(R.id.inviteInput).setText(invite)
        activity.findViewById<View>(R.id.redeemButton).performClick()
        waitUntil { activity.findViewById<View>(R.id.redeemButton).isEnabled }
        println("== after redeeming $invite ==")
        printScreen(activity.window.decorView)
    }

    private fun printScreen(view: View) {
        if (!view.isShown) return
        when (view) {
            is EditText -> println("[input: ${view.text.ifEmpty { view.hint }}]")
            is TextView -> if (view.text.isNotEmpty()) println(if (view.isClickable) "[${view.text}]" else view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printScreen(view.getChildAt(i))
        }
    }
}

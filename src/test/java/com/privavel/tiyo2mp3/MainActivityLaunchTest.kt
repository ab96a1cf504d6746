/*
 * Launches MainActivity directly with Robolectric, without the AppTest helpers. It checks the
 * version badge, that an empty library shows the empty layout and hides the list, and that the
 * default theme resolves both colorPrimary and appTextPrimary.
 */
package com.privavel.tiyo2mp3

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {

    @Test
    fun launchShowsVersionBadgeEmptyLibraryAndThemeColours() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("v1.0.4", activity.findViewById<TextView>(R.id.tv_app_version).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_history).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_history).visibility)

        val value = TypedValue()
        val primary = activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true)
        val primaryColour = value.data
        // The same TypedValue is reused, so after this call value.data holds appTextPrimary; the
        // primary colour was copied out first for that reason.
        val text = activity.theme.resolveAttribute(R.attr.appTextPrimary, value, true)
        assertEquals(true, primary && text)
        // The default theme is xianxia_peach, with its own colours.
        assertEquals(0xFFFB7185.toInt(), primaryColour)
        // The text colour must differ from the primary colour.
        assertNotEquals(primaryColour, value.data)
    }
}

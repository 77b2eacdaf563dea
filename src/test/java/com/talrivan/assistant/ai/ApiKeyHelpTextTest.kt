/*
 * Opens the settings screen under native graphics and taps the link in the help text. It expects a
 * view intent carrying the platform's address.
 */
package com.talrivan.assistant.ai

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import com.talrivan.assistant.MainActivity
import com.talrivan.assistant.freshApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Only native graphics lay text out so that a tap can hit the link; one launch: a second never idles.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApiKeyHelpTextTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun tappingTheLinkOpensThePlatform() {
        val app = freshApp()
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true)).setup()
        // The unmerged tree reaches the text node itself, whose layout the tap needs.
        val help = compose.onNodeWithText("platform.deepseek.com", substring = true, useUnmergedTree = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's laid-out text, which gives character
        // positions in node coordinates.
        help.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // The tap lands on the centre of one character's box from that layout, a spot the test
        // expects to be inside the link.
        help.performTouchInput { click(layouts.single().getBoundingBox(8).center) }
        // The link opens as ACTION_VIEW, with the platform address as its data.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://platform.deepseek.com", started.dataString)
    }
}

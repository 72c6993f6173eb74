/*
 * Clears the device log, writes the same line twice through LogUtil, and opens LogcatActivity,
 * whose list must show both lines. Tapping Clear must then empty it.
 */
package com.belvetec.ang.ui.logcat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.util.LogUtil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LogcatActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Waits until exactly count nodes hold the test line, so both the two-line and the empty state
     * can be waited for.
     */
    private fun shown(count: Int) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText("logcat test line", substring = true).fetchSemanticsNodes().size == count
    }

    @Test fun listsLoggedLinesAndClears() {
        Runtime.getRuntime().exec(arrayOf("logcat", "-c")).waitFor() // only this test's lines
        // Both lines have the same tag and text.
        repeat(2) { LogUtil.e("com.example.vpn", "logcat test line") }
        ActivityScenario.launch(LogcatActivity::class.java)
        shown(2) // the same line twice: distinct keys, or the list would refuse it
        rule.onNodeWithContentDescription("Clear").performClick()
        shown(0)
    }
}

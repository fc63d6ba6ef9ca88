/*
 * Checks under Robolectric that a font scale saved with FontSizeStore.setFontScale is the value
 * that the flow from getFontScale emits first for the same application context.
 */
package com.obberex.mathapp.utils

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FontSizeStoreTest {
    @Test
    fun savedScaleIsReadBack() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        FontSizeStore.setFontScale(context, 1.3f)
        // first() waits for one emission and then stops collecting, so the assertion compares 1.3f
        // with the first value the flow emits.
        assertEquals(1.3f, FontSizeStore.getFontScale(context).first())
    }
}

package dev.taltanex

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startTakesWhatWasTypedAndStartsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val column = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        val views = (0 until column.childCount).map(column::getChildAt)
        val fields = views.filterIsInstance<EditText>()
        fields[0].setText("http://127.0.0.1:1"); fields[1].setText("t0k"); fields[2].setText("ab".repeat(32))
        views.filterIsInstance<Button>().first { it.text == "开始协助" }.performClick()
        assertEquals("http://127.0.0.1:1", SessionInfo.url)
        assertEquals("t0k", SessionInfo.token)
        assertEquals(RelayService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun pickerOpensTheSystemPicker() {
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java).setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("*/*", request.intent.type)
    }
}

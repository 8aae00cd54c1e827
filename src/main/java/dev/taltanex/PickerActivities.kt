package dev.taltanex

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Opens the system picker once and hands its choice, or none, to RelayService, which passes it
 * to the transfer that asked for it.
 */
open class PickerActivity(private val image: Boolean) : Activity() {
    private var generation = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken when the picker opens, so a choice made after the transfer was reset is dropped.
        generation = savedInstanceState?.getInt("generation") ?: RelayService.instance?.pickGeneration(image) ?: -1
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (image) "image/*" else "*/*"), 1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("generation", generation)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        RelayService.instance?.picked(data?.data?.takeIf { resultCode == RESULT_OK }, image, generation)
        finish()
    }
}

class ImagePickerActivity : PickerActivity(true)

class FilePickerActivity : PickerActivity(false)

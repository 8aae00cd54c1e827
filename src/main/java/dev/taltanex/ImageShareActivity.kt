package dev.taltanex

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Started with a saved image as data and type; opens WeChat's own share page for it.
 */
class ImageShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            startActivity(Intent(Intent.ACTION_SEND).setType(intent.type).setPackage("com.tencent.mm")
                .putExtra(Intent.EXTRA_STREAM, intent.data).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) {
        }
        finish()
    }
}

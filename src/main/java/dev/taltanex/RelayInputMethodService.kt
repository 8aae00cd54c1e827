package dev.taltanex

import android.content.ClipDescription
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo

/**
 * The keyboard the user may switch to, so a received image can go straight into the focused
 * chat input instead of through the share page.
 */
class RelayInputMethodService : InputMethodService() {
    companion object {
        @Volatile var instance: RelayInputMethodService? = null
            private set
    }

    override fun onCreate() { super.onCreate(); instance = this }
    override fun onDestroy() { instance = null; super.onDestroy() }

    /**
     * False when no editor is focused or it does not take this MIME type; the caller then opens
     * the share page.
     */
    fun insertImage(uri: Uri, mime: String): Boolean {
        val editor = currentInputEditorInfo ?: return false
        val connection = currentInputConnection ?: return false
        if (editor.contentMimeTypes.orEmpty().none { ClipDescription.compareMimeTypes(mime, it) }) return false
        val content = InputContentInfo(uri, ClipDescription("image", arrayOf(mime)))
        return connection.commitContent(content, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
    }
}

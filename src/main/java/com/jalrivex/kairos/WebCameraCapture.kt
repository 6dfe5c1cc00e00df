/*
 * Prepares a fresh cache file for one camera capture, exposes it as a content URI and builds the
 * intent for the in-app camera activity. The constructor also removes capture files older than a
 * day. A process-wide set records the URIs of captures in progress, which isActive checks. Calling
 * finish removes the entry, revokes URI grants and deletes the file unless it is kept.
 */
package com.jalrivex.kairos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Launches the in-app camera into a temporary cache file and hands it back as a content URI. */
internal class WebCameraCapture(
    context: Context,
    video: Boolean,
    uriForFile: (Context, File) -> Uri = { ctx, file ->
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.attachments", file)
    },
) : WebFileChooser.Capture {
    private val app = context.applicationContext
    private val directory: File = File(app.cacheDir, "camera-attachments").apply { mkdirs() }
    private val output: File
    private val uri: Uri

    init {
        // Drop leftover captures older than a day.
        val cutoff = System.currentTimeMillis() - 86_400_000
        directory.listFiles()
            ?.filter { it.isFile && it.name.startsWith("sg-capture-") && it.lastModified() < cutoff }
            ?.forEach { it.delete() }
        output = File.createTempFile("sg-capture-", if (video) ".mp4" else ".jpg", directory)
        // If no URI can be made, the empty temp file is deleted before the exception propagates,
        // so the capture is never marked active.
        uri = try {
            uriForFile(app, output)
        } catch (t: Exception) {
            output.delete()
            throw t
        }
        active.add(uri.toString())
    }

    // This is declared after init, so uri is already assigned when the initializer runs.
    override val intent: Intent = Intent(app, AttachmentCameraActivity::class.java)
        .putExtra("cameraOutput", uri.toString())
        .putExtra("cameraVideo", video)
        .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)

    // Only a successful result with a non-empty file counts, so a cancelled or empty capture
    // yields null.
    override fun result(resultCode: Int): Uri? =
        uri.takeIf { resultCode == Activity.RESULT_OK && output.isFile && output.length() > 0L }

    override fun finish(keep: Boolean) {
        active.remove(uri.toString())
        runCatching { app.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        if (!keep) output.delete()
    }

    companion object {
        private val active = mutableSetOf<String>()
        fun isActive(uri: Uri): Boolean = uri.toString() in active
    }
}

package com.jalrivex.kairos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

/**
 * Takes one photo or video for an attachment with the system camera, which writes it to the
 * cameraOutput URI; answers RESULT_OK only when the camera did.
 */
class AttachmentCameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps waiting for the camera it already started.
        if (savedInstanceState != null) return
        val output = intent.getStringExtra("cameraOutput")?.let(Uri::parse)
        val action = if (intent.getBooleanExtra("cameraVideo", false)) MediaStore.ACTION_VIDEO_CAPTURE
        else MediaStore.ACTION_IMAGE_CAPTURE
        val capture = Intent(action)
            .putExtra(MediaStore.EXTRA_OUTPUT, output)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (output == null || runCatching { startActivityForResult(capture, 1) }.isFailure) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(if (resultCode == RESULT_OK) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}

package com.jalrivex.kairos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

/**
 * Takes one photo or video for an attachment with the system camera, which writes it to the
 * cameraOutput URI; answers RESULT_OK only when the camera did. Android refuses the capture to an
 * app that declares CAMERA without holding it, so the permission is asked for first, and a refusal
 * answers RESULT_CANCELED.
 */
class AttachmentCameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps waiting for the permission answer or the camera it already
        // asked for.
        if (savedInstanceState != null) return
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) capture()
        else requestPermissions(arrayOf(Manifest.permission.CAMERA), 2)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 2) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) capture()
        else cancel()
    }

    private fun capture() {
        val output = intent.getStringExtra("cameraOutput")?.let(Uri::parse)
        val action = if (intent.getBooleanExtra("cameraVideo", false)) MediaStore.ACTION_VIDEO_CAPTURE
        else MediaStore.ACTION_IMAGE_CAPTURE
        val capture = Intent(action)
            .putExtra(MediaStore.EXTRA_OUTPUT, output)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (output == null || runCatching { startActivityForResult(capture, 1) }.isFailure) cancel()
    }

    private fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(if (resultCode == RESULT_OK) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}

package io.github.bravonia.correctip.qr

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.PlanarYUVLuminanceSource
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.ConfigCodec

/**
 * Scans a tunnel config from a QR code: camera frames while the camera may be used, or a chosen
 * photo. A config goes to [onScanned]; no QR, or one that is not a config, shows why with Try
 * again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScannerScreen(codec: ConfigCodec, onScanned: (String) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    var granted by remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    var denied by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<QrFailure?>(null) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        denied = !it
    }
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }

    // A decoded payload either opens the editor or names the failure.
    fun take(payload: String?) = try {
        onScanned(QrDecode.config(payload, codec))
    } catch (e: QrException) {
        failure = e.failure
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // Decoded where the frames are, on the main thread.
        if (uri != null) take(decodePhoto(context, uri))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.scan_a_qr_code)) },
                navigationIcon = {
                    IconButton(onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cancel)) }
                },
                actions = {
                    TextButton(
                        { photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        Modifier.testTag("qr-photo"),
                    ) { Text(stringResource(R.string.scan_from_a_photo)) }
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
            val shown = failure
            when {
                shown != null -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        stringResource(
                            if (shown == QrFailure.NONE) R.string.no_qr_code_was_found
                            else R.string.this_qr_code_is_not_a_correctip_configuration,
                        ),
                        Modifier.testTag("qr-failure"),
                    )
                    Button({ failure = null }, Modifier.testTag("qr-retry")) { Text(stringResource(R.string.try_again)) }
                }
                granted -> CameraPreview { data, width, height ->
                    // Frames arrive until one holds a QR code; an unreadable frame is skipped.
                    QrDecode.text(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))
                        ?.let { take(it) }
                }
                denied -> Text(
                    stringResource(R.string.allow_camera_access_in_settings_to_scan_qr_codes),
                    Modifier.padding(24.dp).testTag("qr-denied"),
                )
            }
        }
    }
}

/** The back camera's preview, with each frame (NV21, the preview size) handed to [onFrame]. */
@Composable
private fun CameraPreview(onFrame: (ByteArray, Int, Int) -> Unit) {
    val camera = remember { runCatching { Camera.open() }.getOrNull() } ?: return
    DisposableEffect(camera) {
        val size = camera.parameters.previewSize
        camera.setPreviewCallback { data, _ -> if (data != null) onFrame(data, size.width, size.height) }
        onDispose {
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
    }
    AndroidView(
        factory = { context ->
            SurfaceView(context).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        camera.setPreviewDisplay(holder)
                        camera.startPreview()
                    }
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    override fun surfaceDestroyed(holder: SurfaceHolder) = camera.stopPreview()
                })
            }
        },
        modifier = Modifier.fillMaxSize().testTag("qr-camera"),
    )
}

/** The QR text in a photo, or null when there is none or the photo cannot be read. */
private fun decodePhoto(context: android.content.Context, uri: Uri): String? {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return QrDecode.text(pixels, bitmap.width, bitmap.height)
}

/*
 * Covers the QR path into the editor. The scanner opens from the add menu and the camera
 * permission is answered by hand. A ZXing-made QR code then arrives either as a preview frame
 * pushed into the camera that HostCamera opened, or as a PNG returned from the photo picker.
 * NATIVE graphics mode makes Robolectric run real bitmap code, so the PNG's pixels reach the
 * decoder. A success ends in Phone.saveSuggested with the name from the config's URL path; a
 * failure shows a reason and a retry button.
 */
package io.github.bravonia.correctip

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import io.github.bravonia.correctip.Phone.app
import io.github.bravonia.correctip.Phone.saveSuggested
import io.github.bravonia.correctip.Phone.waitForTag
import io.github.bravonia.correctip.host.HostCamera
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadow.api.Shadow

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Encodes the text as a square QR bit matrix, size by size.
     */
    private fun qr(text: String, size: Int): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)

    /** Opens the scanner; the user answers the camera permission with [allow]. */
    private fun scanner(scenario: ActivityScenario<MainActivity>, allow: Boolean) {
        compose.onNodeWithTag("add").performClick()
        compose.onNodeWithTag("add-scan").performClick()
        compose.waitForIdle()
        val activity = Phone.activity(scenario)
        // The scanner's permission request is read back from the shadow and answered by calling
        // onRequestPermissionsResult directly; granting on the app shadow first makes later
        // permission checks agree with that answer.
        val ask = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(result))
        compose.waitForIdle()
    }

    /** The user picks a photo: [matrix] drawn black on white, as a PNG. */
    private fun photo(scenario: ActivityScenario<MainActivity>, matrix: BitMatrix?) {
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // Makes a 300 by 300 image with set bits black and everything else white; a null matrix
        // gives a blank picture with no code in it.
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xffffff)
        val file = File(app.cacheDir, "qr.png").also { ImageIO.write(image, "png", it) }
        compose.onNodeWithTag("qr-photo").performClick()
        val shadow = shadowOf(Phone.activity(scenario))
        // The photo button starts a picker for result, which is answered with the PNG's file Uri.
        val pick = shadow.nextStartedActivityForResult
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aCameraFrameWithAConfigOpensTheEditor() {
        Phone.launch().use { scenario ->
            scanner(scenario, allow = true)
            compose.waitForTag("qr-camera")
            val camera = HostCamera.opened!!
            val size = camera.parameters.previewSize
            // The code is sized to the shorter side of the preview so it fits whole in the frame's
            // top-left corner.
            val code = qr(Phone.config("cam"), minOf(size.width, size.height))
            // width*height*3/2 is the NV21 frame size, a full luma plane followed by half as much
            // chroma; for a 640 by 480 preview that is 307200 plus 153600 bytes. The chroma bytes
            // stay at the neutral 128, and only the luma plane is drawn: 0 where the code has a
            // bit, 255 elsewhere.
            val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
            for (y in 0 until size.height) for (x in 0 until size.width) {
                frame[y * size.width + x] = if (x < code.width && y < code.height && code.get(x, y)) 0 else 255.toByte()
            }
            // Delivers the frame to the preview callback the scanner registered, as a camera
            // would.
            Shadow.extract<ShadowCamera>(camera).invokePreviewCallback(frame)
            compose.saveSuggested("cam")
        }
    }

    @Test
    fun aPhotoWithAConfigOpensTheEditor() {
        Phone.launch().use { scenario ->
            scanner(scenario, allow = true)
            photo(scenario, qr(Phone.config("photo"), 300))
            compose.saveSuggested("photo")
        }
    }

    @Test
    fun noQrOrNotAConfigShowsWhyAndTryAgain() {
        Phone.launch().use { scenario ->
            scanner(scenario, allow = false)
            // With the permission denied, the scanner shows the denial text and still offers the
            // photo path used next.
            compose.onNodeWithTag("qr-denied").assertTextContains("Allow camera access in Settings to scan QR codes")
            photo(scenario, null)
            compose.waitForTag("qr-failure")
            compose.onNodeWithTag("qr-failure").assertTextContains("No QR code was found")
            // Retry must clear the failure; the next photo holds a readable QR code whose text is
            // not a config, which gives a different message.
            compose.onNodeWithTag("qr-retry").performClick()
            compose.onNodeWithTag("qr-failure").assertDoesNotExist()
            photo(scenario, qr("hello", 300))
            compose.waitForTag("qr-failure")
            compose.onNodeWithTag("qr-failure").assertTextContains("This QR code is not a CorrectIP configuration")
        }
    }
}

package io.github.bravonia.correctip.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.github.bravonia.correctip.model.ConfigCodec

/**
 * Decoding is limited to QR codes, tries harder at the cost of speed, and reads the payload bytes
 * as UTF-8.
 */
object QrDecode {
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /**
     * Decode a QR from a luminance source, or null if no QR is found. The hybrid binarizer
     * is tried first, then the global-histogram binarizer as a fallback.
     */
    fun text(source: LuminanceSource): String? {
        // Both binarizers wrap the same source. Hybrid handles uneven lighting better, and global
        // histogram catches some images it misses.
        val sources = listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source))
        for (binarizer in sources) {
            try {
                // A fresh reader is made for each attempt. The first binarizer that yields a
                // decode wins.
                return QRCodeReader().decode(BinaryBitmap(binarizer), hints).text
            } catch (_: NotFoundException) {
            } catch (_: ChecksumException) {
            } catch (_: FormatException) {
            }
        }
        // Reached only when neither binarizer found a readable QR.
        return null
    }

    /** Decode a QR from packed ARGB pixels, or null if no QR is found. */
    fun text(pixels: IntArray, width: Int, height: Int): String? =
        text(RGBLuminanceSource(width, height, pixels))

    /** Validate a decoded QR as a tunnel config, returning the payload. */
    @Throws(QrException::class)
    fun config(payload: String?, codec: ConfigCodec): String {
        // Null means nothing was decoded, which is reported as NONE.
        if (payload == null) throw QrException(QrFailure.NONE)
        // Any exception from the codec becomes NOT_CONFIG, and its cause is dropped.
        try { codec.check(payload) } catch (e: Exception) { throw QrException(QrFailure.NOT_CONFIG) }
        return payload
    }
}

// Stand-in for the phone's camera, which can't be had here: one camera frame (an Image in the
// YUV_420_888 layout the camera writes into an ImageReader) whose luminance plane shows a QR code
// of the given text, drawn with ZXing's encoder; a frame of no text is blank. PhoneCamera streams
// these to the ImageReader that CameraX's ImageAnalysis reads for CameraQrScanner.
package ai.ralvolia.stubs.camera

import android.graphics.ImageFormat
import android.media.Image
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

class QrCameraFrame(text: String?, private val width: Int, private val height: Int) : Image() {
    private val luminance: ByteArray = ByteArray(width * height) { 0xFF.toByte() }.also { bytes ->
        val side = minOf(width, height)
        val bits = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, side, side) }
        if (bits != null) for (y in 0 until side) for (x in 0 until side) if (bits[x, y]) bytes[y * width + x] = 0
    }
    /** Neutral chroma: a grey-scale picture. */
    private val chroma = ByteArray(width * height / 4) { 0x80.toByte() }
    private val timestamp = System.nanoTime()

    init { mIsImageValid = true }

    private class Plane(private val bytes: ByteArray, private val stride: Int) : Image.Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private val planes = arrayOf<Image.Plane>(Plane(luminance, width), Plane(chroma, width / 2), Plane(chroma, width / 2))

    override fun close() { mIsImageValid = false }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = height
    override fun getWidth() = width
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
}

// Stand-in for the phone's camera, which can't be had here: one camera frame (an ImageProxy in
// the YUV_420_888 layout CameraX's ImageAnalysis delivers) whose luminance plane shows a QR code
// of the given text, drawn with ZXing's encoder. Handed to the analyzer CameraQrScanner installs.
package ai.ralvolia.stubs.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

class QrCameraFrame(text: String, size: Int = 480) : ImageProxy {
    private val side = size
    private val luminance: ByteArray = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size).let { bits ->
        ByteArray(size * size) { i -> if (bits[i % size, i / size]) 0 else 0xFF.toByte() }
    }
    /** Neutral chroma: a grey-scale picture. */
    private val chroma = ByteArray(size * size / 4) { 0x80.toByte() }
    private var crop = Rect(0, 0, size, size)

    /** True once the analyzer has handed the frame back. */
    var isClosed = false
        private set

    private class Plane(private val bytes: ByteArray, private val stride: Int, private val pixelStride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private val planes = arrayOf<ImageProxy.PlaneProxy>(
        Plane(luminance, side, 1), Plane(chroma, side / 2, 1), Plane(chroma, side / 2, 1),
    )

    private val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = System.nanoTime()
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    override fun close() { isClosed = true }
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, side, side) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = side
    override fun getWidth() = side
    override fun getPlanes() = planes
    override fun getImageInfo() = info
    override fun getImage(): Image? = null
}

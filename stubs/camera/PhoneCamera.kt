// Stands in for the phone's camera under Robolectric, at the platform's edge, so that the app's own
// CameraQrScanner (CameraX with its Camera2 implementation) runs unchanged: install() gives the
// phone a back camera (Robolectric's CameraManager shadow with the characteristics CameraX reads)
// and the camera feature; while a capture session repeats a request, CameraSessionShadow streams a
// QrCameraFrame of the text the camera `sees` ten times a second into each ImageReader the request
// targets (FrameReaderShadow, the platform's ImageReader); PreviewTextureShadow gives a TextureView
// its SurfaceTexture once attached, as a phone's hardware-drawn window does, so the preview's
// surface request is met. No picture reaches the preview.
// Use: @Config(shadows = [CameraSessionShadow::class, FrameReaderShadow::class,
// PreviewTextureShadow::class]), PhoneCamera.install(sees = text) and grant CAMERA.
package ai.ralvolia.stubs.camera

import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object PhoneCamera {
    /** The text whose QR code is in front of the camera; null when it sees no code. */
    @Volatile var sees: String? = null

    private val sizes = listOf(Size(1280, 960), Size(640, 480))

    /** Gives the phone a back camera (id "0") with the camera feature, in front of [sees]. */
    fun install(sees: String? = null) {
        this.sees = sees
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                sizes.forEach { addOutputSize(ImageFormat.PRIVATE, it); addOutputSize(ImageFormat.YUV_420_888, it) }
            }.build())
        }
        val cameras = app.getSystemService(CameraManager::class.java)!!
        if (cameras.cameraIdList.isEmpty()) shadowOf(cameras).addCamera("0", characteristics)
    }
}

/** The camera's capture session: a repeating request streams frames to its ImageReader targets until it stops. */
@Implements(CameraCaptureSessionImpl::class)
class CameraSessionShadow : ShadowCameraCaptureSessionImpl() {
    private var streaming: ScheduledFuture<*>? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        stream(request)
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor?, callback: CameraCaptureSession.CaptureCallback?): Int {
        stream(request)
        return super.setSingleRepeatingRequest(request, executor, callback)
    }

    @Implementation
    protected fun stopRepeating() = stop()

    @Implementation
    protected fun abortCaptures() = stop()

    @Implementation
    override fun close() {
        stop()
        super.close()
    }

    private fun stream(request: CaptureRequest) {
        stop()
        val targets: Collection<Surface> = ReflectionHelpers.callInstanceMethod(request, "getTargets")
        streaming = sensor.scheduleWithFixedDelay({ targets.forEach { FrameReaderShadow.expose(it) } }, 0, 100, TimeUnit.MILLISECONDS)
    }

    private fun stop() {
        streaming?.cancel(false)
        streaming = null
    }

    private companion object {
        val sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
    }
}

/** The platform's ImageReader: its surface takes the camera's frames, which it hands out as images. */
@Implements(ImageReader::class)
class FrameReaderShadow {
    @RealObject private lateinit var reader: ImageReader
    private var latest: Image? = null

    @Implementation
    protected fun nativeGetSurface(): Surface = Surface(SurfaceTexture(false)).also {
        synchronized(readers) { readers[it] = WeakReference(reader) }
    }

    @Implementation
    protected fun acquireNextImage(): Image? = synchronized(this) { latest.also { latest = null } }

    @Implementation
    protected fun acquireLatestImage(): Image? = acquireNextImage()

    @Implementation
    protected fun close() {
        synchronized(readers) { readers.remove(reader.surface) }
        reflector(ReaderReflector::class.java, reader).close()
    }

    companion object {
        private val readers = HashMap<Surface, WeakReference<ImageReader>>()

        /** One exposure of the camera onto [surface]: a new frame when it is an ImageReader's, and the reader is told. */
        fun expose(surface: Surface) {
            val reader = synchronized(readers) { readers[surface]?.get() } ?: return
            val shadow = Shadow.extract<FrameReaderShadow>(reader)
            synchronized(shadow) { shadow.latest = QrCameraFrame(PhoneCamera.sees, reader.width, reader.height) }
            ReflectionHelpers.callStaticMethod<Unit>(
                ImageReader::class.java, "postEventFromNative", ClassParameter.from(Any::class.java, WeakReference(reader)),
            )
        }
    }

    @ForType(ImageReader::class)
    private interface ReaderReflector {
        @Direct fun close()
    }
}

/** A TextureView gets its SurfaceTexture once attached, as in a hardware-drawn window. */
@Implements(TextureView::class)
class PreviewTextureShadow : ShadowView() {
    @RealObject private lateinit var texture: TextureView

    @Implementation
    protected fun onAttachedToWindow() {
        reflector(TextureReflector::class.java, texture).onAttachedToWindow()
        texture.post {
            if (texture.surfaceTexture == null && texture.isAttachedToWindow) {
                val surface = SurfaceTexture(false)
                texture.setSurfaceTexture(surface)
                texture.surfaceTextureListener?.onSurfaceTextureAvailable(surface, texture.width, texture.height)
            }
        }
    }

    @ForType(TextureView::class)
    private interface TextureReflector {
        @Direct fun onAttachedToWindow()
    }
}

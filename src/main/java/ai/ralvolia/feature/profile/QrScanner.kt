package ai.ralvolia.feature.profile

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.awaitCancellation
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException

/**
 * A live in-window QR scanner: the back camera (or the front one if there is no back camera)
 * streams frames into an analyser that reports the first QR code it reads. It binds to the host
 * lifecycle and unbinds when the effect ends.
 *
 * [onUnavailable] fires when the device has no usable camera or binding the camera fails, so the
 * host can offer a fallback.
 */
@Composable
fun CameraQrScanner(
    onFound: (String) -> Unit,
    onUnavailable: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The long-lived effect reads the latest callbacks through these without restarting the
    // camera.
    val currentOnFound by rememberUpdatedState(onFound)
    val currentOnUnavailable by rememberUpdatedState(onUnavailable)
    // Keyed on context so the same view, and the surface provider the effect attaches to it,
    // survives recomposition.
    val previewView = remember(context) {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // Suspends in `awaitCancellation()` until the effect is cancelled; the `finally` block then
    // unbinds the camera and shuts down the analysis thread.
    LaunchedEffect(lifecycleOwner, previewView) {
        val bindingActive = AtomicBoolean(true)
        val delivered = AtomicBoolean(false)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // One thread, so frames are decoded one at a time; it is shut down in the finally block.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }
        // Frames arriving while the analyser is busy are dropped, so decoding never falls behind
        // the camera.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(
            analysisExecutor,
            QrAnalyzer { payload ->
                // Only the first decode wins. The hand-off back to the main thread re-checks
                // `bindingActive`, which the `finally` below clears, so a frame analysed after
                // the effect ended is dropped.
                if (delivered.compareAndSet(false, true)) {
                    mainExecutor.execute {
                        if (bindingActive.get()) currentOnFound(payload)
                    }
                }
            },
        )
        // Stays null if the effect is cancelled before the provider resolves, and then there is
        // nothing to unbind.
        var provider: ProcessCameraProvider? = null
        try {
            val resolvedProvider = ProcessCameraProvider.awaitInstance(context)
            provider = resolvedProvider
            // The back camera is preferred; the front one is used only when there is no back
            // camera.
            val selector = listOf(
                CameraSelector.DEFAULT_BACK_CAMERA,
                CameraSelector.DEFAULT_FRONT_CAMERA,
            ).firstOrNull { resolvedProvider.hasCamera(it) }
            if (selector == null) {
                currentOnUnavailable()
                // The finally block still runs here, releasing the analyser and its thread
                // although nothing was bound.
                return@LaunchedEffect
            }

            resolvedProvider.bindToLifecycle(
                lifecycleOwner,
                selector,
                preview,
                analysis,
            )
            awaitCancellation()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (bindingActive.get()) currentOnUnavailable()
        } finally {
            // Cleared first so any pending main-thread hand-off drops its payload.
            bindingActive.set(false)
            // Only this scanner's use cases are unbound, not others bound to the shared provider.
            provider?.unbind(preview, analysis)
            analysis.clearAnalyzer()
            analysisExecutor.shutdown()
        }
    }

    AndroidView(factory = { previewView }, modifier = modifier)
}

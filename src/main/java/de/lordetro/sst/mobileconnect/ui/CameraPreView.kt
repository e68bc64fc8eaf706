/*
 * Shows a CameraSource preview in a child SurfaceView and starts the camera only once a start has
 * been requested and the surface exists. start records the request, and the surface callback
 * records availability. Both paths, plus each layout pass, lead to startIfReady, which clears the
 * request after starting. onLayout also sizes the children to the preview's aspect ratio. stop
 * pauses the source, while release frees it and drops the reference.
 */
package de.lordetro.sst.mobileconnect.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup

import com.google.android.gms.common.images.Size
import com.google.android.gms.vision.CameraSource

import java.io.IOException

/**
 * Preview of the camera image. It uses a [SurfaceView] to display the camera image.
 */
class CameraPreView(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    private val surfaceView: SurfaceView = SurfaceView(context)
    private var cameraSource: CameraSource? = null
    private var surfaceAvailable: Boolean = false
    /**
     * Pending start request; clearing it after one start keeps later layout passes from restarting
     * the camera.
     */
    private var shouldStart: Boolean = false

    init {
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    @Throws(SecurityException::class, IOException::class)
    fun start(cameraSource: CameraSource?) {
        // A null source stops the previous one before the reference is overwritten, but does not
        // release it.
        if (cameraSource == null) {
            stop()
        }

        this.cameraSource = cameraSource

        cameraSource?.let {
            shouldStart = true
            startIfReady()
        }
    }

    fun stop() {
        cameraSource?.stop()
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }

    @Throws(SecurityException::class, IOException::class)
    private fun startIfReady() {
        if (shouldStart && surfaceAvailable) {
            cameraSource?.start(surfaceView.holder)
            shouldStart = false
        }
    }

    /**
     * Used from the surface callback and from layout, which cannot pass on the exceptions that
     * start declares, so failures are only logged.
     */
    private fun tryStart() {
        try {
            startIfReady()
        } catch (e: SecurityException) {
            Log.e("connect_app", "No permission to start camera", e)
        } catch (e: IOException) {
            Log.e("connect_app", "Not able to start camera", e)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val size: Size? = cameraSource?.previewSize

        var actualWidth = right - left
        var actualHeight = bottom - top

        // Falls back to 320x240 until the source reports a preview size.
        val previewWidth: Float = size?.width?.toFloat() ?: 320f
        val previewHeigth: Float = size?.height?.toFloat() ?: 240f

        // Scale the children to the preview's aspect ratio within the view's bounds
        val scaledHeight = (actualWidth * 1.0f / previewHeigth * previewWidth).toInt()

        // With a 1000x1000 view and a 320x240 preview, scaledHeight is 1000/240*320=1333, which
        // exceeds 1000, so the width shrinks to 1000/320*240=750.
        if (scaledHeight > actualHeight) {
            actualWidth = (actualHeight * 1.0f / previewWidth * previewHeigth).toInt()
        } else {
            actualHeight = scaledHeight
        }

        for (i in 0 until childCount) {
            getChildAt(i).layout(0, 0, actualWidth, actualHeight)
        }

        // Layout can finish after surfaceCreated, so this is a second chance to start the camera.
        tryStart()
    }

    inner class SurfaceCallback : SurfaceHolder.Callback {

        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceAvailable = true
            tryStart()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }
    }
}

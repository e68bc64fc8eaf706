package de.lordetro.sst.mobileconnect

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.camera.CameraSourceConfig
import com.google.mlkit.vision.camera.CameraXSource
import com.google.mlkit.vision.camera.DetectionTaskCallback
import de.lordetro.sst.mobileconnect.databinding.FragmentQrScannerBinding
import java.io.IOException

class QRScannerFragment : Fragment() {
    private var _binding: FragmentQrScannerBinding? = null
    private val binding get() = _binding!!

    private val requestedPreviewWidth = 1080
    private val requestedPreviewHeight = 1920

    private var cameraSource: CameraXSource? = null
    private var cameraSourceConfig: CameraSourceConfig? = null
    var listener: QRUpdateListener? = null

    /**
     * A property initializer, so the launcher is registered when the fragment is constructed,
     * before it is created.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            createCameraSource()
        } else {
            // On denial, MainActivity is notified before the rationale dialog is shown.
            val parentActivity = context
            if (parentActivity is MainActivity) {
                (parentActivity).handleDeniedCameraPermission()
            }
            RequestCameraDialog().show(childFragmentManager, "FRAGMENT_DIALOG")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the camera configuration is built here. The camera itself starts in onResume and
        // stops in onPause.
        if (context != null) {
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                createCameraSource()
            } else {
                requestCameraPermission()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentQrScannerBinding.inflate(inflater, container, false)
        val mainActivity = activity as MainActivity?
        if (mainActivity != null && mainActivity.customizationActive) {
            mainActivity.customBackgroundColor?.let {
                binding.root.setBackgroundColor(it)
            }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.qrScannerCloseButton.setOnClickListener { (activity as MainActivity?)?.handleBackEvent() }
    }

    override fun onResume() {
        super.onResume()
        startCameraSource()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement QRUpdateListener, otherwise attaching throws.
        if (context is QRUpdateListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement QRUpdateListener")
        }
    }

    override fun onPause() {
        super.onPause()
        cameraSource?.stop()
    }

    private fun requestCameraPermission() {
        Log.i("connect_app", "Requesting camera permission")
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            RequestCameraDialog().show(childFragmentManager, "FRAGMENT_DIALOG")
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun createCameraSource() {
        // When detached, no config is built, and startCameraSource then does nothing.
        val context = activity?.applicationContext ?: return

        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()

        val scanner = BarcodeScanning.getClient(options)

        cameraSourceConfig =
            CameraSourceConfig.Builder(
                context,
                scanner, QRDetectionCallback()
            )
                .setFacing(1)
                .setRequestedPreviewSize(requestedPreviewWidth, requestedPreviewHeight)
                .build()
    }

    private fun startCameraSource() {
        try {
            cameraSourceConfig?.let {
                // Every resume builds a new CameraXSource from the stored config for the current
                // preview view.
                cameraSource = CameraXSource(it, binding.qrScannerPreview)
            }
            cameraSource?.start()
        } catch (e: IOException) {
            Log.e("connect_app", "Unable to start camera source.", e)
            // The config is cleared after a failure, so later resumes do not try to start the
            // camera again.
            cameraSourceConfig = null
            cameraSource?.stop()
            cameraSource = null
        }

    }

    interface QRUpdateListener {
        fun onQRCodeDetected(qrCode: Barcode)
    }

    inner class QRDetectionCallback : DetectionTaskCallback<List<Barcode?>?> {
        override fun onDetectionTaskReceived(task: Task<List<Barcode?>?>) {
            // Every barcode in one result is forwarded, so a frame with two codes calls the
            // listener twice.
            task.addOnSuccessListener { barcodes: List<Barcode?>? ->
                if (barcodes!!.isNotEmpty()) {
                    for (barcode in barcodes) {
                        listener?.onQRCodeDetected((barcode)!!)
                    }
                }
            }
        }
    }

    class RequestCameraDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = context
            if (context is MainActivity) {
                // For counts 0 and 1, OK asks for permission again and Cancel leaves the screen.
                // From 2 on, the dialog has no Cancel, the message gets the update-permission
                // text, and OK leaves the screen.
                val withCancel = context.deniedCameraPermissionCounter < 2
                return AlertDialog.Builder(context, context.getAlertDialogStyle())
                    .setMessage(
                        getString(R.string.qr_scanner_request_camera_permission_android) +
                                if (withCancel) "" else "\n\n" +
                                        getString(R.string.update_app_permission)
                    )
                    .setPositiveButton(
                        getString(R.string.button_ok)
                    ) { _: DialogInterface?, _: Int ->
                        if (withCancel) {
                            val parent = parentFragment as QRScannerFragment?
                            if (parent != null) {
                                parent.requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        } else {
                            (parentFragment?.activity as MainActivity?)?.handleBackEvent()
                        }
                    }
                    .also {
                        if (withCancel) {
                            it.setNegativeButton(getString(R.string.button_cancel)) { _: DialogInterface?, _: Int ->
                                (parentFragment?.activity as MainActivity?)?.handleBackEvent()
                            }
                        }
                    }
                    .create()
            }
            // When the host is not MainActivity, a plain default dialog is returned.
            return super.onCreateDialog(savedInstanceState)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}

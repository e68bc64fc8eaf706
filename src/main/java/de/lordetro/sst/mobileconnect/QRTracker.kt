package de.lordetro.sst.mobileconnect

import android.content.Context

import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

/**
 * QRTracker checks that the passed context implements [QRUpdateListener]
 * and passes each newly detected [Barcode] on to it (invoked upon onNewItem).
 */
class QRTracker(context: Context) : Tracker<Barcode>() {
    /**
     * Set only in init; it remains the constructing context for the tracker's whole life.
     */
    private var listener: QRUpdateListener? = null

    init {
        // Construction fails fast when the context cannot receive results.
        if (context is QRUpdateListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement QRUpdateListener")
        }
    }

    interface QRUpdateListener {
        fun onQRCodeDetected(qrCode: Barcode)
    }

    /**
     * Fires only for newly tracked items, not updates; null items are dropped.
     */
    override fun onNewItem(id: Int, obj: Barcode?) {
        obj?.let { listener?.onQRCodeDetected(it) }
    }
}

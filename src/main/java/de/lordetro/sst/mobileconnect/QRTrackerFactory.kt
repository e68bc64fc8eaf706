/*
 * Lets a MultiProcessor create a QRTracker for each barcode it tracks, all built from one stored
 * context.
 */
package de.lordetro.sst.mobileconnect

import android.content.Context

import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

/**
 * This Factory is used to create the QRTracker
 */
internal class QRTrackerFactory(private val context: Context) : MultiProcessor.Factory<Barcode> {

    /**
     * Ignores the barcode and throws RuntimeException if the context is not a QRUpdateListener.
     */
    override fun create(barcode: Barcode?): Tracker<Barcode> {
        return QRTracker(context)
    }
}

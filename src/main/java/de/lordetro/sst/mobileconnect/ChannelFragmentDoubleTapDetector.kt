/*
 * GestureDetector that hands the web view's touch events to ChannelFragmentDoubleTapListener.
 */
package de.lordetro.sst.mobileconnect

import android.content.Context
import android.view.GestureDetector

class ChannelFragmentDoubleTapDetector(context: Context?, listener: ChannelFragmentDoubleTapListener) : GestureDetector(context, listener)

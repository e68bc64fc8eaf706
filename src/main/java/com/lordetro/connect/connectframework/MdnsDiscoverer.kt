package com.lordetro.connect.connectframework

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class MdnsDiscoverer(context: Context, private val logTag: String, private val listener: NativeDiscoveryListener, private val handler: Handler) {
    companion object {
        private const val SERVICE_TYPE = "_mcal._tcp."
        private const val MAX_QR_LINES = 7

        enum class MdnsReason {
            /**
             * The listener receives ordinal values (MDNS_ADD = 0, MDNS_REMOVE = 1), so reordering
             * these changes what the listener sees.
             */
            MDNS_ADD,
            MDNS_REMOVE
        }
    }
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var discoveryRunning = false
    private lateinit var discoveryListener : NsdManager.DiscoveryListener
    private lateinit var resolveListener: NsdManager.ResolveListener
    private val servicesToBeResolved: ConcurrentLinkedQueue<NsdServiceInfo?> = ConcurrentLinkedQueue()
    private val knownServices = mutableMapOf<String, NsdServiceInfo>()
    private var resolveListenerAlreadyResolving = AtomicBoolean(false)

    interface NativeDiscoveryListener{
        /**
         * called after the [MdnsDiscoverer] successfully resolved a new mDNS service or is removing a formerly resolved service
         *
         * @param name of the service
         * @param reason MDNS_ADD or MDNS_REMOVE
         * @param qrCode read from the resolved service
         */
        fun onMdnsDiscovery(name: String, reason: Int, qrCode: String)

        /**
         * Acquires a multicast lock
         */
        fun acquireMulticastLockForMdns()

        /**
         * Releases the multicast lock
         */
        fun releaseMulticastLockForMdns()
    }

    /**
     * Strips one quote from each end only when both ends have one. "\"abc\"" becomes abc, but
     * "\"abc" is unchanged. knownServices is keyed by this cleaned name, so reResolveService
     * expects it too.
     */
    private fun getCleanName(name: String) : String {
        return name.removeSurrounding("\"")
    }
    init {
        initializeResolveListener()
        initializeDiscoveryListener()
    }

    private fun initializeDiscoveryListener() {
        discoveryListener = object : NsdManager.DiscoveryListener {

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(logTag, "MdnsDiscoverer: Start Discovery failed: Error code:$errorCode")
                // The system has already dropped this listener, so there is nothing to stop. Set on
                // the handler thread, after startDiscovery's own post.
                handler.post { discoveryRunning = false }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(logTag, "MdnsDiscoverer: Stop Discovery failed: Error code:$errorCode")
                nsdManager.stopServiceDiscovery(this)
            }

            override fun onDiscoveryStarted(regType: String) {
                Log.d(logTag, "MdnsDiscoverer: mDNS Service discovery started")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Exact match against SERVICE_TYPE, including the trailing dot.
                if (service.serviceType == SERVICE_TYPE) {
                    val name = getCleanName(service.serviceName)
                    Log.d(logTag, "MdnsDiscoverer: Found known Service: $name")
                    knownServices[name] = service
                    // Every resolve reuses the single resolveListener, so only one resolve runs at
                    // a time. The flag claims that slot, and anything found while it is taken
                    // waits in servicesToBeResolved.
                    if (resolveListenerAlreadyResolving.compareAndSet(false, true)) {
                        nsdManager.resolveService(service, resolveListener)
                    } else {
                        servicesToBeResolved.add(service)
                        //verify that adding the service to the list actually worked
                        verifyQueueingServiceWasSuccessful()
                    }
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                // Removal is reported with an empty QR code.
                listener.onMdnsDiscovery(getCleanName(service.serviceName), MdnsReason.MDNS_REMOVE.ordinal, "")
                knownServices.remove(getCleanName(service.serviceName))
                Log.d(logTag, "MdnsDiscoverer: service lost: $service")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(logTag, "MdnsDiscoverer: Discovery stopped: $serviceType")
            }
        }
    }

    /**
     * Covers the race where the running resolve finishes and clears the flag between a failed
     * compareAndSet and the add. Without this, the queued service would wait until another service
     * is found. Also starts the next queued service once a resolve failed or its record was dropped.
     */
    private fun verifyQueueingServiceWasSuccessful() {
        if(!resolveListenerAlreadyResolving.get() &&
           !servicesToBeResolved.isEmpty() &&
           resolveListenerAlreadyResolving.compareAndSet(false, true)) {

            val service = servicesToBeResolved.poll()

            // Another thread can drain the queue after the isEmpty check. Release the slot so the
            // next caller can claim it.
            if (service != null) {
                nsdManager.resolveService(service, resolveListener)
            } else {
                resolveListenerAlreadyResolving.set(false)
            }
        }
    }

    fun reResolveService(name: String) {
        Log.d(logTag, "MdnsDiscoverer: trying to reResolveService $name")
        if(knownServices.containsKey(name)) {
            if (resolveListenerAlreadyResolving.compareAndSet(false, true)) {
                nsdManager.resolveService(knownServices[name], resolveListener)
            } else {
                servicesToBeResolved.add(knownServices[name])
                //verify that adding the service to the list actually worked
                verifyQueueingServiceWasSuccessful()
            }
        } else {
            Log.e(logTag, "reResolveService $name failed: unknown service")
        }
    }

    private fun initializeResolveListener() {
        resolveListener = object : NsdManager.ResolveListener {

            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(logTag, "MdnsDiscoverer: Resolve failed for ${serviceInfo.serviceName}: $errorCode")
                // Forgetting the service means reResolveService reports it as unknown until it is
                // found again.
                knownServices.remove(getCleanName(serviceInfo.serviceName))
                // Frees the resolve slot and starts the next queued service, if any.
                resolveListenerAlreadyResolving.set(false)
                verifyQueueingServiceWasSuccessful()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // Parsing, the listener callback and starting the next resolve all run on the
                // handler thread.
                handler.post {
                    val cleanName = getCleanName(serviceInfo.serviceName)
                    var qrCode = ""
                    val iter = serviceInfo.attributes.entries.iterator()
                    // A record with more than MAX_QR_LINES attributes is logged and dropped, and
                    // the listener is not notified; the next queued service is resolved either way.
                    if(serviceInfo.attributes.size <= MAX_QR_LINES) {
                        while (iter.hasNext()) {
                            val curr = iter.next().value
                            // The QR code is every attribute value joined in the map's iteration
                            // order, decoded with the default charset.
                            qrCode += String(curr)
                        }
                        Log.d(logTag, "MdnsDiscoverer: Resolve succeeded for $cleanName with QR data: $qrCode")
                        listener.onMdnsDiscovery(cleanName, MdnsReason.MDNS_ADD.ordinal, qrCode)
                        //This was successful so we can take the next one from the servicesToBeResolveQueue
                        val service: NsdServiceInfo? = servicesToBeResolved.poll()
                        if (service != null) {
                            nsdManager.resolveService(service, resolveListener)
                        } else {
                            //If it was null this means the queue is actually empty so we can set this to false
                            resolveListenerAlreadyResolving.set(false)
                        }
                    } else {
                        Log.e(logTag, "MdnsDiscoverer: qrCodeParsing for $cleanName failed: size out of bounds")
                        resolveListenerAlreadyResolving.set(false)
                        verifyQueueingServiceWasSuccessful()
                    }
                }
            }
        }
    }


    /**
     * Only when explicitly called upon, start MDNS and acquire multicast lock.
     * This has to be well balanced with [stopDiscovery]
     */
    fun startDiscovery() {
        handler.post {
            listener.acquireMulticastLockForMdns()
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            discoveryRunning = true
        }
    }

    /**
     * Stop running MDNS and release the multicast lock
     */
    fun stopDiscovery() {
        handler.post {
            if (discoveryRunning) {
                nsdManager.stopServiceDiscovery(discoveryListener)
                discoveryRunning = false
                // A fresh listener object is created so the next startDiscovery registers a
                // listener that is not already in use.
                initializeDiscoveryListener()
            }
            // Released even when discovery was not running, which pairs each startDiscovery
            // acquire with one release.
            listener.releaseMulticastLockForMdns()
        }
    }
}

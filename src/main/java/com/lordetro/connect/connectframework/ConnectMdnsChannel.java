/*
 * Wraps a native channel as a second ConnectChannelInterface implementation beside ConnectChannel.
 * It adds a station QR code string but has no lock, unlock, status or reveal members. Every query
 * is native on one handle, getNodeType is fixed in Java, and the finalizer calls destroy.
 */
package com.lordetro.connect.connectframework;

public class ConnectMdnsChannel implements ConnectChannelInterface
{
    private long nativeConnectMdnsChannel;

    // Releases the native object when this wrapper is collected
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroy();
    }

    private native void destroy();

    @Override
    public ConnectTypeNode getNodeType()
    {
        return ConnectTypeNode.MdnsChannel;
    }

    @Override
    public native String getName() throws InvalidNativeStateException;

    @Override
    public native String getID() throws InvalidNativeStateException;

    public native String getStationQRCode() throws InvalidNativeStateException;

    @Override
    public native boolean isPinProtected() throws InvalidNativeStateException;

    @Override
    public native boolean knowsPin() throws InvalidNativeStateException;

    @Override
    public native String getSingleChannelListId() throws InvalidNativeStateException;

    @Override
    public native boolean hasUplink() throws InvalidNativeStateException;

    @Override
    public native boolean hasDownlink() throws InvalidNativeStateException;

    /**
     * Typed to ConnectMdnsChannel, so a ConnectChannel cannot be passed. Each channel kind
     * compares only with its own kind through these methods.
     */
    public native boolean isEqualToChannel(ConnectMdnsChannel another) throws InvalidNativeStateException;
}

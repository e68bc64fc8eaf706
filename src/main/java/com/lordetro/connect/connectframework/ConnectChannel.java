/*
 * Wraps a native channel as a ConnectNode. Every query, the unlock attempt and reveal are native
 * methods that share the one handle field, while getNodeType is answered in Java. The finalizer
 * calls destroy once the wrapper is unreachable.
 */
package com.lordetro.connect.connectframework;

public class ConnectChannel implements ConnectChannelInterface
{
    private long nativeConnectChannel;

    // Releases the native object when this wrapper is collected
    @Override
    protected void finalize() throws Throwable
    {
        // Object.finalize does nothing, so destroy always follows. The JVM runs a finalizer at
        // most once and ignores any exception it throws.
        super.finalize();
        destroy();
    }

    private native void destroy();

    @Override
    public ConnectTypeNode getNodeType()
    {
        // Fixed in Java and needs no native state, so unlike the other members it declares no
        // InvalidNativeStateException.
        return ConnectTypeNode.Channel;
    }

    @Override
    public native String getName() throws InvalidNativeStateException;

    @Override
    public native String getID() throws InvalidNativeStateException;

    @Override
    public native String getSingleChannelListId() throws InvalidNativeStateException;

    public native String getIdentKey() throws InvalidNativeStateException;

    public native String getLanguageISOCode() throws InvalidNativeStateException;

    public native ConnectTypeChannelStatus getStatus() throws InvalidNativeStateException;

    public native boolean isLocked() throws InvalidNativeStateException;

    /**
     * Takes only a ConnectChannel, so it cannot compare against a ConnectMdnsChannel, which has
     * its own method.
     */
    public native boolean isEqualToChannel(ConnectChannel another) throws InvalidNativeStateException;

    public native void reveal() throws InvalidNativeStateException;

    @Override
    public native boolean hasUplink() throws InvalidNativeStateException;

    @Override
    public native boolean hasDownlink() throws InvalidNativeStateException;

    @Override
    public native boolean isPinProtected() throws InvalidNativeStateException;

    @Override
    public native boolean knowsPin() throws InvalidNativeStateException;

    public native boolean unlockChannel(String password) throws InvalidNativeStateException;

    public native boolean isProtected() throws InvalidNativeStateException;

    public native boolean isHidden() throws InvalidNativeStateException;
}

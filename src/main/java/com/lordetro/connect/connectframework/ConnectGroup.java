/*
 * Wraps a native group whose child nodes are read by index with getNodeCount and getNodeAt, and
 * which can be locked behind a password. Besides the native handle, it keeps a Java-only link to a
 * parent group so callers can walk upward.
 */
package com.lordetro.connect.connectframework;

public class ConnectGroup implements ConnectGroupInterface
{
    private long nativeConnectGroup;
    /**
     * Set only in the constructors and never changed. It is null for a group built with the
     * no-argument constructor.
     */
    private ConnectGroup parent;

    public ConnectGroup()
    {
        this.parent = null;
    }

    public ConnectGroup(ConnectGroup parent)
    {
        this.parent = parent;
    }

    @Override
    public ConnectTypeNode getNodeType()
    {
        return ConnectTypeNode.Group;
    }

    @Override
    public native String getName() throws InvalidNativeStateException;

    @Override
    public native String getID() throws InvalidNativeStateException;

    @Override
    public native int getNodeCount() throws InvalidNativeStateException;

    @Override
    public native ConnectNode getNodeAt(int index) throws InvalidNativeStateException;

    public native boolean isLocked() throws InvalidNativeStateException;

    public native boolean unlockGroup(final String password) throws InvalidNativeStateException;

    public native boolean isProtected() throws InvalidNativeStateException;

    public ConnectGroup getParent()
    {
        return parent;
    }

    // Releases the native object when this wrapper is collected
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroy();
    }

    private native void destroy();
}

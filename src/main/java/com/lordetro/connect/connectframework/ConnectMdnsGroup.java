/*
 * Wraps a native group of child nodes read by index through getNodeCount and getNodeAt. Unlike
 * ConnectGroup, it keeps no parent link and has no lock or unlock members. getNodeType is fixed in
 * Java and the finalizer calls destroy.
 */
package com.lordetro.connect.connectframework;

public class ConnectMdnsGroup implements ConnectGroupInterface
{
    private long nativeConnectMdnsGroup;

    @Override
    public ConnectTypeNode getNodeType()
    {
        return ConnectTypeNode.MdnsGroup;
    }

    @Override
    public native String getName() throws InvalidNativeStateException;

    @Override
    public native String getID() throws InvalidNativeStateException;

    @Override
    public native int getNodeCount() throws InvalidNativeStateException;

    @Override
    public native ConnectNode getNodeAt(int index) throws InvalidNativeStateException;

    // Releases the native object when this wrapper is collected
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroy();
    }

    private native void destroy();
}

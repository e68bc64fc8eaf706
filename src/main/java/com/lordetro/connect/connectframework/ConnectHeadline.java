/*
 * Wraps a native headline node that exposes only an id and a name. It implements nothing beyond
 * ConnectNode, and its finalizer calls destroy.
 */
package com.lordetro.connect.connectframework;

public class ConnectHeadline implements ConnectNode
{
    private long nativeConnectHeadline;

    @Override
    public ConnectTypeNode getNodeType()
    {
        return ConnectTypeNode.Headline;
    }

    @Override
    public native String getID() throws InvalidNativeStateException;

    public native String getName() throws InvalidNativeStateException;

    // Releases the native object when this wrapper is collected
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroy();
    }

    private native void destroy();
}

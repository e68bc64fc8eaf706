/*
 * Wraps a native feed node. Its id, name, URL, feed type and language come from native methods on
 * one handle, getNodeType is answered in Java, and the finalizer calls destroy.
 */
package com.lordetro.connect.connectframework;

public class ConnectFeed implements ConnectNode
{
    private long nativeConnectFeed;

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
        return ConnectTypeNode.Feed;
    }

    @Override
    public native String getID() throws InvalidNativeStateException;

    public native String getName() throws InvalidNativeStateException;

    public native String getUrl() throws InvalidNativeStateException;

    public native ConnectTypeFeed getFeedType() throws InvalidNativeStateException;

    public native String getLanguageISOCode() throws InvalidNativeStateException;

    /**
     * Typed to ConnectFeed, so a ConnectNode taken from a group must be checked with getNodeType
     * and cast before it can be passed here.
     */
    public native boolean isEqualToFeed(ConnectFeed another) throws InvalidNativeStateException;
}

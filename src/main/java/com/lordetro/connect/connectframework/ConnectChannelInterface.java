/*
 * Common channel contract for ConnectChannel and ConnectMdnsChannel. It adds name, list id,
 * uplink, downlink and PIN queries to ConnectNode.
 */
package com.lordetro.connect.connectframework;

public interface ConnectChannelInterface extends ConnectNode
{
    /**
     * Redeclared from ConnectNode without changing its signature.
     */
    @Override
    String getID() throws InvalidNativeStateException;
    String getName() throws InvalidNativeStateException;
    @Override
    ConnectTypeNode getNodeType();
    String getSingleChannelListId() throws InvalidNativeStateException;
    boolean hasUplink() throws InvalidNativeStateException;
    boolean hasDownlink() throws InvalidNativeStateException;
    boolean isPinProtected() throws InvalidNativeStateException;
    boolean knowsPin() throws InvalidNativeStateException;
}

/*
 * Group contract shared by ConnectGroup and ConnectMdnsGroup. Children are reached by index as
 * ConnectNode values, and their getNodeType tells the concrete kind.
 */
package com.lordetro.connect.connectframework;

public interface ConnectGroupInterface extends ConnectNode
{
    @Override
    String getID() throws InvalidNativeStateException;
    String getName() throws InvalidNativeStateException;
    int getNodeCount() throws InvalidNativeStateException;
    ConnectNode getNodeAt(int index) throws InvalidNativeStateException;
    @Override
    ConnectTypeNode getNodeType();
}

/*
 * Base of every node kind; each implementing class returns its own getNodeType constant.
 */
package com.lordetro.connect.connectframework;

public interface ConnectNode
{
    ConnectTypeNode getNodeType();
    String getID() throws InvalidNativeStateException;
}

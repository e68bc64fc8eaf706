/*
 * Node kinds: Group, Channel, Feed, Headline, MdnsGroup and MdnsChannel.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeNode {
    Group,
    Channel,
    Feed,
    Headline,
    MdnsGroup,
    MdnsChannel
}

/*
 * Java handle to a native server message; native getters read its code, text and named details,
 * and finalize frees the native object on collection.
 */
package com.lordetro.connect.connectframework;

public class ConnectServerMessage {
    private long nativeConnectServerMessage;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }


    public native ConnectTypeServerMessage getCode() throws InvalidNativeStateException;

    public native String getMessage() throws InvalidNativeStateException;

    public native String getDetail(String name) throws InvalidNativeStateException;

    private native void destroy();
}

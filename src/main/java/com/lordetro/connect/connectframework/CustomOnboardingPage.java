/*
 * Wraps a native onboarding page through the long handle in nativeCustomOnboarding; its three
 * string getters are native and may throw InvalidNativeStateException, and finalize releases the
 * native side by calling destroy.
 */
package com.lordetro.connect.connectframework;

public class CustomOnboardingPage {

    private long nativeCustomOnboarding;

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroy();
    }

    public native String getTitleString() throws InvalidNativeStateException;

    public native String getDescriptionString() throws InvalidNativeStateException;

    public native String getImageString() throws InvalidNativeStateException;

    private native void destroy();
}

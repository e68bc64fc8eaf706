/*
 * Wraps a native onboarding customization. Callers read styling strings and the onboarding id, and
 * walk the custom onboarding pages by index with getPageCount and getPageAt. All state sits behind
 * the native handle, and the finalizer frees it.
 */
package com.lordetro.connect.connectframework;

public class AppCustomization
{
    /**
     * No Java code here reads or writes this field; only native code reaches it.
     */
    private long nativeAppCustomization;

    // Releases the native object when this wrapper is collected
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroy();
    }

    private native void destroy();

    public native int getPageCount() throws InvalidNativeStateException;
    public native CustomOnboardingPage getPageAt(int index) throws InvalidNativeStateException;

    public native String getBackgroundColorString() throws InvalidNativeStateException;
    public native String getLogoString() throws InvalidNativeStateException;
    public native String getHighlightColorString() throws InvalidNativeStateException;
    public native String getPrimaryFontColorString() throws InvalidNativeStateException;

    public native String getOnboardingId() throws InvalidNativeStateException;
    public native boolean isEmpty() throws InvalidNativeStateException;
}

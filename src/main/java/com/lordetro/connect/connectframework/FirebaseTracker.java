/*
 * Static native hooks that initialize tracking with a context and toggle data sharing.
 */
package com.lordetro.connect.connectframework;

public class FirebaseTracker {

    public native static void initialize(Object context);

    public native static void setShareDataAllowed(boolean shouldAllowing);
}

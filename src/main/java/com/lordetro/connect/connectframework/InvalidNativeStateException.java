/*
 * Checked exception with a message, declared by native getters such as CustomOnboardingPage's.
 */
package com.lordetro.connect.connectframework;

public class InvalidNativeStateException extends Exception
{
    public InvalidNativeStateException(String msg)
    {
        super(msg);
    }
}

/*
 * Single callback that reports sign-in completion only through an Exception argument.
 */
package com.quaratec.listeners;

public interface SigninListener {
    void onSignin(Exception e);
}

/*
 * KeyGenerator.generateKey throws this checked exception to wrap any failure, including an
 * unrecognised key format; the constructors pass message and cause straight to Exception.
 */
package com.pelrara.sametime.telephony.security;

public class KeyGeneratorException extends Exception {
	private static final long serialVersionUID = 1L;
    public KeyGeneratorException()
    {
    }

    public KeyGeneratorException(String s, Throwable throwable)
    {
        super(s, throwable);
    }

    public KeyGeneratorException(String s)
    {
        super(s);
    }

    public KeyGeneratorException(Throwable throwable)
    {
        super(throwable);
    }
}

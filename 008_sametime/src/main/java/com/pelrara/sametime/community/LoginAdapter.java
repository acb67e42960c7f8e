package com.pelrara.sametime.community;

/**
 * Empty LoginListener, for subclasses that need only one of its methods.
 */
public class LoginAdapter implements LoginListener
{
    /**
     * Both methods do nothing; override only the one needed.
     */
    public void loggedIn(LoginEvent event) {}

    public void loggedOut(LoginEvent event) {}
}

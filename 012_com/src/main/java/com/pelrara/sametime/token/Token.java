package com.pelrara.sametime.token;

/**
 * A login token as the server issues it: the login name it was issued for, the token text and its
 * type.
 */
public class Token {

    private String loginName;
    private String tokenString;
    private short tokenType;

    public Token(String loginName, String tokenString, short tokenType) {
        this.loginName = loginName;
        this.tokenString = tokenString;
        this.tokenType = tokenType;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getTokenString() {
        return tokenString;
    }

    public short getTokenType() {
        return tokenType;
    }
}

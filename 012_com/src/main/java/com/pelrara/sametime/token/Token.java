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

    /**
     * A token as the single-token reply carries it, without its type: a token in parentheses is
     * of type 0, any other of type 1 (as TokenImpl decides it for the same reply).
     */
    public Token(String loginName, String tokenString) {
        // Both ends are checked, so "(abc" is type 1 and "()" is type 0. A null token string
        // throws NullPointerException.
        this(loginName, tokenString, (short) (tokenString.startsWith("(") && tokenString.endsWith(")") ? 0 : 1));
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

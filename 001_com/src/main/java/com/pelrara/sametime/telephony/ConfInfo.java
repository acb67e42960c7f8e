/*
 * Holds five strings describing a conference (owner, client id and password, conference id and a
 * document), which are set once in the constructor and only read back.
 */
package com.pelrara.sametime.telephony;

/**
 * The Class ConfInfo.
 */
public class ConfInfo {

    private String owner = null;

    private String clientId = null;

    private String clientPassword = null;

    private String confId = null;

    private String document = null;

    /**
     * Arguments are stored as given, nulls included; with no setters, the values never change
     * after construction.
     */
    public ConfInfo(String _owner, String _clientId, String _clientPassword, String _confId, String document) {
        owner = _owner;
        clientId = _clientId;
        clientPassword = _clientPassword;
        confId = _confId;
        this.document = document;
    }

    public String getOwner()
    {
        return owner;
    }
    public String getClientId()
    {
        return clientId;
    }

    public String getClientPassword()
    {
        return clientPassword;
    }

    public String getConfId()
    {
        return confId;
    }

    public String getDocument() {
        return document;
    }
}

package com.pelrara.sametime.core.types;

public class STUser extends STObjectImpl
{
    /**
     * Constructors never leave this null, but setNickName can set it to null.
     */
    private String nickName = ""; // Nickname

    private String nameDelimiter;

    /**
     * Set for a user from outside the community, who is never resolved.
     */
    private boolean externalUser = false;

    public void setExternalUser()
    {
        externalUser = true;
    }

    public boolean isExternalUser()
    {
        return externalUser;
    }

    public void setNameDelimiter(String delimiter)
    {
        nameDelimiter = delimiter;
    }

    /**
     * Method returns the user name. If the NickName members does not have a value, this method returns the name
     * before the name delimiter.
     */
    public String getDisplayName()
    {
        String name = nickName;
        // A null and an empty nickname are treated alike. For example, name "jdoe/Org" with
        // delimiter "/" gives "jdoe". A blank delimiter, or one not found in the name, returns the
        // full name.
        if ((nickName == null) || nickName.equals(""))
        {
            name = getName();
            if ((name != null) && (nameDelimiter != null) && (nameDelimiter.trim().length() > 0))
            {
                int index = name.indexOf(nameDelimiter);
                if (index >= 0)
                    name = name.substring(0, index);
            }
        }

        return name;
    }

    public void setNickName(String newNickName)
    {
        nickName = newNickName;
    }

    public String getNickName()
    {
        return nickName;
    }

    public STUser(STId id, String name, String desc)
    {
        this(id, name, desc, "");
    }

    public STUser(STId id, String name, String desc, String nickName)
    {
        super(id, name, desc);
        // A null nickname is stored as "".
        this.nickName = nickName == null ? "" : nickName;
    }
}

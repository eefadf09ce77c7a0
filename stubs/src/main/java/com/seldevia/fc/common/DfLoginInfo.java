/*
 * Stand-in for the repository client library (see stubs/ in the README): login credentials.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public class DfLoginInfo implements IDfLoginInfo
{
    private String m_user;
    private String m_password;
    private String m_domain;
    private String m_securityMode = "";
    private String m_userArg1 = "";

    public String getUser()
    {
        return m_user;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public void setDomain(String domain)
    {
        m_domain = domain;
    }

    public String getSecurityMode()
    {
        return m_securityMode;
    }

    public void setSecurityMode(String mode)
    {
        m_securityMode = mode;
    }

    public String getUserArg1()
    {
        return m_userArg1;
    }

    public void setUserArg1(String arg)
    {
        m_userArg1 = arg;
    }
}

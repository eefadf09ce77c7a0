/*
 * Stand-in for the repository client library (see stubs/ in the README): login credentials.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfLoginInfo
{
    String getUser();

    void setUser(String user);

    String getPassword();

    void setPassword(String password);

    String getDomain();

    void setDomain(String domain);

    String getSecurityMode();

    String getUserArg1();
}

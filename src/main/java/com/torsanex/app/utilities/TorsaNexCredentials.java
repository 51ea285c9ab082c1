/*
 * Plain holder for a username and token; either may be null.
 */
package com.torsanex.app.utilities;

public class TorsaNexCredentials {
    public String username;
    public String token;
}

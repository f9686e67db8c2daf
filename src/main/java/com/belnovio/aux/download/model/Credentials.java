/*
 * Mutable holder for a username, password and token, filled by the all-fields constructor or by
 * setters after the empty one. It performs no checks, so any field may be null.
 */
package com.belnovio.aux.download.model;

public class Credentials {
    String username;
    String password;
    String token;

    public Credentials() {
    }

    public Credentials(String username, String password, String token) {
        this.username = username;
        this.password = password;
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

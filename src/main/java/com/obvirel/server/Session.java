package com.obvirel.server;

// A browser that has logged in to the web server, known by its ip.
public class Session {

    /**
     * Clients are told apart by this ip alone, since logIn compares only it.
     */
    private final String ip;

    public Session(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}

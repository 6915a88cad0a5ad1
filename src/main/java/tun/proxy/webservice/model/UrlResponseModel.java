/*
 * A read-only holder that Gson fills by field name. With no setters and no constructor, entries
 * come only from parsing, and a number absent from the JSON, such as speed, stays 0.
 */
package tun.proxy.webservice.model;

/**
 * One entry of the server list as Gson reads it: a proxy's address, its country (USA, UK, INDIA,
 * NETHERLAND, CANADA, FRANCE or ITALY) and speed, 1 for an entry of the fastest list.
 */
public class UrlResponseModel {
    private String ip;
    private int port;
    private String country;
    private int speed;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getCountry() {
        return country;
    }

    public int getSpeed() {
        return speed;
    }
}

/*
 * Static lists shared by every screen and kept for the life of the process. Nothing here resets
 * them, so a later fill adds to what an earlier one left, and the tests clear them before each
 * case.
 */
package tun.proxy;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import tun.proxy.webservice.model.UrlResponseModel;

/**
 * Holds the server lists that SplashActivity fills from the fetched list, one per country and
 * one for the entries marked fastest.
 */
public class MyApplication extends Application {
    /**
     * Entries whose speed is 1. The same object also sits in its country's list, as
     * SplashActivityTest checks.
     */
    public static List<UrlResponseModel> FASTEST_List = new ArrayList<>();
    public static List<UrlResponseModel> UK_List = new ArrayList<>();
    public static List<UrlResponseModel> USA_List = new ArrayList<>();
    public static List<UrlResponseModel> INDIA_List = new ArrayList<>();
    public static List<UrlResponseModel> NETHERLAND_List = new ArrayList<>();
    public static List<UrlResponseModel> CANADA_List = new ArrayList<>();
    public static List<UrlResponseModel> FRANCE_List = new ArrayList<>();
    public static List<UrlResponseModel> ITALY_List = new ArrayList<>();
}

/*
 * Stand-in for the platform SDK's globals that the push statistics send.
 */
package com.ralnevan.android.cn;

public class GlobalVAR {
    public static String userAgent = "ShellApp platform stand-in";
    public static String COOKIE_DOMAIN = "stats.example";
}

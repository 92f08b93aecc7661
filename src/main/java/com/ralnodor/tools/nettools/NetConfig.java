/*
 * Mutable process-wide defaults; timeouts are in milliseconds and reTry counts extra attempts.
 */
package com.ralnodor.tools.nettools;

/**
 * Defaults that each new config copies when it is created.
 */
public class NetConfig {

    public static String cookie = "";
    public static int reTry = 0;
    public static int connectTimeout = 10000;
    public static int readTimeout = 10000;
}

package com.velvitra.network;

/**
 * Where the content server lives. BASE_URL is read once from the Java system property
 * "velvitra.base.url", else from the environment variable VELVITRA_BASE_URL, else it is this
 * machine's port 8080. It always ends with "/", as Retrofit needs.
 */
public class NetworkConfig {

    public static final String BASE_URL = readBaseUrl();

    private static String readBaseUrl() {
        String url = System.getProperty("velvitra.base.url");
        if (url == null || url.isEmpty()) {
            url = System.getenv("VELVITRA_BASE_URL");
        }
        if (url == null || url.isEmpty()) {
            url = "http://127.0.0.1:8080/";
        }
        return url.endsWith("/") ? url : url + "/";
    }
}

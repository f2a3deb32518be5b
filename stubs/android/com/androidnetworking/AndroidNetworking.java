/*
 * Stand-in for Fast Android Networking (not served by a registry): the POST request that the app
 * calls.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest post(String url) {
        return new ANRequest(url);
    }
}

/*
 * Callback for an ad error, given a message describing it.
 */
package com.lordavia.ad.base;

public interface ErrorListener {
    void onAdError(String msg);
}

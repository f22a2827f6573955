/*
 * onSuccess gets the stream's status, url, price and expiry, together with the caller's room
 * values passed back unchanged.
 */
package com.example.meng.videolive.listener;

public interface RequestStreamUrlListener {
    void onSuccess(int id, int status, String url, int price, String expire, int cf_id, String sname, int online, String ssid, int position);
    void onError();
}

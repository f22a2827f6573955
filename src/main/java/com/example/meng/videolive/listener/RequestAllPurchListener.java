/*
 * Callbacks for a purchases request: onSuccess gets the parsed data, and onError reports a
 * failure.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.GsonPurchaseInfo;

public interface RequestAllPurchListener {
    void onSuccess(GsonPurchaseInfo purchaseInfo);
    void onError();
}

// Stand-in for the WeChat SDK's WXAPIFactory. The IWXAPI it gives answers as a phone without WeChat:
// not installed, sendReq sends nothing and returns false, so no sign-in or payment ever happens.
// Only a test's own call to setWXAppInstalled(true) says WeChat is there; even then nothing is sent.
// sendReq keeps the last request so that a test can read what the app asked (lastRequest()).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private static volatile boolean installed = false;
    private static volatile BaseReq lastRequest = null;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api();
    }

    /** For tests only: whether WeChat counts as installed (default false). */
    public static void setWXAppInstalled(boolean value) {
        installed = value;
    }

    /** For tests only: the last request passed to sendReq, or null. */
    public static BaseReq lastRequest() {
        return lastRequest;
    }

    /** For tests only: back to not installed, no request seen. */
    public static void reset() {
        installed = false;
        lastRequest = null;
    }

    private static class Api implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return installed;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastRequest = req;
            return installed;
        }

        // WeChat's answer to a sign-in comes as an intent with code, state and errCode extras.
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("code") || !intent.hasExtra("state")
                    || !intent.hasExtra("errCode")) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = intent.getStringExtra("code");
            resp.state = intent.getStringExtra("state");
            resp.errCode = intent.getIntExtra("errCode", 0);
            handler.onResp(resp);
            return true;
        }
    }
}

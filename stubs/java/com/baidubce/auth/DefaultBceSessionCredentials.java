// Stand-in for Baidu BCE's DefaultBceSessionCredentials: the temporary key pair and session token
// that the app's server hands out for one upload.
package com.baidubce.auth;

public class DefaultBceSessionCredentials {
    private final String accessKeyId;
    private final String secretKey;
    private final String sessionToken;

    public DefaultBceSessionCredentials(String accessKeyId, String secretKey, String sessionToken) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }
}

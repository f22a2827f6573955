// Stand-in for Baidu BOS's BosClientConfiguration: holds the credentials a BosClient uses.
package com.baidubce.services.bos;

import com.baidubce.auth.DefaultBceSessionCredentials;

public class BosClientConfiguration {
    private DefaultBceSessionCredentials credentials;

    public void setCredentials(DefaultBceSessionCredentials credentials) {
        this.credentials = credentials;
    }

    DefaultBceSessionCredentials getCredentials() {
        return credentials;
    }
}

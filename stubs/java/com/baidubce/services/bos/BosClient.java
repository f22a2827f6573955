// Replacement for Baidu BOS's BosClient: putObject stores the object in a local folder instead of
// the cloud, at <upload folder>/<bucket>/<key>. The upload folder is the system property
// "bos.upload.dir", by default the system temp folder.
package com.baidubce.services.bos;

import com.baidubce.BceClientException;
import com.baidubce.services.bos.model.ObjectMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BosClient {
    private final BosClientConfiguration config;

    public BosClient(BosClientConfiguration config) {
        this.config = config;
    }

    /** Writes the stream's bytes to the object's file and closes the stream. */
    public void putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
        if (config.getCredentials() == null) {
            throw new BceClientException("no credentials");
        }
        File folder = new File(System.getProperty("bos.upload.dir", System.getProperty("java.io.tmpdir")));
        File file = new File(new File(folder, bucketName), key);
        file.getParentFile().mkdirs();
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new BceClientException("cannot store " + bucketName + "/" + key, e);
        }
    }
}

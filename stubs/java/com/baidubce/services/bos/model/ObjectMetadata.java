// Stand-in for Baidu BOS's ObjectMetadata: the content type sent with an uploaded object.
package com.baidubce.services.bos.model;

public class ObjectMetadata {
    private String contentType;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}

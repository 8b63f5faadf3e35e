// Stand-in for the IM SDK: file of a message.
package com.tencent.imsdk.v2;

public class V2TIMFileElem extends V2TIMElem {
    final String path;
    final String fileName;
    final String uuid;

    V2TIMFileElem(String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
        this.uuid = uuidOf(path);
    }

    public String getPath() { return path; }

    public String getUuid() { return uuid; }

    public String getFileName() { return fileName; }

    public int getFileSize() { return (int) sizeOf(path); }

    public String getUrl() { return urlOf(path); }

    public void downloadFile(String path, V2TIMDownloadCallback callback) { download(this.path, path, callback); }
}

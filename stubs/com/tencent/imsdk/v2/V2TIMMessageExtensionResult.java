// Stand-in for the IM SDK: result of setting or deleting one message extension.
package com.tencent.imsdk.v2;

public class V2TIMMessageExtensionResult {
    private final int resultCode;
    private final String resultInfo;
    private final V2TIMMessageExtension extension;

    V2TIMMessageExtensionResult(int resultCode, String resultInfo, V2TIMMessageExtension extension) {
        this.resultCode = resultCode;
        this.resultInfo = resultInfo;
        this.extension = extension;
    }

    public int getResultCode() { return resultCode; }

    public String getResultInfo() { return resultInfo; }

    public V2TIMMessageExtension getExtension() { return extension; }
}

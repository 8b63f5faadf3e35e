// Stand-in for the IM SDK: merged (forwarded) messages; keeps copies of them for downloadMergerMessage.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMergerElem extends V2TIMElem {
    final String title;
    final List<String> abstractList;
    final String compatibleText;
    final List<V2TIMMessage> messages;

    V2TIMMergerElem(String title, List<String> abstractList, String compatibleText, List<V2TIMMessage> messages) {
        this.title = title;
        this.abstractList = abstractList == null ? new ArrayList<>() : new ArrayList<>(abstractList);
        this.compatibleText = compatibleText;
        this.messages = messages;
    }

    public String getTitle() { return title; }

    public List<String> getAbstractList() { return abstractList; }

    public void downloadMergerMessage(V2TIMValueCallback<List<V2TIMMessage>> callback) {
        IMStore.post(() -> {
            // The SDK may download the merged messages from the server first; this stub always
            // returns copies of the messages kept when the merger was created.
            if (callback != null) callback.onSuccess(new ArrayList<>(messages));
        });
    }
}

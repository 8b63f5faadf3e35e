// Stand-in for the IM SDK: what searchLocalMessages looks for.
package com.tencent.imsdk.v2;

import java.util.List;

/**
 * Only the page index and size have getters here; the IM SDK also has getters for the other search
 * fields.
 */
public class V2TIMMessageSearchParam {
    List<String> keywordList;
    int keywordListMatchType;
    String conversationID;
    long searchTimePosition;
    long searchTimePeriod;
    List<String> senderUserIDList;
    List<Integer> messageTypeList;
    private int pageIndex;
    private int pageSize;

    public void setKeywordList(List<String> keywordList) { this.keywordList = keywordList; }

    public void setKeywordListMatchType(int keywordListMatchType) { this.keywordListMatchType = keywordListMatchType; }

    public void setConversationID(String conversationID) { this.conversationID = conversationID; }

    public void setSearchTimePosition(long searchTimePosition) { this.searchTimePosition = searchTimePosition; }

    public void setSearchTimePeriod(long searchTimePeriod) { this.searchTimePeriod = searchTimePeriod; }

    public void setSenderUserIDList(List<String> senderUserIDList) { this.senderUserIDList = senderUserIDList; }

    public void setMessageTypeList(List<Integer> messageTypeList) { this.messageTypeList = messageTypeList; }

    public int getPageIndex() { return pageIndex; }

    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    public int getPageSize() { return pageSize; }

    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
}

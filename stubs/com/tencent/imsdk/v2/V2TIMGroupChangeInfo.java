// Stand-in for the IM SDK: one changed group field.
package com.tencent.imsdk.v2;

public class V2TIMGroupChangeInfo {
    private final int type;
    private final String value;
    private final boolean boolValue;
    private final int intValue;

    V2TIMGroupChangeInfo(int type, String value, boolean boolValue, int intValue) {
        this.type = type;
        this.value = value;
        this.boolValue = boolValue;
        this.intValue = intValue;
    }

    public int getType() { return type; }

    public String getValue() { return value; }

    public boolean getBoolValue() { return boolValue; }

    public int getIntValue() { return intValue; }
}

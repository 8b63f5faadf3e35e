// Stand-in for the IM SDK: a type the listeners name; no field is read.
package com.tencent.imsdk.v2;

public class V2TIMReceiveMessageOptInfo {
}

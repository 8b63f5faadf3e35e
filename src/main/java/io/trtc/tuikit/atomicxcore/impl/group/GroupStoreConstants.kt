/*
 * Holds a string constant visible only inside this file.
 */
package io.trtc.tuikit.atomicxcore.impl.group

private const val TAG = "GroupStoreImpl"

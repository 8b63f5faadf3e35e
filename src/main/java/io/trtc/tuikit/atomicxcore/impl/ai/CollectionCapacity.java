/*
 * Computes a hash-map initial capacity sized for one entry per list element, raised to at least a
 * given floor.
 */
package io.trtc.tuikit.atomicxcore.impl.ai;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public abstract class CollectionCapacity {
    public static int computeMapCapacity(List<?> list, int defaultSize, int minCapacity) {
        int size = CollectionsKt.collectionSizeOrDefault(list, defaultSize);
        // mapCapacity scales for the default load factor, e.g. 6 elements gives 6/0.75+1 = 9;
        // coerceAtLeast then lifts results below minCapacity.
        return RangesKt.coerceAtLeast(MapsKt.mapCapacity(size), minCapacity);
    }
}

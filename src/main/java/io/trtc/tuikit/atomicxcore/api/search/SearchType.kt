package io.trtc.tuikit.atomicxcore.api.search

import kotlin.jvm.JvmStatic

/**
 * Search Type
 *
 * Enum defining the different types of content that can be searched.
 */
enum class SearchType(val value: Int) {
    /** Friends/contacts */
    FRIEND(0),
    /** Groups */
    GROUP(1),
    /** Group members */
    GROUP_MEMBER(2),
    /** Messages */
    MESSAGE(3);

    companion object {
        /**
         * Built once from entries; parse returns null for any value with no entry, such as 4.
         */
        private val valueMap: Map<Int, SearchType> = entries.associateBy { it.value }

        @JvmStatic
        internal fun parse(value: Int): SearchType? = valueMap[value]
    }
}

/*
 * Forwards log messages to the engine. Each call builds a map with level, message, file name, a
 * line of 0 and a module tag, then passes it to EngineBridge.invoke under one fixed API name.
 * Instances from the module factories fix the module and file for repeated use. The companion's
 * info, warn and error take both on every call.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import io.trtc.tuikit.atomicxcore.engine.EngineBridge

/**
 * The constructor is private, so instances come only from the get*Log factories, each of which
 * binds one module tag.
 */
class Log private constructor(private val moduleName: String, private val fileName: String) {

    fun info(message: String) {
        log(moduleName, fileName, LEVEL_INFO, message)
    }

    fun warn(message: String) {
        log(moduleName, fileName, LEVEL_WARNING, message)
    }

    fun error(message: String) {
        log(moduleName, fileName, LEVEL_ERROR, message)
    }

    companion object {
        private const val API = "LoginModule.log"
        private const val MODULE_COMMON = "AtomicEngine-Common"
        private const val MODULE_CHAT = "AtomicEngine-Chat"
        private const val MODULE_LIVE = "AtomicEngine-Live"
        private const val MODULE_ROOM = "AtomicEngine-Room"
        private const val MODULE_CALL = "AtomicEngine-Call"

        private const val LOG_KEY_LEVEL = "level"
        private const val LOG_KEY_MESSAGE = "message"
        private const val LOG_KEY_FILE = "file"
        private const val LOG_KEY_LINE = "line"
        private const val LOG_KEY_TAG = "tag"

        /**
         * Level codes sent in the map: info is 0, warning is 1, error is 2.
         */
        private const val LEVEL_INFO = 0
        private const val LEVEL_WARNING = 1
        private const val LEVEL_ERROR = 2

        fun getCommonLog(file: String): Log {
            return Log(MODULE_COMMON, file)
        }

        fun getChatLog(file: String): Log {
            return Log(MODULE_CHAT, file)
        }

        fun getLiveLog(file: String): Log {
            return Log(MODULE_LIVE, file)
        }

        fun getRoomLog(file: String): Log {
            return Log(MODULE_ROOM, file)
        }

        fun getCallLog(file: String): Log {
            return Log(MODULE_CALL, file)
        }

        fun info(module: String, file: String, message: String) {
            log(module, file, LEVEL_INFO, message)
        }

        fun warn(module: String, file: String, message: String) {
            log(module, file, LEVEL_WARNING, message)
        }

        fun error(module: String, file: String, message: String) {
            log(module, file, LEVEL_ERROR, message)
        }

        /**
         * Every logging path ends here, so changing the map keys or the API name affects all
         * modules at once. The line field is always sent as 0.
         */
        private fun log(moduleName: String, fileName: String, level: Int, message: String) {
            val params = mapOf(
                LOG_KEY_LEVEL to level,
                LOG_KEY_MESSAGE to message,
                LOG_KEY_FILE to fileName,
                LOG_KEY_LINE to 0,
                LOG_KEY_TAG to moduleName
            )
            EngineBridge.invoke(API, params)
        }
    }
}

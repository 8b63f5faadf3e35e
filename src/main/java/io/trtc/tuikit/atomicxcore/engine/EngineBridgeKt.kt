package io.trtc.tuikit.atomicxcore.engine

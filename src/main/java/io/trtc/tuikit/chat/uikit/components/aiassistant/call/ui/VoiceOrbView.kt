/*
 * Draws an animated circular orb whose look follows the call state, in one of two styles. Callers
 * push the state through setState and a 0..1 audio level through setLevel. While the view is
 * attached, a repeating ValueAnimator yields a 0..1 phase, smooths the level during SPEAKING and
 * invalidates, and onDraw then picks the drawing path. The orb style paints theme colours with
 * radial or sweep gradients and a blur, and switches to a software layer whenever blur is used.
 * The aurora style ignores the phase, advances its own wall-clock time, caches shaders by radius
 * and composites moving blobs inside a wobbling outline in an offscreen layer.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.chat.uikit.components.aiassistant.call.AICallState
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * 通话中央可视化：根据 [AICallState] 绘制动态发光球体。
 *
 * 该 View 只负责球体绘制与动效，不绘制文字提示。
 * 语音电平由外部通过 [setLevel] 注入（SPEAKING 态微调脉动幅度）。
 * 球体风格的颜色从主题取值；极光风格使用固定调色板。
 */
class VoiceOrbView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Shared by the orb-style draw methods; each of them resets it first, so a blur or shader left
     * by one state never leaks into another.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Read once from the current theme in init; the aurora style never uses these four colours.
     */
    private val colorLight: Int
    private val colorCore: Int
    private val colorDark: Int
    /**
     * For example, if colorDark is 0xFF112233, then colorFade is 0x00112233: the same hue fully
     * transparent, so the SPEAKING gradient fades out instead of ending at a hard edge.
     */
    private val colorFade: Int // colorDark 去掉 alpha，用于渐变尾段淡出

    @Volatile
    private var state: AICallState = AICallState.IDLE

    /** 0f..1f 实时音量电平，由外部高频注入。 */
    @Volatile
    private var targetLevel: Float = 0f
    /**
     * Smoothed copy of targetLevel, advanced only by tickDisplayedLevel on animation frames during
     * SPEAKING.
     */
    private var displayedLevel: Float = 0f

    /** [0, 1] 循环相位，驱动球体风格动画。 */
    private var phase: Float = 0f
    /**
     * Null when detached, or when idle in orb style, so that no frames are scheduled then.
     */
    private var animator: ValueAnimator? = null

    /** 是否启用极光风格绘制。 */
    var auroraStyle: Boolean = false
        set(value) {
            // Both the layer type and the animator depend on the style: aurora never blurs, and it
            // keeps animating even in IDLE.
            if (field == value) return
            field = value
            applyLayerType(state)
            restartAnimator()
            invalidate()
        }

    /** true=深色主题下的极光辉光配色，false=浅色主题下的辉光配色。 */
    var auroraOnDark: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // The glow palette is baked into glowShader, so nulling it forces ensureAuroraShaders
            // to rebuild it on the next frame.
            glowShader = null // 下一帧按新调色板惰性重建
            invalidate()
        }

    init {
        val color = ThemeStore.shared(context).themeState.value.currentTheme.tokens.color
        colorLight = color.buttonColorPrimaryHover
        colorCore = color.buttonColorPrimaryDefault
        colorDark = color.buttonColorPrimaryActive
        colorFade = colorDark and 0x00FFFFFF
        // The view starts in IDLE orb style, which blurs, so it needs a software layer from the
        // start.
        applyLayerType(AICallState.IDLE)
    }

    fun setState(newState: AICallState) {
        if (state == newState) return
        state = newState
        // Any state other than SPEAKING drops both levels to zero, so a later SPEAKING phase grows
        // from nothing instead of from a stale level.
        if (newState != AICallState.SPEAKING) {
            targetLevel = 0f
            displayedLevel = 0f
        }
        applyLayerType(newState)
        restartAnimator()
        invalidate()
    }

    /**
     * 注入实时音量电平（0f..1f）。
     * 不触发重绘——平滑与绘制统一由动画帧拉取。
     */
    fun setLevel(newLevel: Float) {
        // The value is only stored here; an out-of-range level such as 1.7 becomes 1.0.
        targetLevel = newLevel.coerceIn(0f, 1f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // No animator can run while the view is detached, so it is rebuilt for the current state
        // on each attach.
        restartAnimator()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
        animator = null
    }

    private fun restartAnimator() {
        animator?.cancel()
        // 极光风格常驻动画；球体风格下 IDLE 静止
        if (!isAttachedToWindow || (state == AICallState.IDLE && !auroraStyle)) {
            animator = null
            return
        }
        // One full 0..1 phase cycle takes this many milliseconds. For example, THINKING rotates
        // its sweep gradient once every 1.4 s.
        val duration = when (state) {
            AICallState.LISTENING -> 2600L
            AICallState.THINKING -> 1400L
            AICallState.SPEAKING -> 2000L
            AICallState.IDLE -> 2000L
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                // The level is smoothed at the frame rate, so it converges at the same pace
                // whatever the rate of setLevel calls.
                if (state == AICallState.SPEAKING) tickDisplayedLevel()
                invalidate()
            }
            start()
        }
    }

    /**
     * 与动画帧同节拍的指数平滑（上升快、下降缓）。
     */
    private fun tickDisplayedLevel() {
        val target = targetLevel
        val cur = displayedLevel
        // Moving from 0 toward 1, the level goes 0.38, then 0.6156. Falling from 1 toward 0, it
        // goes 0.9, then 0.81, so decay is much slower than attack.
        val rate = if (target > cur) LEVEL_ATTACK else LEVEL_RELEASE
        displayedLevel = cur + (target - cur) * rate
        // Snaps to the target once within 0.002, so the level settles exactly instead of creeping
        // toward it.
        if (kotlin.math.abs(displayedLevel - target) < 0.002f) displayedLevel = target
    }

    private fun applyLayerType(forState: AICallState) {
        // 球体风格除 SPEAKING 外都用 BlurMaskFilter，需要软件层；极光风格与 SPEAKING 不用模糊
        val needSoftware = !auroraStyle && forState != AICallState.SPEAKING
        val desired = if (needSoftware) LAYER_TYPE_SOFTWARE else LAYER_TYPE_NONE
        if (layerType != desired) setLayerType(desired, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Half the shorter side. For example, a 300×200 view gives 100, and the orb itself then
        // starts at 78.
        val baseRadius = min(width, height) / 2f
        // A zero-sized view draws nothing.
        if (baseRadius <= 0f) return
        val orbRadius = baseRadius * 0.78f

        if (auroraStyle) {
            drawAurora(canvas, cx, cy, baseRadius, orbRadius)
            return
        }

        when (state) {
            AICallState.IDLE -> drawIdle(canvas, cx, cy, baseRadius, orbRadius)
            AICallState.LISTENING -> drawListening(canvas, cx, cy, baseRadius, orbRadius)
            AICallState.SPEAKING -> drawSpeaking(canvas, cx, cy, orbRadius)
            AICallState.THINKING -> drawThinking(canvas, cx, cy, baseRadius, orbRadius)
        }
    }

    private fun drawIdle(canvas: Canvas, cx: Float, cy: Float, baseRadius: Float, orbRadius: Float) {
        // A static radius of 0.85 × orbRadius; no phase is used here.
        drawGlowingOrb(canvas, cx, cy, baseRadius, orbRadius * REST_SCALE)
    }

    private fun drawListening(canvas: Canvas, cx: Float, cy: Float, baseRadius: Float, orbRadius: Float) {
        // A sine over one phase cycle makes the radius breathe between 0.78 and 0.92 of orbRadius.
        val s = sin(2.0 * PI * phase).toFloat()
        drawGlowingOrb(canvas, cx, cy, baseRadius, orbRadius * (0.85f + 0.07f * s))
    }

    private fun drawSpeaking(canvas: Canvas, cx: Float, cy: Float, orbRadius: Float) {
        val s = sin(2.0 * PI * phase).toFloat()
        // At level 0 the radius swings between 0.815 and 0.865 of orbRadius; at level 1 it swings
        // between 0.955 and 1.005.
        val radius = orbRadius * (0.84f + displayedLevel * 0.14f + 0.025f * s)
        paint.reset()
        paint.isAntiAlias = true
        paint.shader = RadialGradient(
            cx, cy, radius,
            intArrayOf(colorLight, colorCore, colorDark, colorFade),
            floatArrayOf(0f, 0.48f, 0.78f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, radius, paint)
    }

    private fun drawThinking(canvas: Canvas, cx: Float, cy: Float, baseRadius: Float, orbRadius: Float) {
        paint.reset()
        paint.isAntiAlias = true
        // The blur radius is 12% of baseRadius, against 22% in drawGlowingOrb.
        paint.maskFilter = BlurMaskFilter(baseRadius * 0.12f, BlurMaskFilter.Blur.NORMAL)
        paint.shader = SweepGradient(
            cx, cy,
            intArrayOf(colorCore, colorDark, colorLight, colorCore),
            floatArrayOf(0f, 0.34f, 0.67f, 1f)
        )
        canvas.save()
        // Rotating the canvas, not the gradient, spins the colour sweep about the centre once per
        // phase cycle; restore undoes it for later draws.
        canvas.rotate(360f * phase, cx, cy)
        canvas.drawCircle(cx, cy, orbRadius * 0.84f, paint)
        canvas.restore()
    }

    /**
     * 发光球：主色径向渐变 + 高斯模糊边缘。
     */
    private fun drawGlowingOrb(canvas: Canvas, cx: Float, cy: Float, baseRadius: Float, orbRadius: Float) {
        paint.reset()
        paint.isAntiAlias = true
        // The blur scales with the available half-size, not the orb radius, so it stays the same
        // while the orb pulses.
        paint.maskFilter = BlurMaskFilter(baseRadius * GLOW_RATIO, BlurMaskFilter.Blur.NORMAL)
        paint.shader = RadialGradient(
            cx, cy, orbRadius,
            intArrayOf(colorLight, colorCore, colorDark),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, orbRadius, paint)
    }

    // ---- 极光（Aurora）风格：不透明基底 + 流动的径向光斑 ----
    private val auroraPath = Path()
    /**
     * Reused for every blob, glow, highlight and shade transform, so each use overwrites the
     * matrix with setScale first.
     */
    private val auroraMatrix = Matrix()
    private val auroraPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    /**
     * glowShader doubles as the cache flag: null means every aurora shader is rebuilt on the next
     * aurora frame.
     */
    private var glowShader: RadialGradient? = null // 最外层柔和辉光（按球体半径重建）
    private var blobShaders: Array<RadialGradient> = emptyArray() // 流动光区（各自色相，局部坐标）
    private var highlightShader: RadialGradient? = null // 上方高光
    private var shadeShader: RadialGradient? = null // 下方暗区
    /**
     * Radii the cached shaders were built for; -1 never matches a real radius, so the first call
     * builds them.
     */
    private var shaderBaseRadius = -1f
    private var shaderMaxRadius = -1f
    private val srcAtop = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    private val auroraPoints = FloatArray(AURORA_POINTS * 2)
    /**
     * Zero means no aurora frame has been drawn yet, so that first frame gets dt = 0.
     */
    private var lastAuroraNanos = 0L
    private var auroraTime = 0f
    // 按状态的能量与说话音量增益，用 dt 指数平滑，避免切换状态时突变
    private var smoothEnergy = 0.2f
    private var smoothBoost = 0f

    /**
     * 不透明基底 + 流动光斑。
     * 每个光斑的局部 shader 经 [auroraMatrix] 平移（圆周）+ 缩放（随球身呼吸）= 流动。
     */
    private fun drawAurora(canvas: Canvas, cx: Float, cy: Float, maxRadius: Float, orbRadius: Float) {
        // Passes orbRadius as the shader base radius, so the blob, highlight and shade sizes
        // follow the orb and not the whole view.
        ensureAuroraShaders(orbRadius, maxRadius)

        // 用墙钟时间推进，单帧 dt 上限 0.05s 防止跳变；idle 缓慢流动，speaking 随音量加速
        val now = System.nanoTime()
        val dt = if (lastAuroraNanos == 0L) 0f
        else ((now - lastAuroraNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
        lastAuroraNanos = now
        val energyTarget = when (state) {
            AICallState.LISTENING -> 0.40f // 倾听：中速
            AICallState.THINKING -> 0.70f // 思考：快速流动
            AICallState.SPEAKING -> 0.55f + displayedLevel * 0.35f // 说话：随声音加速
            AICallState.IDLE -> 0.20f // 静息：缓慢流动
        }
        // A time-based exponential step: at 60 fps, dt ≈ 0.0167 gives ea ≈ 0.049, so energy closes
        // about 5% of the gap per frame. Boost uses rate 10 and closes about 15%.
        val ea = 1f - kotlin.math.exp(-dt * 3f)
        smoothEnergy += (energyTarget - smoothEnergy) * ea
        val boostTarget = if (state == AICallState.SPEAKING) displayedLevel else 0f
        smoothBoost += (boostTarget - smoothBoost) * (1f - kotlin.math.exp(-dt * 10f))

        // 连续时间（不取模），推进速度随能量变化
        val t = auroraTime + dt * (0.5f + smoothEnergy * 1.3f)
        auroraTime = t

        // 球身呼吸微脉动 + 说话时随音量放大
        val radius = orbRadius * (0.86f + kotlin.math.sin(1.6f * t).toFloat() * 0.018f + smoothBoost * 0.10f)
        // 光斑随球身同比缩放
        val blobScale = radius / orbRadius

        // ---- 最外层：柔和辉光（球外环境光）----
        val glowScale = 1f + (1f + kotlin.math.sin(1.2f * t).toFloat()) * 0.03f + smoothBoost * 0.12f
        auroraMatrix.setScale(glowScale, glowScale, cx, cy)
        glowShader!!.setLocalMatrix(auroraMatrix)
        auroraPaint.shader = glowShader
        // For example, at energy 0.2 the alpha is 214 on dark and 158 on light; the value is reset
        // to 255 right after the draw.
        auroraPaint.alpha = (((if (auroraOnDark) 0.80f + smoothEnergy * 0.20f else 0.55f + smoothEnergy * 0.35f) * 255f)
            .toInt()).coerceIn(0, 255)
        canvas.drawCircle(cx, cy, maxRadius, auroraPaint)
        auroraPaint.alpha = 255

        // 球体边缘有机抖动
        val jitterAmp = radius * (0.010f + smoothEnergy * 0.030f)
        for (p in 0 until AURORA_POINTS) {
            val a = p * (2.0f * PI.toFloat() / AURORA_POINTS)
            // Two sine waves of different angular frequency and direction, weighted 0.6 and 0.4,
            // keep wob within ±1, so the edge wobbles without repeating a simple pattern.
            val wob = kotlin.math.sin((2f * a + 1.3f * t).toDouble()).toFloat() * 0.6f +
                kotlin.math.sin((3f * a - 0.9f * t).toDouble()).toFloat() * 0.4f
            val r = radius + wob * jitterAmp
            auroraPoints[p * 2] = cx + r * kotlin.math.cos(a)
            auroraPoints[p * 2 + 1] = cy + r * kotlin.math.sin(a)
        }
        auroraPath.rewind()
        // The path starts at the midpoint between the last and first vertices. Each quadTo uses a
        // vertex as its control point and ends at the next midpoint, which gives a smooth closed
        // curve through all midpoints.
        var lastX = (auroraPoints[(AURORA_POINTS - 1) * 2] + auroraPoints[0]) / 2f
        var lastY = (auroraPoints[(AURORA_POINTS - 1) * 2 + 1] + auroraPoints[1]) / 2f
        auroraPath.moveTo(lastX, lastY)
        for (p in 0 until AURORA_POINTS) {
            val cx0 = auroraPoints[p * 2]
            val cy0 = auroraPoints[p * 2 + 1]
            val next = (p + 1) % AURORA_POINTS
            val mx = (cx0 + auroraPoints[next * 2]) / 2f
            val my = (cy0 + auroraPoints[next * 2 + 1]) / 2f
            auroraPath.quadTo(cx0, cy0, mx, my)
        }
        auroraPath.close()

        val left = cx - radius * 1.15f
        val top = cy - radius * 1.15f
        val right = cx + radius * 1.15f
        val bottom = cy + radius * 1.15f
        // The offscreen layer is what lets SRC_ATOP below see only this orb's pixels and not
        // whatever is already on the canvas.
        val layer = canvas.saveLayer(left, top, right, bottom, null)
        auroraPaint.shader = null
        // 不透明底色
        auroraPaint.color = AURORA_BASE
        // The opaque base fixes both the orb's shape and its alpha; every later draw in the layer
        // can only tint these pixels.
        canvas.drawPath(auroraPath, auroraPaint)

        // 各流动光区（各自色相与相位，经局部坐标连续位移+呼吸 = 流动）
        auroraPaint.xfermode = srcAtop
        for (i in blobShaders.indices) {
            // BLOB_SPEED and BLOB_PHASE are indexed by blob, so both arrays need at least
            // BLOB_COLORS.size entries.
            val ang = t * BLOB_SPEED[i] + BLOB_PHASE[i]
            val orbit = radius * (0.42f + kotlin.math.sin((t * 0.7f + i)).toFloat() * 0.08f)
            // The shaders are centred at the origin, so the matrix scales first and then
            // translates the centre onto an orbit about 0.42 of the radius out, squeezed to 0.9
            // vertically.
            auroraMatrix.setScale(blobScale, blobScale)
            auroraMatrix.postTranslate(cx + orbit * kotlin.math.cos(ang), cy + orbit * kotlin.math.sin(ang) * 0.9f)
            blobShaders[i].setLocalMatrix(auroraMatrix)
            auroraPaint.shader = blobShaders[i]
            canvas.drawRect(left, top, right, bottom, auroraPaint)
        }
        // 左上高光
        auroraMatrix.setScale(blobScale, blobScale)
        // Offset up and left of centre, and scaled with the orb like the blobs.
        auroraMatrix.postTranslate(cx - radius * 0.30f, cy - radius * 0.38f)
        highlightShader!!.setLocalMatrix(auroraMatrix)
        auroraPaint.shader = highlightShader
        canvas.drawRect(left, top, right, bottom, auroraPaint)
        // 右下暗区（强调明暗）
        auroraMatrix.setScale(blobScale, blobScale)
        // Offset down and right of centre, opposite the highlight.
        auroraMatrix.postTranslate(cx + radius * 0.38f, cy + radius * 0.50f)
        shadeShader!!.setLocalMatrix(auroraMatrix)
        auroraPaint.shader = shadeShader
        canvas.drawRect(left, top, right, bottom, auroraPaint)

        // The xfermode and shader are cleared so the next frame's glow draw starts from a plain
        // paint.
        auroraPaint.xfermode = null
        auroraPaint.shader = null
        // Composites the layer, tinted base and all, back onto the canvas.
        canvas.restoreToCount(layer)
    }

    private fun ensureAuroraShaders(baseRadius: Float, maxRadius: Float) {
        // The shaders are rebuilt only when the radii change or glowShader was nulled by a size
        // change or a palette switch.
        if (glowShader != null && shaderBaseRadius == baseRadius && shaderMaxRadius == maxRadius) return
        shaderBaseRadius = baseRadius
        shaderMaxRadius = maxRadius
        // Only the glow is built at absolute view-centre coordinates; the others are built around
        // the origin and are placed per frame through the matrix.
        val cx = width / 2f
        val cy = height / 2f
        // 最外层辉光：按 [auroraOnDark] 选择配色
        val glowC = if (auroraOnDark) AURORA_GLOW_DARK else AURORA_GLOW
        val glowOuter = if (auroraOnDark) AURORA_GLOW_OUTER_DARK else AURORA_GLOW_OUTER
        // The glow reaches 0.82 of the half-size, and its last three stops fade the outer colour
        // from 32% to 0.
        val gr = maxRadius * GLOW_BASE
        glowShader = RadialGradient(
            cx, cy, gr,
            intArrayOf(
                withAlpha(glowC, 0.90f), withAlpha(glowC, 0.80f), withAlpha(glowC, 0.60f),
                withAlpha(glowOuter, 0.32f), withAlpha(glowOuter, 0.12f), withAlpha(glowOuter, 0.0f)
            ),
            floatArrayOf(0f, 0.60f, 0.78f, 0.87f, 0.94f, 1f), Shader.TileMode.CLAMP
        )
        // 各流动光区：中心在原点，靠 [auroraMatrix] 平移实现圆周流动；颜色 不透明→55%→0%
        blobShaders = Array(BLOB_COLORS.size) { i ->
            val cr = baseRadius * 0.95f
            RadialGradient(
                0f, 0f, cr,
                intArrayOf(BLOB_COLORS[i], withAlpha(BLOB_COLORS[i], 0.55f), withAlpha(BLOB_COLORS[i], 0f)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
        }
        // 高光：白色柔光
        highlightShader = RadialGradient(
            0f, 0f, baseRadius * 0.75f,
            intArrayOf(0xB3FFFFFF.toInt(), 0x33FFFFFF.toInt(), 0x00FFFFFF),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        // 暗区：半透明深色，强调明暗
        shadeShader = RadialGradient(
            0f, 0f, baseRadius * 0.90f,
            intArrayOf(0x55100A40.toInt(), 0x00100A40),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
    }

    private fun withAlpha(color: Int, alpha: Float): Int {
        // For example, alpha 0.55 gives (0.55 × 255).toInt() = 140, placed in the top byte above
        // the colour's RGB.
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The view size changed, so the cached glow centre is stale.
        glowShader = null // getWidth/Height 变化，外层辉光按新中心重建
    }

    companion object {
        /** 静息球相对基准半径的比例。 */
        private const val REST_SCALE = 0.85f

        /** 发光模糊半径占可用半径的比例。 */
        private const val GLOW_RATIO = 0.22f

        /** 极光最外层辉光渐变半径占可用半径的比例。 */
        private const val GLOW_BASE = 0.82f

        /** 音量平滑系数：上升快、下降缓。 */
        private const val LEVEL_ATTACK = 0.38f
        /**
         * Used when the level falls; LEVEL_ATTACK is used when it rises.
         */
        private const val LEVEL_RELEASE = 0.10f

        /** 极光边缘顶点数。 */
        private const val AURORA_POINTS = 48

        // 极光风格常量：光区共用，仅「最外层辉光」随 [auroraOnDark] 切换
        private const val AURORA_BASE = 0xFF5B3CFF.toInt() // 不透明底色
        // 流动光区：4 块，各自色相
        private val BLOB_COLORS = intArrayOf(0xFF2EC5FF.toInt(), 0xFF83B7FF.toInt(), 0xFFFF6FD8.toInt(), 0xFFB36BFF.toInt())
        // 各光区角速度与初相（速度不等 → 缓慢错位流动）
        private val BLOB_SPEED = floatArrayOf(0.9f, -0.7f, 0.6f, -1.1f)
        /**
         * Initial angles in radians, spread roughly evenly around the circle.
         */
        private val BLOB_PHASE = floatArrayOf(0f, 1.6f, 3.2f, 4.7f)
        private const val AURORA_GLOW = 0xFF7B5CFF.toInt() // 浅色主题辉光
        private const val AURORA_GLOW_DARK = 0xFF9B87FF.toInt() // 深色主题辉光
        private const val AURORA_GLOW_OUTER = 0xFF2EC5FF.toInt() // 浅色主题辉光尾段
        private const val AURORA_GLOW_OUTER_DARK = 0xFF5AD8FF.toInt() // 深色主题辉光尾段
    }
}

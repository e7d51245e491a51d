/*
 * Paints one of several backdrop scenes, chosen by a Backdrop value, as an Android Drawable built
 * only from gradients, paths, circles, rects and text. Each bounds change records the chosen scene
 * as a list of canvas lambdas sized to the new width and height. The first draw after that replays
 * the list once into an ARGB_8888 bitmap, and every later draw just copies that bitmap. Scene
 * methods are built from shared helpers such as gradient, circle, fill, stroke, rect and at, and
 * each helper call queues ops, so the order of calls is the back-to-front paint order. Every
 * Random used has a literal seed, so a scene rebuilt at the same size and density comes out
 * identical.
 */
package com.sydaria.tvlock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * All of the backdrops, drawn from simple shapes with zero external assets.
 * Each scene is recorded as a list of drawing ops and baked once into a bitmap.
 */
class SceneDrawable(private val scene: Backdrop, private val dp: Float) : Drawable() {

    /**
     * Current bounds size in pixels. Both stay 0 until the first bounds change, which makes draw
     * return without doing anything. Most recorded lambdas read these properties when they run
     * during baking, which is fine because ops is rebuilt whenever they change.
     */
    private var w = 0f
    private var h = 0f
    /**
     * Recorded drawing steps in back-to-front order. They are replayed only while baking cache and
     * are rebuilt from scratch on every bounds change.
     */
    private val ops = mutableListOf<(Canvas) -> Unit>()
    /**
     * Baked picture of ops at the current size. Null means the next draw must rebuild it.
     */
    private var cache: Bitmap? = null

    /**
     * Anti-aliased paint in the default fill style with a single color. Most shape helpers use it.
     */
    private fun solid(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    /**
     * The old ops and bitmap are cleared before anything else, so a picture made for the previous
     * size is never drawn at the new one. For an empty rect nothing is recorded, and draw stays a
     * no-op until a real size arrives.
     */
    override fun onBoundsChange(bounds: Rect) {
        w = bounds.width().toFloat()
        h = bounds.height().toFloat()
        ops.clear()
        cache = null
        if (w <= 0f || h <= 0f) return
        // Each branch queues the ops for one scene. PLAIN is a single flat gradient whose two
        // stops are both Palette.BG.
        when (scene) {
            Backdrop.SKY -> sky()
            Backdrop.OCEAN -> ocean()
            Backdrop.DUSK -> dusk()
            Backdrop.NIGHT -> night()
            Backdrop.PLAIN -> gradient(intArrayOf(Palette.BG, Palette.BG), null)
            Backdrop.GARDEN -> garden()
            Backdrop.CANDY -> candy()
            Backdrop.BALLOONS -> balloons()
            Backdrop.SNOW -> snow()
            Backdrop.FOREST -> forest()
            Backdrop.BEACH -> beach()
            Backdrop.SPACE -> space()
            Backdrop.GEMS -> gems()
            Backdrop.TERRACES -> terraces()
            Backdrop.LOTUS -> lotus()
            Backdrop.AUTUMN -> autumn()
            Backdrop.CHALK -> chalk()
            Backdrop.AURORA -> aurora()
            Backdrop.CITY -> city()
            Backdrop.WAVES -> waves()
        }
    }

    /**
     * Bakes lazily. The first call after a bounds change allocates a bitmap the size of the
     * bounds, runs every op on it in order and keeps the result. Later calls only blit it at
     * bounds.left and bounds.top, so op coordinates are relative to the bounds corner, not to the
     * canvas origin.
     */
    override fun draw(canvas: Canvas) {
        if (w < 1f || h < 1f) return
        var c = cache
        if (c == null) {
            c = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
            val bc = Canvas(c)
            bc.clipRect(0f, 0f, w, h)
            ops.forEach { it(bc) }
            cache = c
        }
        canvas.drawBitmap(c, bounds.left.toFloat(), bounds.top.toFloat(), null)
    }

    // ---- themes ------------------------------------------------------

    private fun sky() {
        // The middle stop sits 60% of the way down the full-height gradient. A null stops array
        // elsewhere spreads the colors evenly.
        gradient(intArrayOf(0xFF8CD2F6.toInt(), 0xFFBFE8FB.toInt(), 0xFFDDF4FF.toInt()), floatArrayOf(0f, .6f, 1f))
        // All three sun discs share this centre and are drawn largest first. The smaller discs
        // with higher alpha land on top, so the outer two read as a halo around the Palette.YOLK
        // core.
        val sx = w * .085f; val sy = h * .17f
        circle(sx, sy, w * .115f, 0x2EFFE9A8)
        circle(sx, sy, w * .085f, 0x55FFE29A)
        circle(sx, sy, w * .06f, Palette.YOLK)
        cloud(w * .90f, h * .20f, w * .045f)
        cloud(w * .33f, h * .075f, w * .03f)
        cloud(w * .07f, h * .52f, w * .03f)
        cloud(w * .95f, h * .56f, w * .026f)
        // Back hill: starts at 80% of the height and runs through two quadratic dips to the right
        // edge. It then closes along the bottom edge, so the fill covers everything below the
        // ridge.
        val back = Path().apply {
            moveTo(0f, h * .80f)
            quadTo(w * .25f, h * .68f, w * .50f, h * .80f)
            quadTo(w * .75f, h * .92f, w, h * .73f)
            lineTo(w, h); lineTo(0f, h); close()
        }
        fill(0xFF9BD98A.toInt(), back)
        // Front hill is recorded after the back hill, so it paints over it. Its ridge sits lower
        // on screen, at larger y.
        val front = Path().apply {
            moveTo(0f, h * .89f)
            quadTo(w * .30f, h * .79f, w * .60f, h * .92f)
            quadTo(w * .85f, h * 1f, w, h * .85f)
            lineTo(w, h); lineTo(0f, h); close()
        }
        fill(0xFF62BF5E.toInt(), front)
        // Fixed seed, so the flower scatter repeats on every rebuild. Each pass draws four values
        // in a fixed order (x, y, size, color), so reordering or adding draws changes every later
        // flower.
        val rnd = Random(7)
        val cols = intArrayOf(Palette.CORAL, Palette.YOLK, 0xFFFFFFFF.toInt(), 0xFFFF9BB0.toInt())
        repeat(16) { i ->
            val x = if (i % 2 == 0) w * (.015f + rnd.nextFloat() * .16f) else w * (.66f + rnd.nextFloat() * .13f)
            val y = h * (.925f + rnd.nextFloat() * .055f)
            flower(x, y, (3f + rnd.nextFloat() * 2f) * dp, cols[rnd.nextInt(cols.size)])
        }
    }

    /**
     * Underwater scene. The shared rnd below is consumed by pebbles, then seaweed, then bubbles,
     * so the order of those blocks fixes the layout.
     */
    private fun ocean() {
        gradient(
            intArrayOf(0xFF3CC4D6.toInt(), 0xFF1A6E9A.toInt(), 0xFF0C3B64.toInt()),
            floatArrayOf(0f, .55f, 1f)
        )
        // light shafts piercing the water
        for (bx in floatArrayOf(.08f, .27f, .64f, .86f)) {
            // Each beam is a trapezoid 5% of the width wide at the top and 11% wide at 78% of the
            // height, leaning right. The low alpha byte of 0x12 keeps it a faint overlay on the
            // gradient.
            val beam = Path().apply {
                moveTo(w * bx, 0f); lineTo(w * (bx + .05f), 0f)
                lineTo(w * (bx + .13f), h * .78f); lineTo(w * (bx + .02f), h * .78f); close()
            }
            fill(0x12FFFFFF, beam)
        }
        // seafloor
        val floor = Path().apply {
            // Seafloor rises from 90% of the height to a dip near the middle and is closed along
            // the bottom edge.
            moveTo(0f, h * .90f); quadTo(w * .5f, h * .84f, w, h * .91f)
            lineTo(w, h); lineTo(0f, h); close()
        }
        fill(0xFFE6CF96.toInt(), floor)
        // pebbles on the sand
        val rnd = Random(11)
        // Thirty pebbles are placed anywhere across the width within the bottom 10% of the height,
        // with a 1..2.5 dp radius.
        repeat(30) {
            circle(w * rnd.nextFloat(), h * (.90f + rnd.nextFloat() * .10f), (1f + rnd.nextFloat() * 1.5f) * dp, 0x55B8995A)
        }
        // seaweed
        floatArrayOf(.035f, .07f, .105f, .895f, .93f, .965f).forEachIndexed { i, sx ->
            seaweed(w * sx, h * (.3f + rnd.nextFloat() * .18f),
                if (i % 2 == 0) 0xFF2FA36F.toInt() else 0xFF1E8A5C.toInt(), rnd)
        }
        // starfish on the seafloor, bubbles and a few fish
        starfish(w * .13f, h * .95f, 11f * dp, Palette.YOLK)
        starfish(w * .72f, h * .96f, 8f * dp, Palette.CORAL)
        // Even bubbles fall in the left band (1%..13% of width) and odd ones in the right band
        // (87%..99%), with a radius of 3..12 dp. This reuses rnd after the seaweed, so any draw
        // added earlier shifts every bubble.
        repeat(22) {
            val bx = if (it % 2 == 0) w * (.01f + rnd.nextFloat() * .12f) else w * (.87f + rnd.nextFloat() * .12f)
            bubble(bx, h * (.08f + rnd.nextFloat() * .70f), (3f + rnd.nextFloat() * 9f) * dp)
        }
        // right picks which way a fish faces. The eye goes on the facing side and the tail on the
        // other side.
        fish(w * .075f, h * .30f, 16f * dp, Palette.CORAL, right = true)
        fish(w * .93f, h * .70f, 13f * dp, Palette.YOLK, right = false)
        fish(w * .945f, h * .26f, 9f * dp, 0xFFFF9BB0.toInt(), right = false)
    }

    /**
     * Dusk scene with a sun low on the right, three mountain ridges and pine silhouettes along
     * both lower corners.
     */
    private fun dusk() {
        gradient(
            intArrayOf(0xFF5B69C2.toInt(), 0xFFB98AB8.toInt(), 0xFFF0A3A0.toInt(), 0xFFFFD6A2.toInt()),
            floatArrayOf(0f, .35f, .65f, 1f)
        )
        // sun
        val sx = w * .83f; val sy = h * .68f
        // Wide translucent glow first, then the sun disc over it.
        circle(sx, sy, w * .11f, 0x40FFF1C8)
        circle(sx, sy, w * .075f, 0xFFFFE6A3.toInt())
        // streaks of cloud
        streak(w * .04f, h * .22f, w * .17f, 4f * dp)
        streak(w * .08f, h * .26f, w * .10f, 3f * dp)
        streak(w * .80f, h * .30f, w * .17f, 4f * dp)
        // layered mountains
        mountains(h * .78f, h * .24f, 7, 0xFFA48ACB.toInt(), Random(3))
        // Three ridges from far to near. Each has a lower base, a smaller height range, more peaks
        // and its own seed, so the layers never share a silhouette.
        mountains(h * .87f, h * .17f, 9, 0xFF7863A8.toInt(), Random(5))
        mountains(h * .95f, h * .09f, 13, 0xFF443E79.toInt(), Random(9))
        val rnd = Random(13)
        // Pines stand on the bottom edge (ground = h), alternating between the left 1%..16% and
        // right 84%..99% of the width, 16..34 dp tall.
        repeat(14) {
            val px = if (it % 2 == 0) w * (.01f + rnd.nextFloat() * .15f) else w * (.84f + rnd.nextFloat() * .15f)
            pine(px, h, (16f + rnd.nextFloat() * 18f) * dp, 0xFF2D2958.toInt())
        }
        bird(w * .12f, h * .36f, 6f * dp)
        bird(w * .155f, h * .32f, 4.5f * dp)
        bird(w * .89f, h * .17f, 5f * dp)
    }

    private fun night() {
        gradient(
            intArrayOf(0xFF060A22.toInt(), 0xFF141E4C.toInt(), 0xFF2A346E.toInt()),
            floatArrayOf(0f, .65f, 1f)
        )
        // stars
        val rnd = Random(17)
        // 160 stars spread over the top 85% of the height. Alpha is 70 + nextInt(185), so 70..254,
        // shifted into the top byte and ORed with white RGB. Example: 100 becomes 0x64FFFFFF.
        repeat(160) {
            val alpha = 70 + rnd.nextInt(185)
            circle(
                w * rnd.nextFloat(), rnd.nextFloat() * .85f * h,
                (0.5f + rnd.nextFloat() * 1.2f) * dp,
                (alpha shl 24) or 0x00FFFFFF
            )
        }
        // four pointed sparkle stars
        for (p in listOf(.2f to .12f, .06f to .42f, .9f to .1f, .95f to .38f, .82f to .55f, .15f to .62f)) {
            sparkle(w * p.first, h * p.second, 5f * dp)
        }
        // crescent moon
        val mx = w * .10f; val my = h * .19f; val r = w * .045f
        // Soft halo at 1.9 times the moon radius, recorded before the crescent so the crescent
        // sits on top.
        circle(mx, my, r * 1.9f, 0x18F6F0D8)
        // Crescent: Path.op DIFFERENCE removes a disc 0.9 times the moon's size, shifted right by
        // 0.45r and up by 0.25r, from the moon disc. The remaining sliver lies on the left and
        // lower side.
        val moon = Path().apply { addCircle(mx, my, r, Path.Direction.CW) }
        val bite = Path().apply { addCircle(mx + r * .45f, my - r * .25f, r * .9f, Path.Direction.CW) }
        moon.op(bite, Path.Op.DIFFERENCE)
        fill(0xFFF6F0D8.toInt(), moon)
        // meteor
        ops.add { c ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient runs along the same segment as the line. The meteor is therefore
                // fully transparent at its upper-left start and reaches alpha 0x99 at its
                // lower-right end.
                strokeWidth = 2f * dp; strokeCap = Paint.Cap.ROUND
                shader = LinearGradient(
                    w * .80f, h * .06f, w * .90f, h * .14f,
                    0x00FFFFFF, 0x99FFFFFF.toInt(), Shader.TileMode.CLAMP
                )
            }
            c.drawLine(w * .80f, h * .06f, w * .90f, h * .14f, p)
        }
        // tiny dark hills at the bottom
        val hill2 = Path().apply {
            // Two dark hills, the second recorded later and lower so it overlaps the first. Both
            // close along the bottom edge.
            moveTo(0f, h * .86f); quadTo(w * .2f, h * .80f, w * .42f, h * .88f)
            quadTo(w * .7f, h * .96f, w, h * .84f); lineTo(w, h); lineTo(0f, h); close()
        }
        fill(0xFF0E1436.toInt(), hill2)
        val hill3 = Path().apply {
            moveTo(0f, h * .93f); quadTo(w * .35f, h * .88f, w * .6f, h * .95f)
            quadTo(w * .85f, h * 1f, w, h * .92f); lineTo(w, h); lineTo(0f, h); close()
        }
        fill(0xFF080C26.toInt(), hill3)
        // a few tiny lit windows far away
        for (p in listOf(.05f to .905f, .065f to .91f, .93f to .89f, .945f to .895f, .88f to .905f)) {
            // Each window is a 3 dp square with its top-left corner at the listed fraction of the
            // size. Its Paint is created inside the op, once per bake.
            val wx = w * p.first; val wy = h * p.second
            ops.add { c -> c.drawRect(wx, wy, wx + dp * 3f, wy + dp * 3f, solid(0xCCFFD96A.toInt())) }
        }
    }

    /**
     * Garden scene: a sky gradient, two rolling hills, tall flowers at both sides and three
     * butterflies.
     */
    private fun garden() {
        gradient(
            intArrayOf(0xFFB8E4FA.toInt(), 0xFFE6F7FF.toInt(), 0xFFE6F7FF.toInt()),
            floatArrayOf(0f, .7f, 1f)
        )
        // sun + clouds
        circle(w * .90f, h * .13f, w * .07f, 0x40FFE9A8)
        circle(w * .90f, h * .13f, w * .045f, Palette.YOLK)
        cloud(w * .08f, h * .12f, w * .028f)
        cloud(w * .70f, h * .05f, w * .022f)
        // rolling hills
        wave(h * .80f, h * .025f, w * .5f, 0f, 0xFF8FD27A.toInt())
        // The second hill's period is a third of the width, so it shows about three crests, and
        // its phase of 1.3 keeps its crests from lining up with the first hill's.
        wave(h * .88f, h * .02f, w * .33f, 1.3f, 0xFF62B653.toInt())
        // flowers on long stems
        val rnd = Random(21)
        val cols = intArrayOf(Palette.CORAL, Palette.YOLK, 0xFFFF9BB0.toInt(), 0xFFFFFFFF.toInt(), 0xFFB98AF0.toInt())
        // Six stems, three near each side. Each stem draws rnd in order for head height, stem
        // bend, flower size and color.
        for (fx in floatArrayOf(.03f, .075f, .115f, .885f, .93f, .97f)) {
            val x = w * fx
            // Flower heads land between 42% and 72% of the height, measured from the top.
            val top = h * (.42f + rnd.nextFloat() * .30f)
            val stem = Path().apply {
                // Quadratic from the bottom edge up to the head. Its control point at mid-height
                // shifts up to ±12 dp sideways, which gives each stem its own gentle bend.
                moveTo(x, h); quadTo(x + (rnd.nextFloat() - .5f) * 24f * dp, (h + top) / 2f, x, top)
            }
            stroke(0xFF3E9A4A.toInt(), 3f * dp, stem)
            // The leaf sits 7 dp right of the stem and 12 dp below the stem's midpoint, tilted 40
            // degrees.
            leaf(x + 7f * dp, (h + top) / 2f + 12f * dp, 9f * dp, 40f, 0xFF4FAE57.toInt())
            flower(x, top, (8f + rnd.nextFloat() * 4f) * dp, cols[rnd.nextInt(cols.size)])
        }
        // butterflies
        butterfly(w * .07f, h * .30f, 12f * dp, Palette.CORAL)
        butterfly(w * .93f, h * .27f, 10f * dp, 0xFFB98AF0.toInt())
        butterfly(w * .36f, h * .05f, 7f * dp, Palette.YOLK)
    }

    /**
     * Candy scene: a staggered dot pattern, two frosting waves, lollipops, wrapped candies and
     * sprinkles along the sides.
     */
    private fun candy() {
        gradient(
            intArrayOf(0xFFFFD3E6.toInt(), 0xFFFFE9EF.toInt(), 0xFFFFF2DC.toInt()),
            floatArrayOf(0f, .5f, 1f)
        )
        // staggered polka dots
        var i = 0
        // Rows start 20 dp down and repeat every 40 dp. Even rows start at x = 20 dp and odd rows
        // at 50 dp, with dots 60 dp apart. Example with dp = 2: row 0 at y = 40 has dots at x =
        // 40, 160, 280; row 1 at y = 120 has x = 100, 220, 340, halfway between.
        var y = dp * 20f
        while (y < h) {
            var x = if (i % 2 == 0) dp * 20f else dp * 50f
            while (x < w) {
                circle(x, y, dp * 5f, 0x55FFFFFF)
                x += dp * 60f
            }
            y += dp * 40f; i++
        }
        // gentle frosting on the hills
        wave(h * .86f, h * .025f, w * .25f, 0f, 0xFFFFA9CB.toInt())
        wave(h * .92f, h * .02f, w * .2f, 2f, 0xFFFF86B4.toInt())
        // lollipops
        lollipop(w * .075f, h * .30f, 24f * dp, h * .60f, Palette.CORAL)
        // lollipop(x, y, radius, stick length below the centre, color). The stick is queued first,
        // so the candy disc covers its top.
        lollipop(w * .93f, h * .48f, 20f * dp, h * .50f, 0xFF55B7E8.toInt())
        lollipop(w * .035f, h * .70f, 13f * dp, h * .30f, Palette.GOOD)
        // candies
        val rnd = Random(31)
        val cc = intArrayOf(Palette.YOLK, 0xFF55B7E8.toInt(), 0xFFB98AF0.toInt(), Palette.CORAL, Palette.GOOD)
        // Each wrapped candy draws a color index and then a tilt of -30..30 degrees from rnd.
        for (c in listOf(.13f to .12f, .88f to .16f, .95f to .30f, .115f to .52f, .885f to .78f, .04f to .08f)) {
            wrapped(w * c.first, h * c.second, 11f * dp, cc[rnd.nextInt(cc.size)], rnd.nextFloat() * 60f - 30f)
        }
        // sprinkles
        repeat(44) {
            // Sprinkles alternate between the left 13% and right 13% of the width, anywhere in the
            // top 85% of the height. Each draws a color and then an angle of 0..180 degrees.
            val x = if (it % 2 == 0) w * (rnd.nextFloat() * .13f) else w * (.87f + rnd.nextFloat() * .13f)
            val yy = h * (rnd.nextFloat() * .85f)
            sprinkle(x, yy, cc[rnd.nextInt(cc.size)], rnd.nextFloat() * 180f)
        }
    }

    /**
     * Balloon scene. Two clusters are tied to shared points near the lower corners, and two small
     * balloons float near the top.
     */
    private fun balloons() {
        gradient(intArrayOf(0xFF8ED4F7.toInt(), 0xFFD5F0FD.toInt()), null)
        cloud(w * .86f, h * .12f, w * .03f)
        cloud(w * .16f, h * .07f, w * .024f)
        cloud(w * .95f, h * .62f, w * .022f)
        wave(h * .90f, h * .02f, w * .4f, 0.5f, 0xFF8FD27A.toInt())
        val cols = intArrayOf(
            Palette.CORAL, Palette.YOLK, Palette.GOOD,
            0xFFFF9BB0.toInt(), 0xFF5AA9F0.toInt(), 0xFFB98AF0.toInt()
        )
        // All four left balloons end their strings at this one point, so the strings converge. The
        // right cluster below does the same with tie2X and tie2Y.
        val tieX = w * .07f; val tieY = h * .88f
        listOf(Triple(.045f, .30f, 0), Triple(.10f, .24f, 1), Triple(.07f, .44f, 2), Triple(.118f, .40f, 3))
            .forEach { balloon(w * it.first, h * it.second, 17f * dp, cols[it.third], tieX, tieY) }
        val tie2X = w * .93f; val tie2Y = h * .86f
        listOf(Triple(.895f, .36f, 4), Triple(.945f, .27f, 0), Triple(.965f, .45f, 5))
            .forEach { balloon(w * it.first, h * it.second, 16f * dp, cols[it.third], tie2X, tie2Y) }
        // The two small, distant balloons tie off just below themselves, so their strings stay
        // short.
        balloon(w * .80f, h * .06f, 9f * dp, cols[1], w * .80f, h * .14f)
        balloon(w * .26f, h * .05f, 7f * dp, cols[4], w * .265f, h * .12f)
    }

    /**
     * Snow scene: two drifts, snowy pines at both sides, a snowman, falling snow and a few large
     * flakes.
     */
    private fun snow() {
        gradient(intArrayOf(0xFFAFCBEA.toInt(), 0xFFDCEAF8.toInt()), null)
        circle(w * .12f, h * .16f, w * .05f, 0x66FFFFFF)
        wave(h * .78f, h * .03f, w * .45f, .7f, 0xFFEAF2FB.toInt())
        wave(h * .88f, h * .02f, w * .3f, 2.1f, 0xFFFFFFFF.toInt())
        val rnd = Random(91)
        // Trees alternate between the left and right 13% bands. Their base lies at 86%..92% of the
        // height and their height is 34..68 dp.
        repeat(12) {
            val x = if (it % 2 == 0) w * (.015f + rnd.nextFloat() * .13f) else w * (.855f + rnd.nextFloat() * .13f)
            val y = h * (.86f + rnd.nextFloat() * .06f)
            snowyPine(x, y, (34f + rnd.nextFloat() * 34f) * dp)
        }
        // Snowman on the left, with its ground line at 96% of the height. The 27 dp value is its
        // bottom-ball radius.
        snowman(w * .075f, h * .96f, 27f * dp)
        // gentle snowfall
        repeat(110) {
            // The snowfall is recorded after the trees and the snowman, so flakes paint over them
            // as well as the sky.
            circle(w * rnd.nextFloat(), h * rnd.nextFloat(), (1.2f + rnd.nextFloat() * 2.2f) * dp, 0xD9FFFFFF.toInt())
        }
        for (p in listOf(.05f to .36f, .94f to .16f, .90f to .50f, .20f to .06f, .75f to .05f)) {
            snowflake(w * p.first, h * p.second, 9f * dp)
        }
    }

    /**
     * Forest scene: layered bumpy hedges, a low wave, round-topped trees at the corners, mushrooms
     * and two birds.
     */
    private fun forest() {
        gradient(intArrayOf(0xFFCDEEDC.toInt(), 0xFFEAF7E6.toInt()), null)
        // The centre lies above the top edge (y = -10% of the height), so only the lower part of
        // this large faint disc shows, as a glow from above.
        circle(w * .5f, h * -.1f, w * .25f, 0x22FFF3B0)
        // Two hedge rows, the nearer one lower with larger bumps. Each has its own seed.
        bumps(h * .72f, 22f * dp, 0xFFA7D7B0.toInt(), Random(41))
        bumps(h * .81f, 28f * dp, 0xFF84C292.toInt(), Random(42))
        wave(h * .89f, h * .015f, w * .30f, .4f, 0xFF5FA868.toInt())
        // cute round-topped trees
        val greens = intArrayOf(0xFF3E9A55.toInt(), 0xFF2F8546.toInt(), 0xFF55B06A.toInt())
        // roundTree multiplies every offset by its scale, so 1.25f * dp makes a tree 25% larger
        // than the 1 dp-based size.
        roundTree(w * .035f, h * .93f, 1.25f * dp, greens)
        roundTree(w * .115f, h * .95f, .9f * dp, greens)
        roundTree(w * .905f, h * .95f, 1f * dp, greens)
        roundTree(w * .970f, h * .93f, 1.3f * dp, greens)
        // Two mushrooms grouped near the left trees, one near the right. The size value is the
        // unit that all mushroom offsets are multiples of.
        mushroom(w * .150f, h * .965f, 9f * dp)
        mushroom(w * .172f, h * .975f, 6f * dp)
        mushroom(w * .830f, h * .970f, 8f * dp)
        bird(w * .20f, h * .12f, 6f * dp, color = 0x99355A40.toInt())
        bird(w * .23f, h * .09f, 4.5f * dp, color = 0x99355A40.toInt())
    }

    /**
     * Beach scene: sky, sun, two sea bands with foam, a curved shoreline, palms, a beach ball,
     * starfish and gulls.
     */
    private fun beach() {
        gradient(intArrayOf(0xFF86D2F5.toInt(), 0xFFDDF4FF.toInt(), 0xFFDDF4FF.toInt()),
            floatArrayOf(0f, .6f, 1f))
        circle(w * .09f, h * .15f, w * .075f, 0x40FFE9A8)
        circle(w * .09f, h * .15f, w * .05f, Palette.YOLK)
        cloud(w * .86f, h * .13f, w * .03f)
        cloud(w * .30f, h * .06f, w * .022f)
        // sea
        rect(0xFF2EA6C8.toInt(), 0f, h * .62f, w, h)
        rect(0xFF2290B6.toInt(), 0f, h * .70f, w, h)
        // foam lines
        val rnd = Random(111)
        // Foam marks are 16 dp-wide arches scattered across the width, between 64% and 78% of the
        // height.
        repeat(18) {
            val fx = w * rnd.nextFloat(); val fy = h * (.64f + rnd.nextFloat() * .14f)
            val fp = Path().apply { moveTo(fx, fy); quadTo(fx + 8f * dp, fy - 4f * dp, fx + 16f * dp, fy) }
            stroke(0x66FFFFFF, 2f * dp, fp)
        }
        // sand
        val sand = Path().apply {
            moveTo(0f, h * .80f); quadTo(w * .5f, h * .76f, w, h * .84f)
            lineTo(w, h); lineTo(0f, h); close()
        }
        fill(0xFFF3DDA6.toInt(), sand)
        // Repeats only the curve of the sand path, without its closing edges, so just the
        // shoreline gets the light stroke.
        stroke(0x99FFFFFF.toInt(), 3f * dp, Path().apply {
            moveTo(0f, h * .80f); quadTo(w * .5f, h * .76f, w, h * .84f)
        })
        // palms
        palm(w * .955f, h * .95f, w * .90f, h * .40f)
        palm(w * .030f, h * .92f, w * .07f, h * .48f)
        // beach ball
        beachBall(w * .12f, h * .90f, 13f * dp)
        // starfish
        starfish(w * .17f, h * .95f, 8f * dp, Palette.CORAL)
        starfish(w * .80f, h * .96f, 7f * dp, Palette.YOLK)
        // seagulls
        bird(w * .16f, h * .30f, 6f * dp, color = 0xCCFFFFFF.toInt())
        bird(w * .19f, h * .27f, 4.5f * dp, color = 0xCCFFFFFF.toInt())
    }

    /**
     * Space scene: a starfield, sparkles, a ringed planet, a small moon, a large crater moon at
     * the lower-left, a rocket and a shooting star.
     */
    private fun space() {
        gradient(
            intArrayOf(0xFF0A1036.toInt(), 0xFF1A2768.toInt(), 0xFF2B2F78.toInt()),
            floatArrayOf(0f, .7f, 1f)
        )
        val rnd = Random(121)
        // Stars use the same alpha scheme as night (70..254 on white) but spread over the full
        // height.
        repeat(150) {
            circle(w * rnd.nextFloat(), h * rnd.nextFloat(), (0.5f + rnd.nextFloat() * 1.3f) * dp, ((70 + rnd.nextInt(185)) shl 24) or 0x00FFFFFF)
        }
        for (p in listOf(.2f to .08f, .05f to .45f, .95f to .42f, .8f to .06f)) {
            sparkle(w * p.first, h * p.second, 5f * dp)
        }
        // planet + ring
        planet(w * .10f, h * .22f, w * .05f, 0xFFF2A65A.toInt(), Palette.YOLK)
        // tiny moon
        circle(w * .93f, h * .17f, w * .026f, Palette.GOOD)
        // Two small darker craters are offset from the centre of the small moon.
        circle(w * .925f, h * .165f, w * .006f, 0xFF4FB57E.toInt())
        circle(w * .94f, h * .18f, w * .004f, 0xFF4FB57E.toInt())
        // crater moon
        circle(w * .03f, h * 1.08f, w * .13f, 0xFF8E7CF0.toInt())
        // The crater moon's centre is below the bottom edge (108% of the height), so only the part
        // of the disc above that edge shows. These two craters sit on that visible part.
        circle(w * .07f, h * .92f, w * .012f, 0xFF7A68DC.toInt())
        circle(w * .12f, h * .99f, w * .008f, 0xFF7A68DC.toInt())
        // little rocket
        rocket(w * .925f, h * .64f, 30f * dp, -25f)
        // shooting star
        ops.add { c ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                strokeWidth = 2.5f * dp; strokeCap = Paint.Cap.ROUND
                // As with the night meteor, the gradient follows the drawn segment, fading in from
                // transparent at its left end.
                shader = LinearGradient(w * .62f, h * .03f, w * .72f, h * .08f,
                    0x00FFFFFF, 0xCCFFFFFF.toInt(), Shader.TileMode.CLAMP)
            }
            c.drawLine(w * .62f, h * .03f, w * .72f, h * .08f, p)
        }
    }

    /**
     * Gem scene: a gradient that is darker at both ends, faint dots, fifteen gems around the
     * edges, and four sparkles.
     */
    private fun gems() {
        gradient(
            intArrayOf(0xFF2A1458.toInt(), 0xFF4B2A8C.toInt(), 0xFF2A1458.toInt()),
            floatArrayOf(0f, .5f, 1f)
        )
        val rnd = Random(131)
        // Forty faint dots with a 0.8..1.8 dp radius.
        repeat(40) { circle(w * rnd.nextFloat(), h * rnd.nextFloat(), (0.8f + rnd.nextFloat()) * dp, 0x55FFFFFF) }
        val gc = intArrayOf(
            0xFFE8434F.toInt(), 0xFF3FA9F5.toInt(), 0xFF3ECF7E.toInt(),
            0xFFFFC93C.toInt(), 0xFFB56CF5.toInt(), 0xFFFF7FB6.toInt()
        )
        val spots = listOf(
            .05f to .12f, .11f to .27f, .04f to .42f, .10f to .60f, .05f to .80f, .13f to .93f,
            .95f to .10f, .89f to .24f, .96f to .40f, .90f to .57f, .95f to .74f,
            .30f to .05f, .68f to .04f, .40f to .96f, .62f to .965f
        )
        // Color cycles through the six entries by index and shape through 0, 1, 2 by i % 3. Each
        // gem draws a size of 14..24 dp from rnd.
        spots.forEachIndexed { i, p ->
            gem(w * p.first, h * p.second, (14f + rnd.nextFloat() * 10f) * dp, gc[i % gc.size], i % 3)
        }
        for (p in listOf(.08f to .20f, .92f to .33f, .07f to .70f, .93f to .88f)) {
            sparkle(w * p.first, h * p.second, 6f * dp)
        }
    }

    /**
     * Terrace scene: a sun, a far ridge, and two terraced hills sloping down from each side.
     */
    private fun terraces() {
        gradient(intArrayOf(0xFFFBE7B5.toInt(), 0xFFE9F2D2.toInt()), null)
        circle(w * .86f, h * .15f, w * .075f, 0x40FFF1C8)
        circle(w * .86f, h * .15f, w * .045f, 0xFFFFE08A.toInt())
        // mountains far
        mountains(h * .62f, h * .20f, 6, 0xFFB9D2BD.toInt(), Random(51))
        // rice terraces
        val leftHill = Path().apply {
            // Left hill: from 30% of the height at the left edge, curving down to the bottom edge
            // at 62% of the width, then closed along the bottom and left edge.
            moveTo(0f, h * .30f); quadTo(w * .34f, h * .30f, w * .62f, h)
            lineTo(0f, h); close()
        }
        // Passes the hill's starting height so the bands are laid from just above that line.
        terraceHill(leftHill, h * .30f, left = true)
        val rightHill = Path().apply {
            moveTo(w, h * .40f); quadTo(w * .70f, h * .42f, w * .45f, h)
            lineTo(w, h); close()
        }
        terraceHill(rightHill, h * .40f, left = false)
        bird(w * .22f, h * .10f, 6f * dp, color = 0x995A5030.toInt())
        bird(w * .25f, h * .07f, 4.5f * dp, color = 0x995A5030.toInt())
    }

    /**
     * Pond scene: ripples, lily pads (two of them centred on the bottom edge), lotus flowers, a
     * bud and a dragonfly.
     */
    private fun lotus() {
        gradient(
            intArrayOf(0xFFBFE6DA.toInt(), 0xFF7CC4B4.toInt(), 0xFF4E9F93.toInt()),
            floatArrayOf(0f, .5f, 1f)
        )
        // pond ripples
        val rnd = Random(141)
        // Ten ripples alternate between the left and right 15% bands, 10%..90% of the height, with
        // a 12..30 dp radius.
        repeat(10) {
            val rx = if (it % 2 == 0) w * (rnd.nextFloat() * .15f) else w * (.85f + rnd.nextFloat() * .15f)
            ripple(rx, h * (.10f + rnd.nextFloat() * .80f), (12f + rnd.nextFloat() * 18f) * dp)
        }
        // lily pads
        lotusLeaf(w * .06f, h * .26f, w * .06f, 20f)
        // The last argument rotates each leaf's notch. The two leaves at about 100% of the height
        // are centred on the bottom edge, so only their upper halves show.
        lotusLeaf(w * .03f, h * .53f, w * .04f, 140f)
        lotusLeaf(w * .10f, h * .80f, w * .075f, 260f)
        lotusLeaf(w * .94f, h * .20f, w * .05f, 200f)
        lotusLeaf(w * .91f, h * .70f, w * .08f, 60f)
        lotusLeaf(w * .33f, h * 1.00f, w * .05f, 300f)
        lotusLeaf(w * .70f, h * 1.01f, w * .06f, 100f)
        // lotus flowers
        lotusFlower(w * .13f, h * .66f, 20f * dp)
        // Flowers are recorded after every leaf, so they always paint over the pads.
        lotusFlower(w * .885f, h * .55f, 17f * dp)
        lotusFlower(w * .05f, h * .14f, 12f * dp)
        lotusBud(w * .955f, h * .40f, 9f * dp)
        // dragonfly
        dragonfly(w * .84f, h * .09f, 10f * dp)
    }

    /**
     * Autumn scene: three hill waves, maple-colored round trees at the corners and falling leaves.
     */
    private fun autumn() {
        gradient(
            intArrayOf(0xFFFFE6B8.toInt(), 0xFFF9C98E.toInt(), 0xFFF2A46A.toInt()),
            floatArrayOf(0f, .6f, 1f)
        )
        // hills
        wave(h * .78f, h * .025f, w * .5f, .3f, 0xFFE9A36A.toInt())
        // Each hill is lower on screen, flatter and shorter in period than the one behind it, with
        // a distinct phase.
        wave(h * .87f, h * .02f, w * .35f, 1.7f, 0xFFD9834C.toInt())
        wave(h * .94f, h * .012f, w * .3f, 3f, 0xFFC46A3C.toInt())
        // maple trees at the corners
        val colors = intArrayOf(0xFFF28B3C.toInt(), 0xFFE0603A.toInt(), 0xFFF5B342.toInt())
        // roundTree uses colors[1] for the side clumps, colors[0] for the middle and colors[2] for
        // the top crown.
        roundTree(w * .040f, h * .92f, 1.25f * dp, colors)
        roundTree(w * .120f, h * .95f, .85f * dp, colors)
        roundTree(w * .900f, h * .95f, .95f * dp, colors)
        roundTree(w * .970f, h * .92f, 1.3f * dp, colors)
        // falling leaves
        val rnd = Random(161)
        val leafCols = intArrayOf(Palette.CORAL, 0xFFF5B342.toInt(), 0xFFE0603A.toInt(), 0xFFB5652F.toInt(), 0xFFF28B3C.toInt())
        repeat(26) {
            // Leaves alternate between the left and right 16% bands in the top 75% of the height.
            // Each draws a size, a rotation and then a color.
            val x = if (it % 2 == 0) w * (rnd.nextFloat() * .16f) else w * (.84f + rnd.nextFloat() * .16f)
            val y = h * (rnd.nextFloat() * .75f)
            leaf(x, y, (6f + rnd.nextFloat() * 5f) * dp, rnd.nextFloat() * 360f, leafCols[rnd.nextInt(leafCols.size)])
        }
        for (lp in listOf(.30f to .05f, .55f to .03f, .7f to .07f)) {
            // These three leaves take their rotation and color from their x fraction instead of
            // rnd. Example: x = .30 gives 150 degrees and color index 3; x = .55 gives 275 degrees
            // and index 5 % 5 = 0.
            leaf(w * lp.first, h * lp.second, 6f * dp, lp.first * 500f, leafCols[(lp.first * 10).toInt() % leafCols.size])
        }
    }

    /**
     * Chalkboard scene: a flat board, faint smudges, tilted chalk text, a few outlined shapes, a
     * wooden frame and a tray with chalk sticks.
     */
    private fun chalk() {
        gradient(intArrayOf(0xFF2F5442.toInt(), 0xFF26473A.toInt()), null)
        // Both chalk colors are white with alpha below full, so the green board shows faintly
        // through the strokes.
        val faint = 0xC8FFFFFF.toInt()
        val line = 0xB4FFFFFF.toInt()
        // faint smudges of wiped chalk
        for (p in listOf(.2f to .3f, .75f to .6f, .5f to .15f)) {
            // Each smudge is an oval 30% of the width by 14% of the height, centred on its point.
            ops.add { c ->
                c.drawOval(
                    RectF((p.first - .15f) * w, (p.second - .07f) * h, (p.first + .15f) * w, (p.second + .07f) * h),
                    solid(0x0CFFFFFF)
                )
            }
        }
        // tilted chalk text
        fun text(s: String, x: Float, y: Float, sz: Float, col: Int, deg: Float) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = col; textSize = sz
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC)
            }
            // drawText at (0, 0) inside at() puts the text's baseline start at (x, y), tilted by
            // deg around that point.
            at(x, y, deg) { c -> c.drawText(s, 0f, 0f, p) }
        }
        text("1 + 2 = 3", w * .025f, h * .12f, 20f * dp, faint, -6f)
        text("ABC", w * .035f, h * .30f, 26f * dp, 0xC8FFE58A.toInt(), 4f)
        text("H₂O", w * .04f, h * .62f, 20f * dp, faint, -4f)
        text("π ≈ 3,14", w * .02f, h * .82f, 18f * dp, 0xC8FFB3C8.toInt(), 3f)
        text("a² + b² = c²", w * .80f, h * .10f, 18f * dp, faint, 5f)
        text("√16 = 4", w * .885f, h * .36f, 20f * dp, 0xC8A8E6FF.toInt(), -5f)
        text("x + 5 = 9", w * .875f, h * .62f, 18f * dp, faint, 4f)
        text("Hello!", w * .28f, h * .07f, 18f * dp, 0xC8FFE58A.toInt(), -3f)
        // chalk shapes
        stroke(line, 2.5f * dp, Path().apply {
            // A closed triangle outline on the left side.
            moveTo(w * .06f, h * .50f); lineTo(w * .11f, h * .42f); lineTo(w * .13f, h * .50f); close()
        })
        stroke(line, 2.5f * dp, Path().apply {
            // A circle plus one radius line from its centre to the right edge of the circle.
            addCircle(w * .93f, h * .50f, w * .022f, Path.Direction.CW)
            moveTo(w * .93f, h * .50f); lineTo(w * .952f, h * .50f)
        })
        // Five-point star outline centred near the top, 11 dp to its tips.
        stroke(0xB4FFE58A.toInt(), 2.5f * dp, starPath(w * .700f, h * .06f, 11f * dp))
        val smilePath = Path().apply {
            // Smiley face: the circle outline and the smile curve are stroked together, and the
            // two eyes are small filled discs.
            addCircle(w * .94f, h * .83f, 13f * dp, Path.Direction.CW)
            moveTo(w * .94f - 6f * dp, h * .83f + 3f * dp)
            quadTo(w * .94f, h * .83f + 9f * dp, w * .94f + 6f * dp, h * .83f + 3f * dp)
        }
        stroke(line, 2.5f * dp, smilePath)
        circle(w * .94f - 4.5f * dp, h * .83f - 3f * dp, 1.6f * dp, line)
        circle(w * .94f + 4.5f * dp, h * .83f - 3f * dp, 1.6f * dp, line)
        // chalk frame
        val frame = 12f * dp
        // The outer stroke is 2 × frame wide and centred on the bitmap's edge, so frame's width of
        // it lies inside the picture. The thin inner line is drawn at exactly that inset.
        ops.add { c ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF7A5236.toInt(); style = Paint.Style.STROKE; strokeWidth = 2 * frame
            }
            c.drawRect(0f, 0f, w, h, p)
            val b = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF5C3D28.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f * dp
            }
            c.drawRect(frame, frame, w - frame, h - frame, b)
        }
        // chalk tray
        rect(0xFF8A5E3F.toInt(), w * .20f, h - frame - 7f * dp, w * .45f, h - frame + 2f * dp, 2f * dp)
        // Chalk sticks span from 12 dp to 7 dp above the frame's inner edge, so they sit on the
        // top of the tray at h - frame - 7 dp.
        rect(0xFFF6F4EE.toInt(), w * .24f, h - frame - 12f * dp, w * .24f + 34f * dp, h - frame - 7f * dp, 2f * dp)
        rect(0xFFFFE58A.toInt(), w * .30f, h - frame - 12f * dp, w * .30f + 28f * dp, h - frame - 7f * dp, 2f * dp)
        rect(0xFFFFB3C8.toInt(), w * .35f, h - frame - 12f * dp, w * .35f + 30f * dp, h - frame - 7f * dp, 2f * dp)
    }

    /**
     * Aurora scene: stars, three translucent ribbons, a mountain ridge and an ice strip with faint
     * glints.
     */
    private fun aurora() {
        gradient(
            intArrayOf(0xFF03101C.toInt(), 0xFF0A2234.toInt(), 0xFF0F2C3E.toInt()),
            floatArrayOf(0f, .6f, 1f)
        )
        // stars
        val rnd = Random(181)
        // Ninety stars in the top 80% of the height, with alpha 60..199.
        repeat(90) { circle(w * rnd.nextFloat(), rnd.nextFloat() * .8f * h, (0.5f + rnd.nextFloat()) * dp, ((60 + rnd.nextInt(140)) shl 24) or 0x00FFFFFF) }
        // aurora ribbons
        ribbon(h * .16f, h * .05f, h * .12f, 0x883FE6C8.toInt(), 0.4f)
        // ribbon(base, wave amplitude, thickness, color, phase). Different phases keep the three
        // ribbons from moving in step.
        ribbon(h * .24f, h * .07f, h * .20f, 0xA640F2A0.toInt(), 1.6f)
        ribbon(h * .36f, h * .05f, h * .14f, 0x807D6BFF.toInt(), 3.1f)
        // peaks
        mountains(h * .86f, h * .17f, 9, 0xFF13303F.toInt(), Random(61))
        // ice
        rect(0xFF081620.toInt(), 0f, h * .91f, w, h)
        // Fourteen glints on the ice, 20..60 dp long and 1.5 dp tall. They continue the same rnd
        // after the stars.
        repeat(14) {
            val ix = w * rnd.nextFloat(); val iy = h * (.92f + rnd.nextFloat() * .07f)
            rect(0x3340F2A0, ix, iy, ix + (20f + rnd.nextFloat() * 40f) * dp, iy + 1.5f * dp)
        }
    }

    /**
     * City night scene: stars, a moon, two skyline layers and a dark waterfront strip.
     */
    private fun city() {
        gradient(
            intArrayOf(0xFF0C1230.toInt(), 0xFF2B2A5C.toInt(), 0xFF5A3D6E.toInt()),
            floatArrayOf(0f, .65f, 1f)
        )
        // stars
        val rnd = Random(191)
        // Stars only fill the top half of the height (alpha 60..209), above where the skylines
        // begin.
        repeat(70) { circle(w * rnd.nextFloat(), rnd.nextFloat() * .5f * h, (0.5f + rnd.nextFloat()) * dp, ((60 + rnd.nextInt(150)) shl 24) or 0x00FFFFFF) }
        // moon
        circle(w * .88f, h * .15f, w * .05f, 0x18F6F0D8)
        // Moon disc over its faint, larger glow. The far skyline uses litRatio .12 and the near
        // skyline .35, so the nearer buildings show more lit windows.
        circle(w * .88f, h * .15f, w * .028f, 0xFFF6F0D8.toInt())
        // skyline far
        skyline(h * .60f, h * .82f, 0xFF2A2C58.toInt(), .12f, Random(192))
        // skyline near dark
        skyline(h * .70f, h * .90f, 0xFF161A36.toInt(), .35f, Random(193))
        // waterfront
        rect(0xFF0E1128.toInt(), 0f, h * .96f, w, h)
    }

    // ---- drawing helpers ---------------------------------------------

    private fun gradient(colors: IntArray, stops: FloatArray?) {
        // Vertical gradient from y = 0 to y = h, painted over the whole rect. The Paint is built
        // once here and reused on every bake.
        val paint = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, h, colors, stops, Shader.TileMode.CLAMP)
        }
        ops.add { c -> c.drawRect(0f, 0f, w, h, paint) }
    }

    /**
     * The op keeps a reference to path, so each shape needs its own Path object.
     */
    private fun fill(color: Int, path: Path) {
        val p = solid(color)
        ops.add { c -> c.drawPath(path, p) }
    }

    /**
     * Filled disc. Its position and radius are captured as values when the call is made.
     */
    private fun circle(x: Float, y: Float, r: Float, color: Int) {
        val p = solid(color)
        ops.add { c -> c.drawCircle(x, y, r, p) }
    }

    /**
     * Four overlapping circles plus a rounded base merge into one path, so the cloud is filled as
     * a single shape. It spans roughly from cx - 1.45s to cx + 1.42s.
     */
    private fun cloud(cx: Float, cy: Float, s: Float) {
        val p = Path().apply {
            addCircle(cx - s * .95f, cy + s * .05f, s * .5f, Path.Direction.CW)
            addCircle(cx - s * .3f, cy - s * .3f, s * .7f, Path.Direction.CW)
            addCircle(cx + s * .45f, cy - s * .1f, s * .58f, Path.Direction.CW)
            addCircle(cx + s * 1.0f, cy + s * .12f, s * .42f, Path.Direction.CW)
            addRoundRect(
                RectF(cx - s * 1.35f, cy, cx + s * 1.35f, cy + s * .52f),
                s * .26f, s * .26f, Path.Direction.CW
            )
        }
        // Copy of the outline moved down by 0.12s and filled first with a low alpha, so it peeks
        // out under the white cloud as a shadow.
        val shadow = Path(p).apply { offset(0f, s * .12f) }
        fill(0x22000000, shadow)
        fill(0xF5FFFFFF.toInt(), p)
    }

    /**
     * Five petal discs of 0.75r placed 72 degrees apart at distance r, the first straight to the
     * right. Example r = 10: petal centres at distance 10 with radius 7.5, then a centre disc of
     * radius 6.
     */
    private fun flower(x: Float, y: Float, r: Float, color: Int) {
        for (i in 0 until 5) {
            val a = Math.toRadians((i * 72).toDouble())
            val cx = (x + cos(a) * r).toFloat()
            val cy = (y + sin(a) * r).toFloat()
            circle(cx, cy, r * .75f, color)
        }
        // The centre takes Palette.CORAL when the petals are Palette.YOLK and Palette.YOLK
        // otherwise, so it never matches its petals.
        circle(x, y, r * .6f, if (color == Palette.YOLK) Palette.CORAL else Palette.YOLK)
    }

    /**
     * Stalk from the bottom edge up to top in four cubic segments. The starting sway side comes
     * from rnd, so calling this consumes one value of the caller's generator.
     */
    private fun seaweed(x: Float, top: Float, color: Int, rnd: Random) {
        val path = Path().apply {
            moveTo(x, h)
            var cy = h
            var dir = if (rnd.nextBoolean()) 1f else -1f
            // Example: with h = 1000 and top = 400, each segment climbs 150 px.
            val seg = (h - top) / 4f
            for (i in 0 until 4) {
                val cx = x + dir * 14f * dp
                // Both control points sit 14 dp to the dir side while the end point returns to x,
                // so each segment bulges one way. Flipping dir makes the next segment bulge the
                // other way.
                cubicTo(x + dir * 14f * dp, cy - seg * .3f, cx, cy - seg * .7f, x, cy - seg)
                cy -= seg; dir = -dir
            }
        }
        // Round-capped 8 dp stroke, so the stalk's tip is rounded.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = 8f * dp; strokeCap = Paint.Cap.ROUND
        }
        ops.add { c -> c.drawPath(path, p) }
    }

    /**
     * Bubble: a nearly clear fill, a thin light ring, and a small highlight toward the upper-left.
     */
    private fun bubble(x: Float, y: Float, r: Float) {
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x88FFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f * dp
        }
        val fill = solid(0x14FFFFFF)
        val shine = solid(0x88FFFFFF.toInt())
        ops.add { c ->
            c.drawCircle(x, y, r, fill); c.drawCircle(x, y, r, ring)
            c.drawCircle(x - r * .35f, y - r * .35f, r * .22f, shine)
        }
    }

    private fun fish(x: Float, y: Float, s: Float, color: Int, right: Boolean) {
        // d is +1 facing right and -1 facing left. It mirrors the tail and eye about x.
        val d = if (right) 1f else -1f
        val body = Path().apply {
            addOval(RectF(x - s, y - .6f * s, x + s, y + .6f * s), Path.Direction.CW)
            // Tail triangle: its tip starts 0.8s behind centre, inside the body oval, and fans out
            // to 1.6s behind, 0.55s above and below.
            moveTo(x - .8f * d * s, y)
            lineTo(x - 1.6f * d * s, y - .55f * s)
            lineTo(x - 1.6f * d * s, y + .55f * s)
            close()
        }
        fill(color, body)
        // White eye, then a smaller dark pupil nudged 0.03s further forward.
        circle(x + d * .5f * s, y - .12f * s, .16f * s, 0xFFFFFFFF.toInt())
        circle(x + d * .53f * s, y - .12f * s, .08f * s, 0xFF1B2430.toInt())
    }

    private fun starfish(x: Float, y: Float, r: Float, color: Int) {
        val p = Path()
        for (i in 0 until 10) {
            // Ten vertices 36 degrees apart, starting straight up at -90. Even i use the full
            // radius and odd i use 45% of it, which gives five points.
            val a = Math.toRadians((-90 + i * 36).toDouble())
            val rr = if (i % 2 == 0) r else r * .45f
            val px = (x + cos(a) * rr).toFloat(); val py = (y + sin(a) * rr).toFloat()
            if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
        }
        p.close(); fill(color, p)
    }

    /**
     * Rounded bar with corner radius equal to its thickness, so the ends are fully rounded.
     */
    private fun streak(x: Float, y: Float, len: Float, thick: Float) {
        val p = solid(0x40FFFFFF)
        ops.add { c ->
            c.drawRoundRect(RectF(x, y, x + len, y + thick), thick, thick, p)
        }
    }

    private fun mountains(base: Float, amp: Float, peaks: Int, color: Int, rnd: Random) {
        val p = Path().apply {
            // The left edge starts up to half the amplitude above base, after first dropping to
            // the bottom-left corner so the fill closes below the ridge.
            moveTo(0f, h); lineTo(0f, base - rnd.nextFloat() * amp * .5f)
            for (i in 1..(peaks * 2)) {
                // The width is split into 2 × peaks steps. Example: peaks = 7 gives 14 steps of
                // w/14 each, and the last step lands exactly at x = w.
                val px = w * i / (peaks * 2f)
                // Odd steps rise 45%..100% of amp above base as peaks. Even steps stay within 30%
                // of amp as valleys.
                val py = base - (if (i % 2 == 1) amp * (.45f + rnd.nextFloat() * .55f) else rnd.nextFloat() * amp * .3f)
                lineTo(px, py)
            }
            lineTo(w, h); close()
        }
        fill(color, p)
    }

    private fun pine(x: Float, ground: Float, height: Float, color: Int) {
        val p = Path()
        for (tier in 0 until 3) {
            // Three stacked triangles, each 0.45 of height tall, with tops 0.25 of height apart.
            // Half-widths grow as 0.55, 0.77 and 0.99 times 0.45 height. The lowest tier ends 0.05
            // height above ground.
            val top = ground - height + tier * height * .25f
            val bot = top + height * .45f
            val half = (.55f + tier * .22f) * (height * .45f)
            p.moveTo(x, top); p.lineTo(x + half, bot); p.lineTo(x - half, bot); p.close()
        }
        fill(color, p)
    }

    /**
     * Default color is used unless a caller passes color.
     */
    private fun bird(x: Float, y: Float, s: Float, color: Int = 0x99403A6A.toInt()) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = 1.6f * dp; strokeCap = Paint.Cap.ROUND
        }
        val path = Path().apply {
            // Two quadratics meet at (x, y), below the wing tips at y - 0.4s, which forms a
            // shallow V.
            moveTo(x - s, y - .4f * s)
            quadTo(x - s * .4f, y - .5f * s, x, y)
            quadTo(x + s * .4f, y - .5f * s, x + s, y - .4f * s)
        }
        ops.add { c -> c.drawPath(path, p) }
    }

    private fun sparkle(x: Float, y: Float, s: Float) {
        // Each quadratic uses the centre as its control point, so the four edges curve inward into
        // a four-point star reaching s out along each axis.
        val p = Path().apply {
            moveTo(x, y - s)
            quadTo(x, y, x + s, y); quadTo(x, y, x, y + s)
            quadTo(x, y, x - s, y); quadTo(x, y, x, y - s)
            close()
        }
        fill(0xE6FFFFFF.toInt(), p)
    }

    /** Blend two packed colors by t (0 = a, 1 = b). */
    private fun mix(a: Int, b: Int, t: Float): Int {
        // Per-channel linear blend, truncated to Int. Example: a channel of 200 mixed toward 0
        // with t = .3 gives 200 + (0 - 200) × .3 = 140.
        val ar = Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t
        val rr = Color.red(a) + (Color.red(b) - Color.red(a)) * t
        val gg = Color.green(a) + (Color.green(b) - Color.green(a)) * t
        val bb = Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t
        return Color.argb(ar.toInt(), rr.toInt(), gg.toInt(), bb.toInt())
    }

    /**
     * Outline-only paint with round caps and joins, so open paths end in rounded tips.
     */
    private fun stroke(color: Int, width: Float, path: Path) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = width
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        ops.add { c -> c.drawPath(path, p) }
    }

    /**
     * radius > 0 draws a rounded rect. The default 0 draws square corners.
     */
    private fun rect(color: Int, l: Float, t: Float, r: Float, b: Float, radius: Float = 0f) {
        val p = solid(color)
        ops.add { c ->
            if (radius > 0f) c.drawRoundRect(RectF(l, t, r, b), radius, radius, p)
            else c.drawRect(l, t, r, b, p)
        }
    }

    /** Run ops inside a rotated coordinate space around a pivot. */
    private fun at(x: Float, y: Float, deg: Float, body: (Canvas) -> Unit) {
        // Translates to (x, y) and rotates by deg, positive being clockwise on screen. The body
        // therefore draws around a local origin. save and restore keep the transform from leaking
        // into later ops.
        ops.add { c ->
            c.save(); c.translate(x, y); c.rotate(deg); body(c); c.restore()
        }
    }

    // ---- scene parts ---------------------------------------------------

    /** Round canopy tree. */
    private fun roundTree(x: Float, ground: Float, s: Float, colors: IntArray) {
        // The trunk runs from ground up 55s. The side clumps, middle and top circles are stacked
        // so the crown reaches ground - 104s. The last disc is a faint highlight on the middle
        // foliage.
        rect(0xFF8A5A3B.toInt(), x - 5f * s, ground - 55f * s, x + 5f * s, ground, 2f * s)
        circle(x - 17f * s, ground - 50f * s, 21f * s, colors[1])
        circle(x + 17f * s, ground - 48f * s, 21f * s, colors[1])
        circle(x, ground - 64f * s, 27f * s, colors[0])
        circle(x, ground - 86f * s, 18f * s, colors[2])
        circle(x - 8f * s, ground - 72f * s, 7f * s, 0x22FFFFFF)
    }

    private fun mushroom(x: Float, ground: Float, s: Float) {
        // The stem is queued before the cap, so the cap's flat underside at ground - s covers the
        // stem's top.
        rect(0xFFF6EBD5.toInt(), x - .35f * s, ground - 1.1f * s, x + .35f * s, ground, .2f * s)
        val cap = Path().apply {
            moveTo(x - 1.2f * s, ground - 1f * s)
            // Cubic bulging up to about ground - 2s, closed by a straight line back to the start,
            // so the cap has a flat underside.
            cubicTo(x - 1.1f * s, ground - 2.3f * s, x + 1.1f * s, ground - 2.3f * s,
                x + 1.2f * s, ground - 1f * s)
            close()
        }
        fill(0xFFE5483F.toInt(), cap)
        circle(x - .5f * s, ground - 1.45f * s, .18f * s, 0xFFFFFFFF.toInt())
        circle(x + .35f * s, ground - 1.7f * s, .15f * s, 0xFFFFFFFF.toInt())
        circle(x + .6f * s, ground - 1.25f * s, .12f * s, 0xFFFFFFFF.toInt())
    }

    private fun palm(bx: Float, by: Float, tx: Float, ty: Float) {
        // curved trunk
        val trunk = Path().apply {
            // Quadratic trunk whose control point moves 20% of the way across horizontally at
            // mid-height, so it curves as it leans toward the crown.
            moveTo(bx, by); quadTo(bx + (tx - bx) * .2f, (by + ty) / 2f, tx, ty)
        }
        stroke(0xFFA8784A.toInt(), 9f * dp, trunk)
        // rings
        for (i in 1..6) {
            // t = i/7 for i = 1..6 places six rings between the ends without touching them.
            val t = i / 7f
            // These lines evaluate the trunk's quadratic at t: x uses 0.4t(1-t) + t² of the
            // horizontal span, and the mid-height control makes y exactly linear in t. Each ring
            // therefore sits on the trunk's centre line. Example t = .5: x is 0.35 of the way
            // across.
            val px = bx + (tx - bx) * (.4f * t * (1 - t) + t * t)
            val py = by + (ty - by) * t
            val ring = Path().apply { moveTo(px - 4f * dp, py); lineTo(px + 4f * dp, py - 2f * dp) }
            stroke(0xFF8A5F38.toInt(), 1.6f * dp, ring)
        }
        val leafColors = intArrayOf(0xFF3FA35A.toInt(), 0xFF2E8A4A.toInt())
        // Fronds are drawn in local coordinates pointing along +x from the crown, then rotated by
        // each angle. The colors alternate by index.
        val angles = listOf(-160f, -120f, -75f, -35f, 0f, 30f)
        angles.forEachIndexed { i, angle ->
            val len = 46f * dp
            val frond = Path().apply {
                moveTo(0f, 0f)
                // Leaf-shaped loop 46 dp long, with its upper edge bowing 14 dp up and its lower
                // edge nearly straight.
                quadTo(len * .5f, -14f * dp, len, 6f * dp)
                quadTo(len * .5f, 2f * dp, 0f, 0f)
                close()
            }
            val paint = solid(leafColors[i % leafColors.size])
            at(tx, ty, angle) { c -> c.drawPath(frond, paint) }
        }
        // Two coconuts are queued after the fronds, so they sit on top just below the crown.
        circle(tx - 4f * dp, ty + 5f * dp, 4f * dp, 0xFF7A5232.toInt())
        circle(tx + 4f * dp, ty + 6f * dp, 4f * dp, 0xFF6A4628.toInt())
    }

    private fun beachBall(x: Float, y: Float, r: Float) {
        val cols = intArrayOf(Palette.CORAL, Palette.YOLK, 0xFF3FA9F5.toInt())
        // White disc first, then three 60-degree wedges starting at -90, 30 and 150 degrees. White
        // shows through the three gaps between them, and a white hub covers the centre.
        ops.add { c ->
            val oval = RectF(x - r, y - r, x + r, y + r)
            c.drawCircle(x, y, r, solid(0xFFFFFFFF.toInt()))
            for (i in 0 until 3) {
                c.drawArc(oval, -90f + i * 120f, 60f, true, solid(cols[i]))
            }
            c.drawCircle(x, y, r * .18f, solid(0xFFFFFFFF.toInt()))
        }
    }

    /** Ringed planet. */
    private fun planet(x: Float, y: Float, r: Float, color: Int, ring: Int) {
        // The ring stroke is 0.16 times the planet radius wide.
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = ring; style = Paint.Style.STROKE; strokeWidth = .16f * r
        }
        at(x, y, -18f) { c ->
            val oval = RectF(-1.75f * r, -.45f * r, 1.75f * r, .45f * r)
            // The upper half of the ring (180 to 360 degrees) is drawn before the body, so the
            // body hides it and the ring appears to pass behind.
            c.drawArc(oval, 180f, 180f, false, ringPaint)
            c.drawCircle(0f, 0f, r, solid(color))
            // Shadow spot is the body color blended 15% toward black.
            c.drawCircle(-.3f * r, -.25f * r, r * .18f, solid(mix(color, 0xFF000000.toInt(), .15f)))
            // The lower half is drawn after the body, so the ring crosses in front of it.
            c.drawArc(oval, 0f, 180f, false, ringPaint)
        }
    }

    private fun rocket(x: Float, y: Float, s: Float, deg: Float) {
        // Rocket shapes use local coordinates with the nose up at y = -1.6s and the base at y =
        // 0.6s, then get rotated by deg as a unit.
        val flame = Path().apply {
            moveTo(-.35f * s, .65f * s)
            quadTo(0f, 1.9f * s, .35f * s, .65f * s)
            close()
        }
        val innerFlame = Path().apply {
            moveTo(-.18f * s, .65f * s)
            quadTo(0f, 1.35f * s, .18f * s, .65f * s)
            close()
        }
        val body = Path().apply {
            moveTo(0f, -1.6f * s)
            quadTo(.75f * s, -.9f * s, .6f * s, .6f * s)
            lineTo(-.6f * s, .6f * s)
            quadTo(-.75f * s, -.9f * s, 0f, -1.6f * s)
            close()
        }
        val finL = Path().apply { moveTo(-.55f * s, 0f); lineTo(-1.0f * s, .85f * s); lineTo(-.5f * s, .6f * s); close() }
        val finR = Path().apply { moveTo(.55f * s, 0f); lineTo(1.0f * s, .85f * s); lineTo(.5f * s, .6f * s); close() }
        // Draw order is flames, fins, body, then window. The body covers the fins' inner edges and
        // the flame tops.
        at(x, y, deg) { c ->
            c.drawPath(flame, solid(Palette.CORAL))
            c.drawPath(innerFlame, solid(Palette.YOLK))
            c.drawPath(finL, solid(Palette.CORAL))
            c.drawPath(finR, solid(Palette.CORAL))
            c.drawPath(body, solid(0xFFF4F1EA.toInt()))
            c.drawCircle(0f, -.55f * s, .3f * s, solid(0xFF1F3B5C.toInt()))
            c.drawCircle(0f, -.55f * s, .2f * s, solid(0xFF5AA9F0.toInt()))
        }
    }

    /** Faceted gem. shape: 0 diamond, 1 hexagon, 2 cushion. */
    private fun gem(x: Float, y: Float, s: Float, color: Int, shape: Int) {
        // Outline in local coordinates scaled by scale × s: kind 0 is a diamond 0.75 as wide as it
        // is tall, kind 1 a point-up hexagon, and any other kind a square with corners cut 35% in.
        fun poly(scale: Float, kind: Int) = Path().apply {
            when (kind) {
                0 -> { moveTo(0f, -scale * s); lineTo(.75f * scale * s, 0f); lineTo(0f, scale * s); lineTo(scale * -.75f * s, 0f); close() }
                1 -> {
                    for (i in 0 until 6) {
                        val a = Math.toRadians((-90 + i * 60).toDouble())
                        val px = (cos(a) * scale * s).toFloat(); val py = (sin(a) * scale * s).toFloat()
                        if (i == 0) moveTo(px, py) else lineTo(px, py)
                    }
                    close()
                }
                else -> {
                    val k = scale * s
                    val cut = .35f * k
                    moveTo(-k + cut, -k)
                    lineTo(k - cut, -k)
                    lineTo(k, -k + cut)
                    lineTo(k, k - cut)
                    lineTo(k - cut, k)
                    lineTo(-k + cut, k)
                    lineTo(-k, k - cut)
                    lineTo(-k, -k + cut)
                    close()
                }
            }
        }
        // The inner copy at 55% size is filled with the color blended 35% toward white. The outer
        // outline gets a stroke blended 30% toward black.
        val outer = poly(1f, shape)
        val inner = poly(.55f, shape)
        val facet = Path().apply {
            moveTo(-.45f * s, -.30f * s); lineTo(-.15f * s, -.62f * s); lineTo(-.05f * s, -.40f * s); close()
        }
        val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = mix(color, 0xFF000000.toInt(), .3f); style = Paint.Style.STROKE; strokeWidth = 1.5f * dp
        }
        // The cut-corner shape is turned 45 degrees. The other shapes stay upright.
        at(x, y, if (shape == 2) 45f else 0f) { c ->
            c.drawPath(outer, solid(color))
            c.drawPath(inner, solid(mix(color, 0xFFFFFFFF.toInt(), .35f)))
            c.drawPath(outer, edge)
            c.drawPath(facet, solid(0xAAFFFFFF.toInt()))
        }
    }

    /** Banded rice-terrace hill below the slope line. */
    private fun terraceHill(hill: Path, top: Float, left: Boolean) {
        // One op draws the whole hill, so its clip and its bands stay together between save and
        // restore.
        val band = intArrayOf(0xFF8CC152.toInt(), 0xFFA8D46F.toInt(), 0xFF76B444.toInt())
        ops.add { c ->
            c.save()
            // Clipping to the hill keeps the thick band strokes inside its outline.
            c.clipPath(hill)
            val step = 16f * dp
            // Bands start 0.35 h above the hill's top and go on until one step past the bottom.
            // Because the curves slope, this covers the clipped hill from top to bottom.
            var y = top - h * .35f
            var i = 0
            // Solid base fill under the bands, so no gap can show the sky.
            c.drawPath(hill, solid(band[0]))
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x995E8F3A.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f * dp
            }
            while (y < h + step) {
                // Each band is a stroke as wide as the step and centred on y, so neighbouring
                // bands meet edge to edge. The colors cycle through band.
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = band[i % band.size]; style = Paint.Style.STROKE; strokeWidth = step
                }
                c.drawPath(terraceCurve(left, y), p)
                // The thin line sits at y + step/2, the boundary between this band and the next.
                c.drawPath(terraceCurve(left, y + step / 2), line)
                y += step; i++
            }
            c.restore()
        }
    }

    /**
     * Gentle quadratic from one side toward the middle, dropping 0.32 h. The right-hand version
     * mirrors the left about the centre.
     */
    private fun terraceCurve(left: Boolean, y: Float): Path {
        val p = Path()
        if (left) {
            // Starts 10 dp beyond the edge, so the band's square end falls outside the picture.
            p.moveTo(-10f * dp, y)
            p.quadTo(w * .3f, y - 10f * dp, w * .7f, y + h * .32f)
        } else {
            p.moveTo(w + 10f * dp, y)
            p.quadTo(w * .7f, y - 10f * dp, w * .3f, y + h * .32f)
        }
        return p
    }

    /**
     * Two concentric flattened ovals with a height 0.35 and 0.2 of their width-radius. The inner
     * one is 0.6 the size of the outer.
     */
    private fun ripple(x: Float, y: Float, r: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x40FFFFFF; style = Paint.Style.STROKE; strokeWidth = 1.5f * dp
        }
        ops.add { c ->
            c.drawOval(RectF(x - r, y - r * .35f, x + r, y + r * .35f), p)
            c.drawOval(RectF(x - r * .6f, y - r * .2f, x + r * .6f, y + r * .2f), p)
        }
    }

    /**
     * Circle with a wedge removed, running from the centre to 1.2 radius at ±0.35 radius. This
     * leaves a notch pointing along +x, which callers rotate.
     */
    private fun lotusLeafCut(radius: Float): Path = Path().apply {
        addCircle(0f, 0f, radius, Path.Direction.CW)
        val cut = Path().apply { moveTo(0f, 0f); lineTo(radius * 1.2f, -radius * .35f); lineTo(radius * 1.2f, radius * .35f); close() }
        op(cut, Path.Op.DIFFERENCE)
    }

    /**
     * The darker full leaf is drawn first, then a lighter copy at 86% size, leaving a dark rim.
     */
    private fun lotusLeaf(x: Float, y: Float, r: Float, deg: Float) {
        val leaf = lotusLeafCut(r)
        val rim = lotusLeafCut(r * .86f)
        val vein = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x552A6E3E; style = Paint.Style.STROKE; strokeWidth = 1.4f * dp
        }
        at(x, y, deg) { c ->
            c.drawPath(leaf, solid(0xFF2F8A4E.toInt()))
            c.drawPath(rim, solid(0xFF4CA866.toInt()))
            // radial veins
            for (i in 1 until 8) {
                // Seven veins at 67, 112, ... 337 degrees, each 0.8 of the radius long.
                val a = Math.toRadians((i * 45 + 22).toDouble())
                c.drawLine(0f, 0f, (cos(a) * r * .8f).toFloat(), (sin(a) * r * .8f).toFloat(), vein)
            }
        }
    }

    /**
     * at with 0 degrees only translates, so every petal rotation below pivots on the flower's base
     * point.
     */
    private fun lotusFlower(x: Float, y: Float, s: Float) {
        val outer = solid(0xFFF59ABB.toInt())
        val inner = solid(0xFFFFC7DA.toInt())
        at(x, y, 0f) { c ->
            for (angle in floatArrayOf(-70f, -38f, 0f, 38f, 70f)) {
                // Each petal oval runs from its base at the origin up to -1.15s, so rotating it
                // fans it out from the base. There are five outer petals between -70 and 70
                // degrees.
                c.save(); c.rotate(angle)
                c.drawOval(RectF(-.28f * s, -1.15f * s, .28f * s, 0f), outer)
                c.restore()
            }
            for (i in 0 until 2) {
                c.save(); c.rotate(-20f + i * 40f)
                c.drawOval(RectF(-.25f * s, -.9f * s, .25f * s, 0f), inner)
                c.restore()
            }
            c.drawCircle(0f, -.15f * s, .18f * s, solid(Palette.YOLK))
        }
    }

    private fun lotusBud(x: Float, y: Float, s: Float) {
        // Short curved stem from 3s below the bud up to its base.
        val stem = Path().apply { moveTo(x, y + 3f * s); quadTo(x - .5f * s, y + 1.5f * s, x, y) }
        stroke(0xFF2F8A4E.toInt(), 2.5f * dp, stem)
        val bud = Path().apply {
            moveTo(x, y - 1.5f * s)
            quadTo(x + .9f * s, y - .2f * s, x, y + .4f * s)
            quadTo(x - .9f * s, y - .2f * s, x, y - 1.5f * s)
            close()
        }
        fill(0xFFF59ABB.toInt(), bud)
    }

    /**
     * Four wing ovals, a thin body and a round head, all tilted 15 degrees together.
     */
    private fun dragonfly(x: Float, y: Float, s: Float) {
        val wing = solid(0x88E8F6FF.toInt())
        at(x, y, 15f) { c ->
            c.drawOval(RectF(-1.6f * s, -.55f * s, -.1f * s, -.15f * s), wing)
            c.drawOval(RectF(.1f * s, -.55f * s, 1.6f * s, -.15f * s), wing)
            c.drawOval(RectF(-1.3f * s, -.05f * s, -.1f * s, .3f * s), wing)
            c.drawOval(RectF(.1f * s, -.05f * s, 1.3f * s, .3f * s), wing)
            c.drawRoundRect(RectF(-.1f * s, -.6f * s, .1f * s, 1.5f * s), .1f * s, .1f * s, solid(0xFF2E7F8C.toInt()))
            c.drawCircle(0f, -.65f * s, .18f * s, solid(0xFF2E7F8C.toInt()))
        }
    }

    /**
     * Same ten-vertex, five-point outline as starfish. Returned as a path so callers can stroke
     * it.
     */
    private fun starPath(x: Float, y: Float, r: Float): Path = Path().apply {
        for (i in 0 until 10) {
            val a = Math.toRadians((-90 + i * 36).toDouble())
            val rr = if (i % 2 == 0) r else r * .45f
            val px = (x + cos(a) * rr).toFloat(); val py = (y + sin(a) * rr).toFloat()
            if (i == 0) moveTo(px, py) else lineTo(px, py)
        }
        close()
    }

    /** Soft aurora ribbon that fades in from its top edge. */
    private fun ribbon(base: Float, amp: Float, thick: Float, color: Int, phase: Float) {
        // Closed band. The top edge runs left to right, sampled every 8 dp. The bottom edge runs
        // back right to left, offset by thick and with its phase 0.6 ahead. The period is 0.8 of
        // the width.
        val path = Path()
        path.moveTo(0f, base + sin(phase) * amp)
        var x = 0f
        while (x <= w) {
            // 6.2831855 is 2π, so x = 0.8 w completes one full sine cycle.
            path.lineTo(x, base + sin(6.2831855f * x / (w * .8f) + phase) * amp)
            x += 8f * dp
        }
        var back = w
        while (back >= 0f) {
            // The return edge starts exactly at w, even if the forward loop stopped a little short
            // of it.
            path.lineTo(back, base + thick + sin(back * 6.2831855f / (w * .8f) + phase + .6f) * amp)
            back -= 8f * dp
        }
        path.close()
        // The gradient runs from the color with its alpha cleared (color and 0x00FFFFFF) at the
        // band's top reach to the full color at its lower reach. The ribbon therefore fades in
        // from the top.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, base - amp, 0f, base + thick + amp,
                color and 0x00FFFFFF, color, Shader.TileMode.CLAMP
            )
        }
        ops.add { c -> c.drawPath(path, p) }
    }

    /** Draw a city skyline silhouette with tiny lit windows. */
    private fun skyline(tallest: Float, shortest: Float, color: Int, litRatio: Float, rnd: Random) {
        // Buildings are placed left to right from 10 dp off the left edge, 28..74 dp wide with 3
        // dp gaps. Smaller y is taller, so tops fall between tallest and 70% of the way toward
        // shortest. All rnd draws for buildings happen before the window draws.
        var bx = -10f * dp
        val p = solid(color)
        val litPaint = solid(0xCCFFD96A.toInt())
        val darkPaint = solid(0x18FFFFFF)
        val paths = ArrayList<RectF>()
        while (bx < w) {
            val bw = (28f + rnd.nextFloat() * 46f) * dp
            val top = tallest + rnd.nextFloat() * (shortest - tallest) * .7f
            paths.add(RectF(bx, top, bx + bw, h))
            bx += bw + 3f * dp
        }
        // draw buildings, then windows
        val win = ArrayList<Pair<RectF, Boolean>>()
        // Window rows start 8 dp below a building's top and stop before shortest - 6 dp, 13 dp
        // apart. Columns are 10 dp apart with an 8 dp right margin. Each window is lit with
        // probability litRatio.
        for (b in paths) {
            var wy = b.top + 8f * dp
            while (wy < shortest - 6f * dp) {
                var wx = b.left + 6f * dp
                while (wx < b.right - 8f * dp) {
                    win.add(RectF(wx, wy, wx + 4f * dp, wy + 6f * dp) to (rnd.nextFloat() < litRatio))
                    wx += 10f * dp
                }
                wy += 13f * dp
            }
        }
        // One op draws every building and then every window, so windows always paint on top.
        ops.add { c ->
            paths.forEach { c.drawRect(it, p) }
            win.forEach { (r, lit) ->
                c.drawRect(r, if (lit) litPaint else darkPaint)
            }
        }
    }

    /**
     * Night sea: two bands hang down from the top edge, and four waves rise from the bottom, each
     * lower, lighter and shorter in period than the last.
     */
    private fun waves() {
        gradient(intArrayOf(0xFF0B2E45.toInt(), 0xFF0F3F5C.toInt()), null)
        // moon and its glow
        circle(w * .90f, h * .26f, w * .04f, 0x22FFE6A3)
        circle(w * .90f, h * .26f, w * .022f, 0x88FFE6A3.toInt())
        waveTop(h * .13f, h * .025f, w * .5f, .8f, 0xFF134560.toInt())
        waveTop(h * .07f, h * .02f, w * .38f, 2f, 0xFF1C5A7C.toInt())
        wave(h * .78f, h * .03f, w * .55f, 0f, 0xFF145B78.toInt())
        wave(h * .84f, h * .025f, w * .42f, 1.5f, 0xFF1E7893.toInt())
        wave(h * .90f, h * .02f, w * .33f, 3f, 0xFF3A9DB0.toInt())
        wave(h * .95f, h * .015f, w * .27f, 4.2f, 0xFF7CCFCF.toInt())
    }

    /**
     * Filled area under a sine curve, with period len and phase in radians. It is sampled every 6
     * dp and closed along the bottom edge. Example: len = 0.5 w gives two crests across the width.
     */
    private fun wave(base: Float, amp: Float, len: Float, phase: Float, color: Int) {
        val path = Path().apply {
            moveTo(0f, h); lineTo(0f, base + sin(phase) * amp)
            var x = 0f
            while (x <= w) { lineTo(x, base + sin(6.2831855f * x / len + phase) * amp); x += 6f * dp }
            // Adds the exact point at x = w, because the 6 dp sampling usually ends short of the
            // right edge.
            lineTo(w, base + sin(6.2831855f * w / len + phase) * amp)
            lineTo(w, h); close()
        }
        fill(color, path)
    }

    /**
     * Mirror of wave: it fills from the top edge down to the sine curve instead of from the curve
     * to the bottom.
     */
    private fun waveTop(base: Float, amp: Float, len: Float, phase: Float, color: Int) {
        val path = Path().apply {
            moveTo(0f, 0f)
            var x = 0f
            while (x <= w) { lineTo(x, base + sin(6.2831855f * x / len + phase) * amp); x += 6f * dp }
            lineTo(w, base + sin(6.2831855f * w / len + phase) * amp)
            lineTo(w, 0f); close()
        }
        fill(color, path)
    }

    /**
     * Pointed leaf drawn in local coordinates, up to s above and below the centre, then rotated by
     * deg. The vein is the fill blended 25% toward black.
     */
    private fun leaf(x: Float, y: Float, s: Float, deg: Float, color: Int) {
        val fill = solid(color)
        val vein = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = mix(color, 0xFF000000.toInt(), .25f); style = Paint.Style.STROKE; strokeWidth = 1.2f * dp
        }
        val path = Path().apply {
            moveTo(0f, -s)
            quadTo(.7f * s, 0f, 0f, s)
            quadTo(-.7f * s, 0f, 0f, -s)
            close()
        }
        // The vein runs past the lower tip to 1.25s, so it also serves as a short stalk.
        at(x, y, deg) { c ->
            c.drawPath(path, fill); c.drawLine(0f, -s * .8f, 0f, s * 1.25f, vein)
        }
    }

    /**
     * Upper wings are circles of 0.7s, lower wings are lighter 0.45s circles, with a rounded body
     * and two antennae, all tilted -12 degrees.
     */
    private fun butterfly(x: Float, y: Float, s: Float, color: Int) {
        val wing = solid(color)
        val light = solid(mix(color, 0xFFFFFFFF.toInt(), .35f))
        val body = solid(0xFF2A2F45.toInt())
        val antenna = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = 0xFF2A2F45.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.3f * dp
        }
        at(x, y, -12f) { c ->
            c.drawCircle(-.6f * s, -.4f * s, .7f * s, wing)
            c.drawCircle(.6f * s, -.4f * s, .7f * s, wing)
            c.drawCircle(-.45f * s, .45f * s, .45f * s, light)
            c.drawCircle(.45f * s, .45f * s, .45f * s, light)
            c.drawRoundRect(RectF(-.13f * s, -.9f * s, .13f * s, .9f * s), .13f * s, .13f * s, body)
            c.drawLine(0f, -.85f * s, -.35f * s, -1.35f * s, antenna)
            c.drawLine(0f, -.85f * s, .35f * s, -1.35f * s, antenna)
        }
    }

    /**
     * Concentric discs alternate the color and white at shrinking radii to form the swirl rings.
     * The last disc is a translucent highlight at the upper-left.
     */
    private fun lollipop(x: Float, y: Float, r: Float, stick: Float, color: Int) {
        rect(0xFFFFFFFF.toInt(), x - 2.5f * dp, y, x + 2.5f * dp, y + stick, 2f * dp)
        circle(x, y, r, color)
        circle(x, y, r * .75f, 0xFFFFFFFF.toInt())
        circle(x, y, r * .55f, color)
        circle(x, y, r * .32f, 0xFFFFFFFF.toInt())
        circle(x, y, r * .15f, color)
        circle(x - r * .45f, y - r * .45f, r * .14f, 0x88FFFFFF.toInt())
    }

    /**
     * Oval candy with a triangular twist on each side and two light diagonal stripes, rotated by
     * deg.
     */
    private fun wrapped(x: Float, y: Float, s: Float, color: Int, deg: Float) {
        val fill = solid(color)
        val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = 0x88FFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f * dp
        }
        val leftT = Path().apply { moveTo(-.9f * s, 0f); lineTo(-1.7f * s, -.6f * s); lineTo(-1.7f * s, .6f * s); close() }
        val rightT = Path().apply { moveTo(.9f * s, 0f); lineTo(1.7f * s, -.6f * s); lineTo(1.7f * s, .6f * s); close() }
        at(x, y, deg) { c ->
            c.drawPath(leftT, fill); c.drawPath(rightT, fill)
            c.drawOval(RectF(-s, -.65f * s, s, .65f * s), fill)
            c.drawLine(-.3f * s, -.55f * s, -.5f * s, .55f * s, shade)
            c.drawLine(.3f * s, -.55f * s, .1f * s, .55f * s, shade)
        }
    }

    /**
     * An 8 dp by 2.8 dp capsule rotated by deg around (x, y).
     */
    private fun sprinkle(x: Float, y: Float, color: Int, deg: Float) {
        val p = solid(color)
        at(x, y, deg) { c -> c.drawRoundRect(RectF(-4f * dp, -1.4f * dp, 4f * dp, 1.4f * dp), 1.4f * dp, 1.4f * dp, p) }
    }

    /** Balloon on a curved string running down to (toX, toY). */
    private fun balloon(x: Float, y: Float, r: Float, color: Int, toX: Float, toY: Float) {
        // The string starts at y + 1.25 r, just below the knot. Its control point sits 20% of the
        // way toward the tie, plus 6 dp to the right, at mid-height, so strings curve slightly.
        val string = Path().apply {
            moveTo(x, y + 1.25f * r)
            quadTo(x + (toX - x) * .2f + 6f * dp, (y + toY) / 2f, toX, toY)
        }
        // The string is queued before the balloon body, so the body and knot cover its top end.
        stroke(0x88FFFFFF.toInt(), 1.3f * dp, string)
        ops.add { c ->
            c.drawOval(RectF(x - r, y - 1.2f * r, x + r, y + 1.2f * r), solid(color))
            val knot = Path().apply {
                moveTo(x, y + 1.12f * r)
                lineTo(x + .18f * r, y + 1.35f * r)
                lineTo(x - .18f * r, y + 1.35f * r)
                close()
            }
            c.drawPath(knot, solid(color))
            c.drawOval(RectF(x - .6f * r, y - .85f * r, x - .25f * r, y - .3f * r), solid(0x66FFFFFF))
        }
    }

    /**
     * Snowy pine: a trunk, then a pine raised by 0.1 of the height so the trunk shows below it,
     * then snow caps on each tier.
     */
    private fun snowyPine(x: Float, ground: Float, height: Float) {
        // trunk
        rect(0xFF6B4A35.toInt(), x - .05f * height, ground - .15f * height, x + .05f * height, ground)
        // soft green tiers
        pine(x, ground - .1f * height, height, 0xFF2F6E5A.toInt())
        // snow caps
        val cap = Path()
        // Caps reuse each tier's top point with 45% of that tier's half-width and 0.2 of the
        // height, so only the upper part of each tier looks snowy.
        for (tier in 0 until 3) {
            val top = ground - .1f * height - height + tier * height * .25f
            val half = (.55f + tier * .22f) * (height * .45f) * .45f
            cap.moveTo(x, top); cap.lineTo(x + half, top + .2f * height); cap.lineTo(x - half, top + .2f * height); cap.close()
        }
        fill(0xF5FFFFFF.toInt(), cap)
    }

    /**
     * Arms are queued first, so the middle ball covers their inner ends. Balls of radius r, 0.72 r
     * and 0.5 r are centred at ground - r, ground - 2.25 r and ground - 3.25 r.
     */
    private fun snowman(x: Float, ground: Float, r: Float) {
        stroke(0xFF7A5236.toInt(), 2.5f * dp, Path().apply { moveTo(x - .6f * r, ground - 2.1f * r); lineTo(x - 1.5f * r, ground - 2.6f * r) })
        stroke(0xFF7A5236.toInt(), 2.5f * dp, Path().apply { moveTo(x + .6f * r, ground - 2.1f * r); lineTo(x + 1.5f * r, ground - 2.5f * r) })
        circle(x, ground - r, r, 0xFFFFFFFF.toInt())
        circle(x, ground - 2.25f * r, .72f * r, 0xFFFFFFFF.toInt())
        circle(x, ground - 3.25f * r, .5f * r, 0xFFFFFFFF.toInt())
        // scarf
        rect(Palette.CORAL, x - .55f * r, ground - 2.85f * r, x + .55f * r, ground - 2.65f * r, .08f * r)
        rect(Palette.CORAL, x + .15f * r, ground - 2.8f * r, x + .35f * r, ground - 2.3f * r, .08f * r)
        // eyes + carrot nose + buttons
        circle(x - .18f * r, ground - 3.35f * r, .07f * r, 0xFF2A2F45.toInt())
        circle(x + .18f * r, ground - 3.35f * r, .07f * r, 0xFF2A2F45.toInt())
        val nose = Path().apply { moveTo(x, ground - 3.25f * r); lineTo(x + .45f * r, ground - 3.18f * r); lineTo(x, ground - 3.12f * r); close() }
        fill(0xFFF28B3C.toInt(), nose)
        // Three buttons 0.28 r apart, down the middle ball from ground - 2.45 r.
        for (b in 0..2) circle(x, ground - 2.45f * r + b * .28f * r, .06f * r, 0xFF2A2F45.toInt())
    }

    /**
     * Three lines rotated 60 degrees apart make six arms. Each arm end gets a V-shaped pair of
     * short strokes at 0.6s from the centre.
     */
    private fun snowflake(x: Float, y: Float, s: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE6FFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.6f * dp; strokeCap = Paint.Cap.ROUND
        }
        at(x, y, 0f) { c ->
            for (i in 0 until 3) {
                c.save(); c.rotate(i * 60f)
                c.drawLine(0f, -s, 0f, s, p)
                c.drawLine(0f, -.6f * s, -.25f * s, -.85f * s, p)
                c.drawLine(0f, -.6f * s, .25f * s, -.85f * s, p)
                c.drawLine(0f, .6f * s, -.25f * s, .85f * s, p)
                c.drawLine(0f, .6f * s, .25f * s, .85f * s, p)
                c.restore()
            }
        }
    }

    /**
     * Overlapping circles every 1.3 r from -r to past w + r, with a radius of 0.8..1.3 r, raised
     * up to 0.6 r above base. This makes a lumpy top edge with no gaps at either side.
     */
    private fun bumps(base: Float, r: Float, color: Int, rnd: Random) {
        val p = Path()
        var x = -r
        while (x < w + r) {
            p.addCircle(x, base - rnd.nextFloat() * r * .6f, r * (.8f + rnd.nextFloat() * .5f), Path.Direction.CW)
            x += r * 1.3f
        }
        // Every shape is added clockwise in one path, so under the default winding fill they merge
        // with this rect into one solid hedge down to the bottom.
        p.addRect(0f, base, w, h, Path.Direction.CW)
        fill(color, p)
    }

    // ---- overrides ---------------------------------------------------

    override fun setAlpha(alpha: Int) {}
    /**
     * Alpha and color-filter requests are ignored. The baked bitmap is always drawn with its own
     * colors at full opacity.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    /**
     * Reports the drawable as opaque.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}

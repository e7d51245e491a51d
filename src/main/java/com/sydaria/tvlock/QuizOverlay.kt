package com.sydaria.tvlock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.sydaria.tvlock.quiz.QuizEngine
import com.sydaria.tvlock.quiz.QuizRules
import com.sydaria.tvlock.quiz.Question
import com.sydaria.tvlock.quiz.Subject
import com.sydaria.tvlock.quiz.gradeName

/**
 * Màn câu đố: dịch vụ khoá phủ nó lên màn hình, màn Cài đặt đặt nó trong hộp thoại để thử.
 * Trong khoá (preview = false) tiến độ được lưu vào Prefs sau mỗi câu và đọc lại khi dựng lại.
 */
@SuppressLint("ViewConstructor")
class QuizOverlay(
    ctx: Context,
    private val listener: Listener,
    private val preview: Boolean = false,
) : FrameLayout(ctx) {

    interface Listener {
        fun onUnlocked(byParent: Boolean, wrongAnswers: Int, perfect: Boolean)
        fun onLeave()
    }

    private val rules = QuizRules.load(ctx)
    private val engine = QuizEngine(ctx)
    private val handler = Handler(Looper.getMainLooper())
    private val saved = if (preview) null else Prefs.quizState(ctx)
    private val reason = saved?.reason ?: ""
    private var required = saved?.required ?: rules.questionsPerUnlock
    private var correct = saved?.correct ?: 0
    /** Số câu sai cả lượt, và số câu sai kể từ lần bị khoá chờ gần nhất. */
    private var wrong = 0
    private var wrongSinceLockout = 0

    private var question: Question? = null
    private var answered = false
    private var delayLeft = 0
    private var timeLeft = 0
    private var parentPad: PinPad? = null
    private var closed = false

    private val card = LinearLayout(ctx)
    private val header = ctx.label("", 18f, Palette.MUTED).centered()
    private val questionText = ctx.label("", 30f, Palette.TEXT, true).centered()
    private val options = LinearLayout(ctx)
    private val status = ctx.label("", 18f, Palette.YOLK).centered()
    private val feedback = ctx.label("", 20f, Palette.TEXT).centered()
    private val bottom = LinearLayout(ctx)
    private val parentButton = ctx.quietButton("Phụ huynh") { showParent() }

    /** Mỗi giây: đếm lùi thời gian chờ chọn, thời gian trả lời, hoặc thời gian bị khoá chờ. */
    private val tick = object : Runnable {
        override fun run() {
            if (closed) return
            val q = question
            if (q == null) { showWaiting(); return }
            if (answered) return
            if (delayLeft > 0) delayLeft--
            else if (rules.timerSeconds > 0 && --timeLeft <= 0) { answer(-1); return }
            showCountdown()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        val scene = Backdrop.next(ctx)
        background = SceneDrawable(scene, resources.displayMetrics.density)
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        if (reason.isNotEmpty()) column.addView(ctx.label(reason, 20f, Palette.YOLK, true).centered(), wrap(0))
        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER_HORIZONTAL
        if (scene.card != 0) card.background = GradientDrawable().apply { cornerRadius = ctx.dp(22).toFloat(); setColor(scene.card) }
        card.setPadding(ctx.dp(28), ctx.dp(18), ctx.dp(28), ctx.dp(18))
        options.orientation = LinearLayout.HORIZONTAL
        options.gravity = Gravity.CENTER
        column.addView(card, wrap(10))
        bottom.orientation = LinearLayout.HORIZONTAL
        bottom.gravity = Gravity.CENTER
        bottom.addView(parentButton)
        if (preview) bottom.addView(ctx.quietButton("Thoát") { close(); listener.onLeave() },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = ctx.dp(16) })
        column.addView(bottom, wrap(14))
        addView(column, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        next()
    }

    /** Câu tiếp theo, hoặc mở khoá khi đủ số câu đúng, hoặc chờ khi đang bị khoá. */
    private fun next() {
        if (correct >= required) {
            close()
            listener.onUnlocked(false, wrong, wrong == 0)
            return
        }
        if (!preview && Prefs.lockUntil(context) > System.currentTimeMillis()) { showWaiting(); return }
        show(engine.next(rules))
    }

    private fun show(q: Question) {
        question = q
        answered = false
        delayLeft = rules.answerDelaySeconds
        timeLeft = rules.timerSeconds
        card.removeAllViews()
        header.text = "${q.subject.displayName(q.grade)} · ${gradeName(q.grade)} · ${q.difficulty.label}" +
            " · Đúng $correct/$required"
        card.addView(header)
        q.stimulus?.let { card.addView(PictureView(context, it), LinearLayout.LayoutParams(context.dp(200), context.dp(120)).apply { topMargin = context.dp(8) }) }
        questionText.text = q.text
        card.addView(questionText, wrap(8))
        options.removeAllViews()
        q.options.forEachIndexed { i, text ->
            val v: View = if (q.isPicture) context.pictureTile(q.pictures!![i]) { answer(i) }
                else context.tvButton(text, 22f) { answer(i) }
            val size = if (q.isPicture) context.dp(130) else -2
            options.addView(v, LinearLayout.LayoutParams(size, size).apply { setMargins(context.dp(8), 0, context.dp(8), 0) })
        }
        card.addView(options, wrap(16))
        feedback.text = ""
        card.addView(status, wrap(10))
        card.addView(feedback, wrap(4))
        showCountdown()
        options.getChildAt(0)?.let { first -> first.post { first.requestFocus() } }
        if (q.subject == Subject.MAU_GIAO) {
            Voice.say(q.speech ?: q.text)
            if (q.speakOptions) q.options.forEach { Voice.then(it) }
        }
        handler.removeCallbacks(tick)
        if (delayLeft > 0 || timeLeft > 0) handler.postDelayed(tick, 1000)
    }

    private fun showCountdown() {
        status.text = when {
            delayLeft > 0 -> "Đọc kĩ đề: chọn được sau $delayLeft giây"
            rules.timerSeconds > 0 -> "Còn $timeLeft giây"
            else -> ""
        }
    }

    /** Chọn đáp án [i]; -1 là hết giờ. */
    private fun answer(i: Int) {
        val q = question ?: return
        if (answered || delayLeft > 0 || closed) return
        answered = true
        handler.removeCallbacks(tick)
        val ok = i == q.answer
        Prefs.recordAnswer(context, q.subject, ok)
        if (ok) correct++ else {
            wrong++
            wrongSinceLockout++
            required = (required + rules.penaltyPerWrong).coerceAtMost(maxOf(required, rules.maxQuestions))
            if (rules.strictStreak) correct = 0
        }
        if (!preview) {
            if (rules.lockoutAfterWrong > 0 && wrongSinceLockout >= rules.lockoutAfterWrong) {
                wrongSinceLockout = 0
                Prefs.setLockUntil(context, System.currentTimeMillis() + rules.lockoutMinutes * 60_000L)
            }
            Prefs.saveQuizState(context, Prefs.QuizState(required, correct, reason))
        }
        val verdict = if (ok) "Đúng rồi!" else if (i < 0) "Hết giờ!" else "Chưa đúng."
        if (!rules.showExplanation) { next(); if (!closed) feedback.text = verdict; return }
        status.text = ""
        feedback.setTextColor(if (ok) Palette.GOOD else Palette.CORAL)
        feedback.text = verdict + " Đáp án: " + q.options[q.answer] + (q.explanation?.let { "\n$it" } ?: "")
        options.removeAllViews()
        val go = context.tvButton("Tiếp tục", 22f) { feedback.setTextColor(Palette.TEXT); next() }
        options.addView(go)
        go.post { go.requestFocus() }
    }

    /** Đang bị khoá chờ sau nhiều câu sai: đếm lùi, hết giờ thì làm tiếp. */
    private fun showWaiting() {
        question = null
        val left = (Prefs.lockUntil(context) - System.currentTimeMillis() + 999) / 1000
        if (left <= 0) { next(); return }
        card.removeAllViews()
        questionText.text = "Sai nhiều quá rồi. Nghỉ một chút nhé!"
        card.addView(questionText)
        status.text = "Làm tiếp sau %d:%02d".format(left / 60, left % 60)
        card.addView(status, wrap(10))
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)
    }

    /** Phụ huynh nhập mã để mở khoá; "Quay lại" về câu hỏi. */
    private fun showParent() {
        handler.removeCallbacks(tick)
        Voice.stop()
        val pad = PinPad(context, "Mã phụ huynh", "Nhập mã để mở khoá TV", "Quay lại", { pin ->
            (pin == Prefs.pin(context)).also { if (it) { close(); listener.onUnlocked(true, wrong, false) } }
        }, {
            parentPad = null
            card.removeAllViews()
            bottom.visibility = VISIBLE
            question.let { if (it == null || answered) next() else show(it) }
        })
        parentPad = pad
        card.removeAllViews()
        card.addView(pad.view)
        bottom.visibility = GONE
        pad.focus()
    }

    /** Phím số trên remote vào bàn phím mã khi nó đang hiện. */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        return parentPad?.remoteKey(e) == true || super.dispatchKeyEvent(e)
    }

    private fun close() {
        closed = true
        handler.removeCallbacks(tick)
        Voice.stop()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        close()
    }

    private fun wrap(top: Int) = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
        topMargin = context.dp(top); gravity = Gravity.CENTER_HORIZONTAL
    }
}

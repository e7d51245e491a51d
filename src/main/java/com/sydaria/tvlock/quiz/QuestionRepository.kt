package com.sydaria.tvlock.quiz

import android.content.Context
import android.util.Log
import com.sydaria.tvlock.Prefs
import java.io.FileNotFoundException
import java.util.HashMap
import kotlin.random.Random
import org.json.JSONArray

/**
 * Đọc ngân hàng câu hỏi và từ vựng từ assets của APK.
 *
 * Đọc lười: lần đầu mở một bể mới thì parse, xong cache trong phiên.
 */
class QuestionRepository(private val ctx: Context) {

    data class BankItem(
        val g: Int,
        val d: Int,          // độ khó trong ngân hàng
        val q: String,
        val a: String,
        val w: List<String>, // đúng 3 mồi
        val e: String?,
    )
    /** Một mục từ vựng. */
    data class Word(
        val w: String, val vi: String, val lv: Int,
        val t: String?, val reading: String?, val kanji: String?,
        /** Nhóm của từ. null = không thuộc nhóm nào. */
        val group: String? = null,
    )

    /**
     * Both maps are only read or written while synchronized on themselves.
     */
    private val banks = HashMap<String, List<BankItem>>()
    private val vocabs = HashMap<String, List<Word>>()

    fun bank(name: String): List<BankItem> = synchronized(banks) {
        /**
         * Parsing runs while the lock is held, so other callers wait. An empty result is cached
         * too, so a missing file is not retried this session.
         */
        banks[name] ?: loadBank(name).also { banks[name] = it }
    }
    fun vocab(lang: String): List<Word> = synchronized(vocabs) {
        vocabs[lang] ?: loadVocab(lang).also { vocabs[lang] = it }
    }
    fun bankSize(name: String) = bank(name).size
    fun vocabSize(lang: String) = vocab(lang).size

    /** Chọn 1 câu từ bể theo lớp + độ khó, tránh các câu vừa gặp. */
    fun pickBank(name: String, grade: Int, d: Difficulty, rnd: Random,
                 recent: Collection<String>, keyOf: (BankItem) -> String): BankItem? {
        val all = bank(name)
        if (all.isEmpty()) return null
        // If every item was seen recently, fall back to the whole bank so a pick is still
        // returned.
        val fresh = all.filter { keyOf(it) !in recent }.ifEmpty { all }
        // chấm điểm: ưu tiên đúng độ khó, rồi đúng lớp; lệch lớp ngược chiều độ khó bị cộng thêm 1
        fun score(item: BankItem): Int {
            val gWrongWay = if ((d == Difficulty.EASY && item.g > grade) ||
                                (d == Difficulty.HARD && item.g < grade)) 1 else 0
            val dDist = Math.abs(item.d - d.level)
            val gDist = Math.abs(item.g - grade)
            // A difficulty gap weighs 4 and a grade gap weighs 3. Doubling the sum leaves gWrongWay
            // as a tie-breaker only. Example: dDist 1, gDist 1 and gWrongWay 1 give (4+3)*2+1 = 15.
            return (dDist * 4 + gDist * 3) * 2 + gWrongWay
        }
        val best = fresh.minOf { score(it) }
        // Ties are broken with rnd, so a seeded Random repeats the same choice.
        return fresh.filter { score(it) == best }.random(rnd)
    }

    // ── đọc JSON ─────────────────────────────────────────────────────────
    private fun read(path: String): JSONArray? = try {
        ctx.assets.open(path).bufferedReader().use { JSONArray(it.readText()) }
    } catch (_: FileNotFoundException) {
        null
    } catch (e: Exception) {
        Log.w(Prefs.TAG, "Không đọc được $path: ${e.message}")
        null
    }

    private fun loadBank(name: String): List<BankItem> {
        val arr = read("questions/$name.json") ?: return emptyList()
        val out = ArrayList<BankItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val w = o.optJSONArray("w") ?: continue
            // Items with fewer than 3 distractors are dropped. Extras beyond the first 3 are
            // ignored.
            if (w.length() < 3) continue
            // bể chính tả dùng chung một đề cố định.
            val q = if (name == "chinh-ta") "Từ nào viết đúng chính tả?" else o.optString("q")
            val a = o.optString("a")
            if (q.isBlank() || a.isBlank()) continue
            out.add(
                BankItem(
                    g = o.optInt("g", 1),
                    d = o.optInt("d", 2),
                    q = q,
                    a = a,
                    w = (0 until 3).map { w.getString(it) },
                    e = o.optString("e").ifBlank { null },
                )
            )
        }
        return out
    }

    private fun loadVocab(lang: String): List<Word> {
        val arr = read("vocab/$lang.json") ?: return emptyList()
        val out = ArrayList<Word>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val w = o.optString("w")
            val vi = o.optString("vi")
            if (w.isBlank() || vi.isBlank()) continue
            // Level is clamped to 1..4. Reading takes "r", else "p". Blank optional fields become
            // null.
            out.add(
                Word(
                    w = w,
                    vi = vi,
                    lv = o.optInt("lv", 1).coerceIn(1, 4),
                    t = o.optString("t").ifBlank { null },
                    reading = o.optString("r").ifBlank { o.optString("p").ifBlank { null } },
                    kanji = o.optString("k").ifBlank { null },
                    group = o.optString("x").ifBlank { null },
                )
            )
        }
        return out
    }
}

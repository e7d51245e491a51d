/*
 * Builds one random preschool multiple-choice Question per call. generate picks a generator for
 * the difficulty. Each generator draws items from fixed word-and-emoji tables and passes its
 * options to q with the correct one first; q shuffles them and records where the answer landed.
 * The picture tables are filtered through EmojiFilter.ok when the object is initialised, and find
 * looks names up in them, so it decides which sounds, fruit colours, sizes and facts can be asked.
 * Each option picture is a short prefix telling how to draw it, then its payload. generate
 * replaces the difficulty q sets, so q's result is only finished after that copy.
 */
package com.sydaria.tvlock.quiz

import kotlin.random.Random

/** Preschool question generator. Answer tiles are pictures, colours, shapes
 *  or text tiles; some questions carry a separate speech text. */
object Preschool {

    /**
     * A spoken or displayed name paired with the emoji used as its picture; the name is also the
     * key that find, colourOf, sounds and sizes match on.
     */
    private class Item(val name: String, val emoji: String)
    /**
     * A colour name paired with the hex string that follows the colour prefix in an option
     * picture.
     */
    private class Colour(val name: String, val hex: String)

    /**
     * Entries for which EmojiFilter.ok returns false are dropped here, so this list and the others
     * may end up shorter than written. Generators that take four from it then get fewer options.
     */
    private val animals = listOf(
        Item("con mèo", "🐱"), Item("con chó", "🐶"), Item("con gà", "🐔"),
        Item("con vịt", "🦆"), Item("con bò", "🐮"), Item("con lợn", "🐷"),
        Item("con ếch", "🐸"), Item("con voi", "🐘"), Item("con khỉ", "🐒"),
        Item("con ngựa", "🐴"), Item("con cá", "🐟"), Item("con chim", "🐦"),
        Item("con thỏ", "🐰"), Item("con hổ", "🐯"), Item("con sư tử", "🦁"),
        Item("con gấu", "🐻"), Item("con chuột", "🐭"), Item("con rùa", "🐢"),
        Item("con ong", "🐝"), Item("con bướm", "🦋"), Item("con cua", "🦀"),
        Item("con bạch tuộc", "🐙"), Item("con cá voi", "🐳"), Item("con cừu", "🐑")
    ).filter { EmojiFilter.ok(it.emoji) }

    private val fruits = listOf(
        Item("quả táo", "🍎"), Item("quả chuối", "🍌"), Item("quả cam", "🍊"),
        Item("chùm nho", "🍇"), Item("quả dưa hấu", "🍉"), Item("quả dâu tây", "🍓"),
        Item("quả dứa", "🍍"), Item("quả lê", "🍐"), Item("quả đào", "🍑"),
        Item("quả chanh", "🍋")
    ).filter { EmojiFilter.ok(it.emoji) }

    private val vegetables = listOf(
        Item("củ cà rốt", "🥕"), Item("bắp ngô", "🌽"),
        Item("quả cà chua", "🍅"), Item("quả dưa chuột", "🥒")
    ).filter { EmojiFilter.ok(it.emoji) }

    private val vehicles = listOf(
        Item("ô tô", "🚗"), Item("xe buýt", "🚌"), Item("xe đạp", "🚲"),
        Item("máy bay", "✈️"), Item("tàu thuỷ", "🚢"), Item("tàu hoả", "🚂"),
        Item("xe cứu thương", "🚑"), Item("xe cứu hoả", "🚒"),
        Item("xe máy", "🛵"), Item("trực thăng", "🚁")
    ).filter { EmojiFilter.ok(it.emoji) }

    private val things = listOf(
        Item("cái ô", "☂️"), Item("quả bóng", "⚽"), Item("đồng hồ", "⏰"),
        Item("bút chì", "✏️"), Item("cái kéo", "✂️"), Item("ngôi nhà", "🏠"),
        Item("cái cây", "🌳"), Item("bông hoa", "🌸"), Item("bánh sinh nhật", "🎂"),
        Item("cây kem", "🍦"), Item("đôi giày", "👟"), Item("cái áo", "👕"),
        Item("chìa khoá", "🔑"), Item("quyển sách", "📚")
    ).filter { EmojiFilter.ok(it.emoji) }

    // Category name -> its items (odd-one-out questions)
    private val categories: List<Pair<String, List<Item>>> = listOf(
        "con vật" to animals, "quả" to fruits,
        "phương tiện giao thông" to vehicles, "đồ vật" to things
    )

    // Item name -> its colour
    private val colourOf = mapOf(
        "quả táo" to "màu đỏ", "quả dâu tây" to "màu đỏ", "quả cà chua" to "màu đỏ",
        "quả chuối" to "màu vàng", "quả chanh" to "màu vàng", "bắp ngô" to "màu vàng",
        "quả cam" to "màu cam", "củ cà rốt" to "màu cam",
        "chùm nho" to "màu tím", "quả dưa chuột" to "màu xanh lá", "quả lê" to "màu xanh lá"
    )

    // Animal sounds: name -> onomatopoeia
    private val sounds: List<Pair<String, String>> = listOf(
        "con mèo" to "meo meo", "con chó" to "gâu gâu", "con gà" to "ò ó o",
        "con vịt" to "cạp cạp", "con bò" to "ò ò", "con lợn" to "ụt ịt",
        "con ếch" to "ộp ộp", "con cừu" to "be be", "con chim" to "chíp chíp",
        "con chuột" to "chít chít", "con ong" to "vo ve"
    )

    /**
     * Not filtered, because these become colour swatches rather than emoji. colourTile uses a
     * prefix of this list, so the order decides which colours the easy level offers.
     */
    private val colours = listOf(
        Colour("màu đỏ", "#E53935"), Colour("màu vàng", "#FDD835"),
        Colour("màu xanh lá", "#43A047"), Colour("màu xanh dương", "#1E88E5"),
        Colour("màu cam", "#FB8C00"), Colour("màu tím", "#8E24AA"),
        Colour("màu hồng", "#F48FB1"), Colour("màu trắng", "#FFFFFF"),
        Colour("màu đen", "#212121"), Colour("màu nâu", "#6D4C41")
    )

    /**
     * Pairs of renderer shape key and spoken name; the key goes into the picture string and the
     * name into the option text.
     */
    private val shapesEasy: List<Pair<String, String>> = listOf(
        "circle" to "hình tròn", "square" to "hình vuông", "triangle" to "hình tam giác"
    )
    /**
     * Holds the easy shapes plus three more, six in all; shape also pads with it when given a pool
     * smaller than four.
     */
    private val shapesMore: List<Pair<String, String>> = shapesEasy + listOf(
        "rect" to "hình chữ nhật", "star" to "ngôi sao", "heart" to "trái tim"
    )

    // Countable items (count questions)
    private val countables = listOf(
        Item("quả táo", "🍎"), Item("con cá", "🐟"), Item("ngôi sao", "⭐"),
        Item("chiếc ô tô", "🚗"), Item("chú gà con", "🐥"),
        Item("quả bóng bay", "🎈"), Item("bông hoa", "🌸"),
        Item("quả chuối", "🍌"), Item("con bọ rùa", "🐞")
    ).filter { EmojiFilter.ok(it.emoji) }

    /**
     * Indexed by number, so numberWords[n] is the word for n for every n from 0 to 10.
     */
    private val numberWords = listOf(
        "không", "một", "hai", "ba", "bốn", "năm", "sáu", "bảy", "tám", "chín", "mười"
    )

    // body parts (sense questions)
    private val body = listOf(
        Item("cái tai", "👂"), Item("cái mũi", "👃"), Item("đôi mắt", "👀"),
        Item("cái miệng", "👄"), Item("bàn tay", "✋")
    ).filter { EmojiFilter.ok(it.emoji) }

    /**
     * Picture string prefixes: emoji, colour hex, shape key plus colour, text tile, and a group
     * written as count, colon, emoji (for example "g:3:🍎").
     */
    private const val IMG_EMOJI = "e:"
    private const val IMG_COLOUR = "c:"
    private const val IMG_SHAPE = "s:"
    private const val IMG_TILE = "t:"
    private const val IMG_GROUP = "g:"

    /**
     * Only the chosen lambda runs, so each generator in a level has an equal chance of being
     * picked. In NORMAL, for example, sound has a chance of one in nine.
     */
    fun generate(d: Difficulty, rnd: Random): Question {
        // Calls are wrapped in lambdas so that building this list does no work; a generator's
        // random draws happen only if it is the one picked.
        val gens = buildList<() -> Question> {
            when (d) {
                Difficulty.EASY -> {
                    add { identify(rnd, animals, "con vật") }
                    add { identify(rnd, fruits, "quả") }
                    add { identify(rnd, vehicles, "xe") }
                    add { colourTile(rnd, 5) }
                    add { shape(rnd, shapesEasy) }
                    add { countHowMany(rnd, 3, d) }
                    add { pickGroup(rnd, 3, d) }
                }
                Difficulty.NORMAL -> {
                    add { sound(rnd) }
                    add { fruitColour(rnd) }
                    add { oddOneOut(rnd) }
                    add { fact(rnd) }
                    add { shape(rnd, shapesMore) }
                    add { colourTile(rnd, colours.size) }
                    add { countHowMany(rnd, 5, d) }
                    add { pickGroup(rnd, 5, d) }
                    add { identify(rnd, animals, "con vật") }
                }
                Difficulty.HARD -> {
                    add { letter(rnd) }
                    add { digit(rnd) }
                    add { bigSmall(rnd) }
                    add { fact(rnd) }
                    add { oddOneOut(rnd) }
                    add { countHowMany(rnd, 10, d) }
                    add { sound(rnd) }
                }
            }
        }
        // q always stamps NORMAL, so the copy is what gives the returned question its real
        // difficulty.
        return gens.random(rnd).invoke().copy(difficulty = d)
    }

    // ----------------------------------------------------------------- helpers

    // First item of any picture list with this name, or null
    private fun find(name: String): Item? =
        (animals + fruits + vegetables + vehicles + things + body).firstOrNull { it.name == name }

    /**
     * Generators filter their tables with this so that the later find(...)!! on the same names
     * cannot fail.
     */
    private fun has(name: String) = find(name) != null

    /** Shuffle options, record where the correct one lands. */
    private fun q(
        text: String,
        names: List<String>,
        pics: List<String>,
        correctIdx: Int,
        why: String,
        speakOptions: Boolean,
        rnd: Random,
        stimulus: String? = null,
        speech: String? = null
    ): Question {
        // A random permutation of option positions. With order [2,0,3,1] and correctIdx 0, the
        // correct option lands at index 1. names and pics are reordered with the same permutation,
        // so they must be the same length and stay aligned.
        val order = names.indices.shuffled(rnd)
        // Arguments are positional, so their order must match Question's constructor.
        return Question(
            Subject.MAU_GIAO,
            0,
            Difficulty.NORMAL, // overwritten by caller
            text,
            order.map { names[it] },
            order.indexOf(correctIdx),
            why,
            order.map { pics[it] },
            stimulus,
            speech,
            speakOptions
        )
    }

    // 1. Point at the named thing/animal/fruit/vehicle (pure image+word match)
    private fun identify(rnd: Random, pool: List<Item>, kind: String): Question {
        // Shuffle then take keeps the four options distinct. The first one becomes the target, and
        // q moves it to a random position afterwards.
        val four = pool.shuffled(rnd).take(4)
        val target = four[0]
        return q(
            text = "Đâu là ${target.name}?",
            names = four.map { it.name },
            pics = four.map { IMG_EMOJI + it.emoji },
            correctIdx = 0,
            why = "Đây là ${target.name}.",
            speakOptions = false,
            rnd = rnd
        )
    }

    // 2. "Con nào kêu ..." — a sound, four animals, child's ear decides
    private fun sound(rnd: Random): Question {
        // Only animals whose picture survived filtering are kept, so up to four distinct animals
        // are drawn and the first one's sound becomes the question.
        val sets = sounds.filter { has(it.first) }.shuffled(rnd).take(4)
        val answer = sets[0]
        val names = sets.map { it.first }
        return q(
            text = "Con vật nào kêu “${answer.second}”?",
            names = names,
            pics = names.map { IMG_EMOJI + find(it)!!.emoji },
            correctIdx = 0,
            why = "${cap(answer.first)} kêu ${answer.second}.",
            speakOptions = true,
            rnd = rnd,
            speech = "Con vật nào kêu ${answer.second}?"
        )
    }

    // 3. Point at the colour
    private fun colourTile(rnd: Random, upTo: Int): Question {
        // upTo limits the palette to the first colours in the table. With 5, only the first five
        // colours can appear; four of them are picked and the first is the target.
        val four = colours.take(upTo).shuffled(rnd).take(4)
        val target = four[0]
        return q(
            text = "Đâu là ${target.name}?",
            names = four.map { it.name },
            pics = four.map { IMG_COLOUR + it.hex },
            correctIdx = 0,
            why = "Đây là ${target.name}.",
            speakOptions = false,
            rnd = rnd
        )
    }

    // 4. Fruit-colour link ("Cái nào màu đỏ?")
    private fun fruitColour(rnd: Random): Question {
        // Keeps only items that have a picture, including vegetables, since find also searches
        // that list.
        val avail = colourOf.filter { has(it.key) }
        val target = avail.keys.random(rnd)
        val adjective = avail.getValue(target)
        // three distractors with DIFFERENT colours
        val distract = avail.filter { it.value != adjective }
            .keys.shuffled(rnd).distinctBy { avail[it] }.take(3)
        // The distractors come from other colours only, and distinctBy keeps one item per colour,
        // so no distractor shares the target's colour or another distractor's. Shown the other
        // way, if the target is red, the options might be a red fruit plus one yellow, one orange
        // and one purple item.
        val names = listOf(target) + distract
        return q(
            text = "Cái nào $adjective?",
            names = names,
            pics = names.map { IMG_EMOJI + find(it)!!.emoji },
            correctIdx = 0,
            why = "${cap(target)} $adjective.",
            speakOptions = true,
            rnd = rnd
        )
    }

    // 5. Shape naming (renderer draws the shapes)
    private fun shape(rnd: Random, pool: List<Pair<String, String>>): Question {
        // Takes as many shapes as the pool holds, up to four. For the three easy shapes that gives
        // three.
        var four = pool.shuffled(rnd).take(minOf(4, pool.size))
        // Tops up from the full shape list with shapes not yet chosen. With the easy pool, one of
        // rect, star or heart is added, so there are always four options.
        if (four.size < 4) four = four + shapesMore.filter { it !in four }.shuffled(rnd).take(4 - four.size)
        val target = four[0]
        return q(
            text = "Đâu là ${target.second}?",
            names = four.map { it.second },
            pics = four.map { IMG_SHAPE + it.first + ":#F34949" },
            correctIdx = 0,
            why = "Đây là ${target.second}.",
            speakOptions = false,
            rnd = rnd
        )
    }

    // 6. Count 1..max emoji stimulus; four number words as answers
    private fun countHowMany(rnd: Random, max: Int, d: Difficulty): Question {
        val thing = countables.random(rnd)
        // n is from 1 to max inclusive, and the stimulus shows n copies of the emoji.
        val n = rnd.nextInt(1, max + 1)
        // up to three distractors besides n
        val others = (1..max).filter { it != n }.shuffled(rnd).take(3)
        // When max is 3, at most two numbers other than n exist. For n = 2 this gives [2,1,3], and
        // the next line adds 4 to make four options.
        var numbers = listOf(n) + others
        // Padding numbers above max never equal n. Those up to 10 are written as words and any
        // larger ones as digits.
        if (numbers.size < 4) numbers = numbers + (max + 1..max + 4).take(4 - numbers.size)
        return q(
            text = "Có mấy ${thing.name}?",
            names = numbers.map { num ->
                if (num in 0..numberWords.lastIndex) numberWords[num] else num.toString()
            },
            pics = numbers.map { IMG_TILE + it },
            correctIdx = 0,
            why = "Có ${numberWords[n]} ${thing.name}.",
            speakOptions = true,
            rnd = rnd,
            stimulus = IMG_GROUP + n + ":" + thing.emoji
        )
    }

    // 7. Point at the group with n items (options are emoji groups)
    private fun pickGroup(rnd: Random, max: Int, d: Difficulty): Question {
        val thing = countables.random(rnd)
        val n = rnd.nextInt(1, max + 1)
        // Widening the range to at least 1..4 guarantees three distinct wrong counts even when max
        // is 3. For n = 3 the others are drawn from 1, 2 and 4.
        val others = (1..maxOf(max, 4)).filter { it != n }.shuffled(rnd).take(3)
        val counts = listOf(n) + others
        return q(
            text = "Đâu là nhóm có ${numberWords[n]} ${thing.name}?",
            names = counts.map { "${numberWords[it]} ${thing.name}" },
            pics = counts.map { IMG_GROUP + it + ":" + thing.emoji },
            correctIdx = 0,
            why = "Nhóm này có ${numberWords[n]} ${thing.name}.",
            speakOptions = false,
            rnd = rnd
        )
    }

    // 8. Odd one out across groups
    private fun oddOneOut(rnd: Random): Question {
        // The group and the odd item come from two different categories, which makes the odd item
        // the only one outside the named group.
        val (groupName, groupPool) = categories.random(rnd)
        val (_, oddPool) = categories.filter { it.first != groupName }.random(rnd)
        val group = groupPool.shuffled(rnd).take(3)
        val odd = oddPool.random(rnd)
        // The odd item goes first to match correctIdx 0; q shuffles it in with the three group
        // items.
        val items = (listOf(odd.name) + group.map { it.name })
        val pics = (listOf(IMG_EMOJI + odd.emoji) + group.map { IMG_EMOJI + it.emoji })
        return q(
            text = "Cái nào không phải là $groupName?",
            names = items,
            pics = pics,
            correctIdx = 0,
            why = "${cap(odd.name)} không phải là $groupName.",
            speakOptions = true,
            rnd = rnd
        )
    }

    /**
     * A question, its correct picture item, the pool the wrong options are drawn from, and the
     * explanation text.
     */
    private class Fact(val q: String, val answer: Item, val pool: List<Item>, val why: String)

    // 9. Simple picture facts:
    //    "Xe nào chạy trên đường ray?" -> tàu hoả. "Cái gì bay trên trời?" -> máy bay. ...
    private val facts: List<Fact> by lazy {
        /**
         * Built lazily, on the first call to fact, from the filtered picture lists.
         */
        buildList {
            fun f(q: String, answer: String, pool: List<Item>, why: String) {
                // A fact whose answer has no picture is skipped instead of being added.
                val a = find(answer) ?: return
                add(Fact(q, a, pool, why))
            }
            f("Xe nào chạy trên đường ray?", "tàu hoả", vehicles, "Tàu hoả chạy trên đường ray.")
            f("Cái gì bay trên trời?", "máy bay", vehicles.filter { it.name != "trực thăng" }, "Máy bay bay trên trời.")
            f("Xe nào chở người bị ốm đến bệnh viện?", "xe cứu thương", vehicles, "Xe cứu thương chở người ốm đến bệnh viện.")
            f("Xe nào đi dập lửa khi có cháy?", "xe cứu hoả", vehicles, "Xe cứu hoả đi dập lửa.")
            f("Cái gì đi trên biển?", "tàu thuỷ", vehicles, "Tàu thuỷ đi trên biển.")
            f("Trời mưa, con cần mang gì khi ra ngoài?", "cái ô", things, "Trời mưa thì mang ô cho khỏi ướt.")
            f("Con dùng gì để cắt giấy?", "cái kéo", things, "Con dùng kéo để cắt giấy.")
            f("Con dùng gì để viết, để vẽ?", "bút chì", things, "Con dùng bút chì để viết và vẽ.")
            f("Con xem giờ bằng cái gì?", "đồng hồ", things, "Đồng hồ cho con biết mấy giờ rồi.")
            f("Con dùng gì để mở cửa?", "chìa khoá", things, "Chìa khoá dùng để mở cửa.")
            f("Con nghe bằng gì?", "cái tai", body, "Con nghe bằng tai.")
            f("Con ngửi bằng gì?", "cái mũi", body, "Con ngửi bằng mũi.")
            f("Con nhìn bằng gì?", "đôi mắt", body, "Con nhìn bằng mắt.")
            // animals as facts
            val dưới = listOf("con cá", "con cua", "con bạch tuộc", "con cá voi")
            // Each water animal becomes its own fact. The pool excludes every listed water animal
            // and the turtle, frog and duck, so none of the wrong options could also be a right
            // answer.
            dưới.forEach { a ->
                f("Con vật nào sống dưới nước?", a,
                    animals.filter { it.name !in dưới && it.name !in listOf("con rùa", "con ếch", "con vịt") },
                    "${cap(a)} sống dưới nước.")
            }
            // The same scheme for flying animals. The chicken and duck are kept out of the pool
            // along with the other fliers.
            val bay = listOf("con chim", "con ong", "con bướm")
            bay.forEach { a ->
                f("Con vật nào biết bay?", a,
                    animals.filter { it.name !in bay && it.name != "con gà" && it.name != "con vịt" },
                    "${cap(a)} biết bay.")
            }
        }
    }

    /**
     * Uppercases only the first character, to start the explanation sentence, for example "Con mèo
     * kêu meo meo."
     */
    private fun cap(s: String) = s.replaceFirstChar { it.uppercase() }

    // Which one of four: the right answer plus three others from the fact's pool
    private fun fact(rnd: Random): Question {
        // All facts are equally likely. The water and flying animals each add one entry per
        // answer, so those questions come up more often.
        val fact = facts.random(rnd)
        // Removing the answer by name keeps it from appearing twice among the options.
        val others = fact.pool.filter { it.name != fact.answer.name }.shuffled(rnd).take(3)
        val four = listOf(fact.answer) + others
        return q(
            text = fact.q,
            names = four.map { it.name },
            pics = four.map { IMG_EMOJI + it.emoji },
            correctIdx = 0,
            why = fact.why,
            speakOptions = true,
            rnd = rnd
        )
    }

    /**
     * Relative size ranks: only their order matters, and a higher number means bigger. Equal
     * ranks, such as the two 5s, can tie.
     */
    private val sizes = listOf("con voi" to 6, "con ngựa" to 5, "con bò" to 5, "con hổ" to 4,
        "con chó" to 3, "con mèo" to 2, "con thỏ" to 2, "con chuột" to 1, "con ong" to 0)

    // 10. To nhất / nhỏ nhất among four animals
    private fun bigSmall(rnd: Random): Question {
        // Chooses at random whether to ask for the biggest or the smallest animal.
        val big = rnd.nextBoolean()
        val available = sizes.filter { has(it.first) }
        // re-roll until exactly one extreme (no tie)
        var four: List<Pair<String, Int>>
        // Draws again until the extreme rank occurs only once. For example, ranks [5,5,2,1] asking
        // for the biggest tie at 5 and are redrawn, while asking for the smallest they pass with
        // 1.
        do {
            four = available.shuffled(rnd).take(4)
            val extreme = if (big) four.maxOf { it.second } else four.minOf { it.second }
            val tie = four.count { it.second == extreme } > 1
        } while (tie)
        // Because the extreme is unique after the loop, maxBy or minBy returns the only correct
        // animal.
        val answer = if (big) four.maxBy { it.second } else four.minBy { it.second }
        // Puts the answer first for correctIdx 0. The pairs are distinct, so filtering with !=
        // removes only the answer.
        val names = listOf(answer.first) + four.filter { it != answer }.map { it.first }
        val word = if (big) "to nhất" else "nhỏ nhất"
        return q(
            text = "Con vật nào $word?",
            names = names,
            pics = names.map { IMG_EMOJI + find(it)!!.emoji },
            correctIdx = 0,
            why = "${cap(answer.first)} $word.",
            speakOptions = true,
            rnd = rnd
        )
    }

    /**
     * Letters that can be shown as tile options; four distinct ones are drawn per question.
     */
    private val letters = listOf("A", "Ă", "Â", "B", "C", "D", "Đ", "E", "Ê", "G",
        "H", "I", "K", "L", "M", "N", "O", "Ô", "Ơ", "P", "Q", "R", "S", "T", "U", "Ư", "V", "X", "Y")

    /**
     * Spoken forms for speech output. Letters not listed are said as their lowercase form followed
     * by "ờ", so "B" becomes "bờ".
     */
    private fun letterSpeech(l: String) = when (l) {
        "Y" -> "i dài"
        "Ă" -> "á"; "Â" -> "ớ"; "Ê" -> "ê"; "Ô" -> "ô"; "Ư" -> "ư"; "Ơ" -> "ơ"
        "Đ" -> "đờ"
        "E" -> "e"; "I" -> "i"; "U" -> "u"; "O" -> "o"; "A" -> "a"
        else -> l.lowercase() + "ờ"
    }

    // 11. Letter familiarisation (wide): "Đâu là chữ A?" + spoken letter name
    private fun letter(rnd: Random): Question {
        // The first letter drawn is the target. The displayed text shows the letter itself, while
        // speech uses its spoken form.
        val four = letters.shuffled(rnd).take(4)
        val target = four[0]
        return q(
            text = "Đâu là chữ $target?",
            names = four.map { "chữ $it" },
            pics = four.map { IMG_TILE + it },
            correctIdx = 0,
            why = "Đây là chữ $target.",
            speakOptions = false,
            rnd = rnd,
            speech = "Đâu là chữ ${letterSpeech(target)}?"
        )
    }

    // 12. Digit familiarisation (wide 0-9)
    private fun digit(rnd: Random): Question {
        // Four distinct digits from 0 to 9; the first is the target.
        val four = (0..9).shuffled(rnd).take(4)
        val target = four[0]
        // target is at most 9, so it always indexes into numberWords, and the word is used only in
        // the spoken version.
        val word = numberWords[target]
        return q(
            text = "Đâu là số $target?",
            names = four.map { "số $it" },
            pics = four.map { IMG_TILE + it },
            correctIdx = 0,
            why = "Đây là số $target.",
            speakOptions = false,
            rnd = rnd,
            speech = "Đâu là số $word?"
        )
    }
}

/*
 * Builds a name by joining a random adjective and noun, eight of each, giving 64 combinations;
 * passing a seeded Random makes the output repeatable.
 */
package cn.brisaren.call

import java.security.SecureRandom
import java.util.Random

object FriendlyDeviceNameGenerator {
    private val adjectives = listOf("飞翔的", "可爱的", "安静的", "闪亮的", "勇敢的", "温柔的", "幸运的", "快乐的")
    private val nouns = listOf("菠萝", "番茄", "小鹿", "云朵", "月亮", "海豚", "橘子", "星星")

    fun generate(random: Random = SecureRandom()): String =
        adjectives[random.nextInt(adjectives.size)] + nouns[random.nextInt(nouns.size)]
}

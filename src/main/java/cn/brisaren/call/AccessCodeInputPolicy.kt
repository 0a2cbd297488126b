/*
 * Filters access-code input down to its first four digits, and allows submission only when four
 * remain, e.g. "12a345" becomes "1234".
 */
package cn.brisaren.call

object AccessCodeInputPolicy {
  fun sanitize(value: String): String {
    return buildString {
      for (character in value) {
        if (character.isDigit()) {
          append(character)
        }
      }
    }.take(4)
  }

  fun canSubmit(value: String): Boolean {
    return sanitize(value).length == 4
  }
}

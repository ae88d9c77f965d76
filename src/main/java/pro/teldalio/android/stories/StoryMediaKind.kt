/*
 * Lists the four media kinds a StoryItem's kind field can take.
 */
package pro.teldalio.android.stories

enum class StoryMediaKind {
  TEXT,
  IMAGE,
  VIDEO,
  UNSUPPORTED
}

/*
 * Possible load outcomes for a stories feed, including in progress.
 */
package pro.teldalio.android.stories

enum class StoriesLoadState {
    LOADING, READY, EMPTY, UNAVAILABLE, ERROR
}

/*
 * Contract for reading a profile's stories, resuming from an optional state string.
 */
package pro.teldalio.android.stories

import pro.teldalio.android.data.Profile

interface StoriesFeedReader {
    fun supports(profile: Profile): Boolean
    suspend fun read(profile: Profile, state: String?, next: Boolean): StoriesReadResult
}

package pro.teldalio.android.stories

import kotlinx.serialization.json.JsonObject
import pro.teldalio.android.data.Profile

/** /maxapi/sync/stories/my/get — our own stories. */
internal suspend fun fetchOwnStories(api: StoriesReadApi, profile: Profile): JsonObject =
    api.get(profile, "/maxapi/sync/stories/my/get")

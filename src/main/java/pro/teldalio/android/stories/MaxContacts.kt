package pro.teldalio.android.stories

import pro.teldalio.android.data.Profile

/** Fetches the MAX contacts map for the profile. */
internal suspend fun fetchMaxContacts(api: StoriesReadApi, profile: Profile) =
    api.maxContacts(profile)

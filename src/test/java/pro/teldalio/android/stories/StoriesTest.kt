package pro.teldalio.android.stories

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.stubs.StubServer

/** The stories jobs against stubs/server (stubs/hosts, stubs/tls), with the seed's TG and MAX profiles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoriesTest {
    private val base = "https://messenger-api.example"

    private fun signIn(): Pair<TeldalioApi, List<Profile>> = runBlocking {
        val api = TeldalioApi(base, TeldalioApi(base).login("demo@teldalio.example", "teldalio-demo"))
        api to api.active().first
    }

    private suspend fun <T> Flow<T>.reach(test: (T) -> Boolean): T = withTimeout(20_000) { first(test) }

    private suspend fun StoriesFeedCoordinator.loaded(): StoriesFeedSnapshot = state.reach { !it.refreshing }

    private fun withFeed(block: suspend CoroutineScope.(TeldalioApi, List<Profile>, StoriesFeedCoordinator) -> Unit) = runBlocking {
        val (api, profiles) = signIn()
        val feed = StoriesFeedCoordinator(this)
        feed.configure("demo", 1, profiles, StoriesReadApi(api))
        feed.foreground(true)
        try {
            block(api, profiles, feed)
        } finally {
            feed.close()
        }
    }

    @Test
    fun theFeedOfTheTgAndMaxProfilesLoadsAndPages() = withFeed { _, _, feed ->
        val first = feed.loaded()
        assertEquals(StoriesLoadState.READY, first.feed.state)
        // WZ stories can only be published, so that profile reports the feed unavailable.
        assertEquals(StoriesLoadState.UNAVAILABLE, first.profileStates["prof-wz-sales"])
        assertEquals(listOf("Мария К.", "Дмитрий"), first.feed.authors.map { it.name })
        assertTrue(first.hasMore)
        feed.loadMore()
        val second = feed.loaded()
        // The TG profile's next page brings its own author; MAX had a single page.
        assertEquals(listOf("Мария К.", "Telegram поддержка", "Дмитрий"), second.feed.authors.map { it.name })
        assertTrue(second.feed.authors[1].own)
        assertFalse(second.hasMore)
    }

    @Test
    fun openingAStoryResolvesItsMediaAndMarksItViewedAndLikeAndReplyAreAcknowledged() = withFeed { api, profiles, feed ->
        val interactions = StoriesInteractions(this, feed)
        interactions.configure("demo", 1, profiles, StoriesReadApi(api))
        fun story(name: String, protected: Boolean = false) = feed.state.value.feed.authors.first { it.name == name }.items.first { it.protected == protected }
        feed.loaded()
        val open = story("Мария К.")
        interactions.media(open)
        val media = interactions.states.reach { it[open.key]?.media != null }.getValue(open.key).media!!
        assertEquals(StoryMediaKind.IMAGE, media.kind)
        assertFalse(media.viewOnly)
        api.client.newCall(Request.Builder().url(media.url).build()).execute().use { assertTrue(it.isSuccessful) }
        interactions.viewed(open)
        feed.state.reach { story("Мария К.").viewed == true }

        // A protected story streams through the server's view endpoint with the profile token.
        val protected = story("Мария К.", protected = true)
        interactions.media(protected)
        val stream = interactions.states.reach { it[protected.key]?.media != null }.getValue(protected.key).media!!
        assertTrue(stream.viewOnly && "/tapi/sync/stories/media/view" in stream.url)
        val request = Request.Builder().url(stream.url).apply { stream.headers.forEach { (k, v) -> header(k, v) } }.build()
        api.client.newCall(request).execute().use { assertTrue(it.isSuccessful) }

        interactions.like(open)
        feed.state.reach { story("Мария К.").liked == true }
        interactions.reply(open, "  Отличное утро!  ")
        val replied = interactions.states.reach { it[open.key]?.replyRevision == 1L }.getValue(open.key)
        assertNull(replied.actionError)

        // MAX stories are resolved, marked and liked through the /maxapi/sync/story endpoints.
        val max = story("Дмитрий")
        interactions.media(max)
        interactions.states.reach { it[max.key]?.media != null }
        interactions.viewed(max)
        interactions.like(max)
        feed.state.reach { story("Дмитрий").let { it.viewed == true && it.liked == true } }
        assertTrue(interactions.states.value.values.all { it.readError == null && it.actionError == null })
    }

    @Test
    fun publishingIsQueuedThenPublishedAfterTaskPolling() = runBlocking {
        val (api, profiles) = signIn()
        val recorded = mutableListOf<StoriesPublisher.State?>()
        val tg = profiles.first { it.platform == "tg" }
        val max = profiles.first { it.platform == "max" }
        val published = mutableListOf<String>()
        val publisher = StoriesPublisher(
            StoriesApi(api), this, { true },
            persist = { recorded += it[tg.uuid] },
            pollDelayMillis = 50,
            onPublished = { published += it.uuid },
        )
        // TG takes only JPEG and PNG links: the draft is refused before anything is sent.
        publisher.publish(tg, StoryDraft(url = "https://messenger-api.example/img/clip.gif"))
        assertEquals("Для Telegram поддерживаются ссылки на JPEG и PNG", publisher.states.value.getValue(tg.uuid).error)
        publisher.clear(tg)

        publisher.publish(tg, StoryDraft(url = "https://messenger-api.example/img/4CAF50.png", caption = "Новинка"))
        val done = publisher.states.reach { it[tg.uuid]?.result is StoryPublishResult.Published }.getValue(tg.uuid)
        val results = recorded.mapNotNull { it?.result }
        val queued = results.first() as StoryPublishResult.Queued
        assertTrue(results.indexOf(queued) < results.indexOfFirst { it is StoryPublishResult.Published })
        assertFalse(done.checking)

        // MAX publishes at once, with no task to poll.
        publisher.publish(max, StoryDraft(url = "https://messenger-api.example/img/2196F3.png"))
        publisher.states.reach { it[max.uuid]?.result is StoryPublishResult.Published }
        assertEquals(listOf(tg.uuid, max.uuid), published)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StubServer.ensureStarted()
    }
}

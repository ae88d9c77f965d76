package pro.teldalio.android.stories

import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.teldalio.android.await
import pro.teldalio.android.signedInViewModel
import pro.teldalio.stubs.StubServer

/** The stories jobs through the signed-in view model (its feed, interactions and publisher), with the seed's TG and MAX profiles. */
@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    /** Signs in and brings the stories strip to the foreground, as the chat list does. */
    private fun signedIn() = signedInViewModel().also { vm ->
        vm.storiesFeed.foreground(true)
        await("the stories feed") { vm.storiesFeed.state.value.let { !it.refreshing && it.feed.authors.isNotEmpty() } }
    }

    @Test
    fun theFeedOfTheTgAndMaxProfilesLoadsAndPages() {
        val feed = signedIn().storiesFeed
        val first = feed.state.value
        assertEquals(StoriesLoadState.READY, first.feed.state)
        // WZ stories can only be published, so that profile reports the feed unavailable.
        assertEquals(StoriesLoadState.UNAVAILABLE, first.profileStates["prof-wz-sales"])
        assertEquals(listOf("Мария К.", "Дмитрий"), first.feed.authors.map { it.name })
        assertTrue(first.hasMore)
        feed.loadMore()
        await("the next page") { feed.state.value.let { !it.refreshing && !it.hasMore } }
        // The TG profile's next page brings its own author; MAX had a single page.
        val second = feed.state.value
        assertEquals(listOf("Мария К.", "Telegram поддержка", "Дмитрий"), second.feed.authors.map { it.name })
        assertTrue(second.feed.authors[1].own)
    }

    @Test
    fun openingAStoryResolvesItsMediaAndMarksItViewedAndLikeAndReplyAreAcknowledged() {
        val vm = signedIn()
        val interactions = vm.storiesInteractions
        fun story(name: String, protected: Boolean = false) = vm.storiesFeed.state.value.feed.authors.first { it.name == name }.items.first { it.protected == protected }
        fun media(story: StoryItem): StoryResolvedMedia {
            interactions.media(story)
            await("the media of ${story.key}") { interactions.states.value[story.key]?.media != null }
            return interactions.states.value.getValue(story.key).media!!
        }
        val open = story("Мария К.")
        val image = media(open)
        assertEquals(StoryMediaKind.IMAGE, image.kind)
        assertFalse(image.viewOnly)
        vm.api.client.newCall(Request.Builder().url(image.url).build()).execute().use { assertTrue(it.isSuccessful) }
        interactions.viewed(open)
        await("the story viewed") { story("Мария К.").viewed == true }

        // A protected story streams through the server's view endpoint with the profile token.
        val stream = media(story("Мария К.", protected = true))
        assertTrue(stream.viewOnly && "/tapi/sync/stories/media/view" in stream.url)
        val request = Request.Builder().url(stream.url).apply { stream.headers.forEach { (k, v) -> header(k, v) } }.build()
        vm.api.client.newCall(request).execute().use { assertTrue(it.isSuccessful) }

        interactions.like(open)
        await("the like") { story("Мария К.").liked == true }
        interactions.reply(open, "  Отличное утро!  ")
        await("the reply") { interactions.states.value[open.key]?.replyRevision == 1L }
        assertNull(interactions.states.value.getValue(open.key).actionError)

        // MAX stories are resolved, marked and liked through the /maxapi/sync/story endpoints.
        val max = story("Дмитрий")
        media(max)
        interactions.viewed(max)
        interactions.like(max)
        await("the MAX story viewed and liked") { story("Дмитрий").let { it.viewed == true && it.liked == true } }
        assertTrue(interactions.states.value.values.all { it.readError == null && it.actionError == null })
    }

    @Test
    fun publishingIsQueuedThenPublishedAfterTaskPolling() {
        val vm = signedIn()
        val (tg, max) = listOf("tg", "max").map { platform -> vm.state.value.profiles.first { it.platform == platform } }
        val publisher = vm.storiesPublisher()
        // TG takes only JPEG and PNG links: the draft is refused before anything is sent.
        publisher.publish(tg, StoryDraft(url = "https://messenger-api.example/img/clip.gif"))
        assertEquals("Для Telegram поддерживаются ссылки на JPEG и PNG", publisher.states.value.getValue(tg.uuid).error)
        publisher.clear(tg)

        publisher.publish(tg, StoryDraft(url = "https://messenger-api.example/img/4CAF50.png", caption = "Новинка"))
        await("the queued story") { publisher.states.value[tg.uuid]?.result is StoryPublishResult.Queued }
        await("the published story") { publisher.states.value[tg.uuid]?.result is StoryPublishResult.Published }
        assertFalse(publisher.states.value.getValue(tg.uuid).checking)

        // MAX publishes at once, with no task to poll.
        publisher.publish(max, StoryDraft(url = "https://messenger-api.example/img/2196F3.png"))
        await("the MAX story") { publisher.states.value[max.uuid]?.result is StoryPublishResult.Published }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StubServer.ensureStarted()
    }
}

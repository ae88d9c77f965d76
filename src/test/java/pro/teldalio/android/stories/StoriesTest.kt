package pro.teldalio.android.stories

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import pro.teldalio.android.AppRule
import pro.teldalio.android.AppStart
import pro.teldalio.android.await
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.release
import pro.teldalio.android.signIn
import pro.teldalio.android.viewModel

/** The stories jobs from MainActivity's chat list (its strip, the viewer, the view model's feed and publisher), with the seed's TG and MAX profiles. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = AppStart.SCREEN)
class StoriesTest {
    @get:Rule val rule: AppRule = AppStart.appRule()

    @After fun release() = rule.release()

    /** Signs in; the chat list brings the stories strip to the foreground. */
    private fun signedIn(): TeldalioViewModel {
        rule.signIn(AppStart.DEMO_EMAIL, AppStart.DEMO_PASSWORD)
        return rule.activity.viewModel().also { vm ->
            await("the stories feed") { vm.storiesFeed.state.value.let { !it.refreshing && it.feed.authors.isNotEmpty() } }
        }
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

    /** Lets the app run (main looper and frames) until [done] holds. */
    private fun until(done: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); done() }

    @Test
    fun aStoryOpenedFromTheStripIsMarkedSeenAndTakesALikeAndAReply() {
        val vm = signedIn()
        val tg = vm.state.value.profiles.first { it.uuid == "prof-tg-support" }
        fun onServer() = (runBlocking { StoriesReadApi(vm.api).read(tg, null, false) } as StoriesReadResult.Success)
            .authors.first { it.name == "Мария К." }.items.first { it.id == "11" }
        rule.onAllNodes(hasContentDescription("Мария К., непросмотренные истории"))[0].performClick()
        // The viewer shows story 11 («Утро») and, once its image is loaded, marks it seen with no other step.
        rule.onNodeWithText("Утро").assertExists()
        until { onServer().viewed == true }
        rule.onNodeWithTag("stories.viewer.like").performClick()
        until { onServer().liked == true }
        val key = onServer().key
        rule.onNodeWithTag("stories.viewer.reply").performTextInput("Отличное утро!")
        rule.onNodeWithTag("stories.viewer.send").performClick()
        until { vm.storiesInteractions.states.value[key]?.replyRevision == 1L }
    }

    @Test
    fun aProtectedStoryStreamsWithTheProfileTokenAndMaxStoriesGoThroughTheMaxEndpoints() {
        val vm = signedIn()
        val interactions = vm.storiesInteractions
        fun story(name: String, protected: Boolean = false) = vm.storiesFeed.state.value.feed.authors.first { it.name == name }.items.first { it.protected == protected }
        fun media(story: StoryItem): StoryResolvedMedia {
            interactions.media(story)
            await("the media of ${story.key}") { interactions.states.value[story.key]?.media != null }
            return interactions.states.value.getValue(story.key).media!!
        }
        // A protected story streams through the server's view endpoint with the profile token.
        val stream = media(story("Мария К.", protected = true))
        assertTrue(stream.viewOnly && "/tapi/sync/stories/media/view" in stream.url)
        val request = Request.Builder().url(stream.url).apply { stream.headers.forEach { (k, v) -> header(k, v) } }.build()
        vm.api.client.newCall(request).execute().use { assertTrue(it.isSuccessful) }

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
}

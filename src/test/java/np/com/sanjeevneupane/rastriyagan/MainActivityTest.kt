/*
 * Drives MainActivity under Robolectric through its player buttons, options menu and about dialog,
 * checking labels, the seek bar and the intents and dialogs it starts. Before each test, start()
 * registers a 185,000 ms length for the raw anthem resource, keeps the shadow of each player as it
 * is created, sets the activity up and calls launch(), which reads the activity and makes the
 * player assert on refused calls. Time moves only when a test idles the main looper, so positions
 * and queued tasks are checked at exact virtual times.
 */
package np.com.sanjeevneupane.rastriyagan

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.service.controls.ControlsProviderService
import android.webkit.WebView
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val pkg = "np.com.sanjeevneupane.rastriyagan"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Filled by the create listener with the newest player's shadow; it stays null until the
     * activity makes a player, so launch() fails on it if setup() created none.
     */
    private var player: ShadowMediaPlayer? = null

    /**
     * The media length and the create listener are registered before the activity is built,
     * because the activity makes its player during setup(); the URI key must match the source the
     * activity sets.
     */
    @Before
    fun start() {
        // The placeholder recording lasts 3 min 5 s as far as Robolectric's player knows.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://$pkg/${R.raw.national_anthem}"),
            ShadowMediaPlayer.MediaInfo(185_000, 0)
        )
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        launch()
    }

    private fun launch() {
        // controller.get() returns the current instance, which changes after recreate(), so a test
        // that recreates must call launch() again.
        activity = controller.get()
        // From here a call in a state that a device refuses fails the test instead of being ignored.
        player!!.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * span, so repeating delayed posts run as often as they would in real time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun select(id: Int) {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.findItem(id))
    }
    /**
     * Counts the messages waiting on the main looper, delayed ones included.
     */
    private fun queued() = Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).internalGetSize()
    private val seekBar get() = activity.findViewById<SeekBar>(R.id.seekBar)

    @Test
    fun opensWithItsScreen() {
        assertEquals("राष्ट्रिय गान", text(R.id.textView4))
        assertEquals("Play", text(R.id.button))
        assertFalse(activity.findViewById<Button>(R.id.button2).isEnabled)
        assertNotNull(activity.findViewById<AdView>(R.id.adView))
        // The stand-in has no ad network, so the interstitial load is answered with a failure.
        assertTrue(ShadowLog.getLogsForTag(ControlsProviderService.TAG).any { it.msg.startsWith("No ad network") })
    }

    @Test
    fun playPausesAndEnds() {
        click(R.id.button)
        assertEquals("Pause", text(R.id.button))
        assertTrue(activity.findViewById<Button>(R.id.button2).isEnabled)
        // 185,000 ms is 185 s, which is 3 × 60 + 5.
        assertEquals("3 min, 5 sec", text(R.id.textView3))
        assertEquals(185_000, seekBar.max)
        // At 61.5 s the label shows whole seconds (61 s is 1 min 1 sec), and the progress may
        // trail by up to 500 ms because it moves only when a refresh runs.
        idle(61_500)
        assertEquals("1 min, 1 sec", text(R.id.textView2))
        assertTrue(seekBar.progress in 61_000..61_500)
        val ticking = queued()
        click(R.id.button)
        assertEquals("Play", text(R.id.button))
        click(R.id.button)
        assertEquals("Pause", text(R.id.button))
        idle(3_000) // until the toasts are gone
        assertEquals(ticking, queued()) // one refresh task, however often play is pressed
        // Pausing and playing took no virtual time, so the position here is about 64,500 ms;
        // another 125,000 ms passes the 185,000 ms end, and the button goes back to Play.
        idle(125_000)
        assertEquals("Play", text(R.id.button))
    }

    @Test
    fun stopGoesBackToTheStart() {
        click(R.id.button)
        idle(5_000)
        click(R.id.button2)
        assertTrue(ShadowLog.getLogsForTag("TAG").any { it.msg == "Plese connect to the Internet" })
        assertEquals(0, seekBar.progress)
        assertEquals("0 min, 0 sec", text(R.id.textView2))
        assertFalse(activity.findViewById<Button>(R.id.button2).isEnabled)
        assertEquals("Play", text(R.id.button))
        click(R.id.button)
        assertEquals("Pause", text(R.id.button))
        // Robolectric's player keeps its position through stop(), so this checks only that it moves.
        val from = seekBar.progress
        idle(1_000)
        assertTrue(seekBar.progress > from)
    }

    @Test
    fun recreatingReleasesThePlayerAndKeepsTheRange() {
        click(R.id.button)
        val first = player!!
        controller.recreate()
        launch()
        // END is the state that release() leaves a player in, so the recreated screen must have
        // released the first player.
        assertEquals(ShadowMediaPlayer.State.END, first.state)
        // The first player still asserts from the earlier launch(), so any refused call that the
        // old screen made on it after release would fail during this idle.
        idle(1_000) // the old screen's refresh task is gone with it
        click(R.id.button)
        assertEquals(185_000, seekBar.max)
    }

    @Test
    fun sharesTheStoreLink() {
        select(R.id.share_app)
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://play.google.com/store/apps/details?id=$pkg", send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("नेपालकाे राष्ट्रिय गान"))
    }

    @Test
    fun ratesInTheStore() {
        select(R.id.rate_app)
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=$pkg"), intent.data)
    }

    @Test
    fun aboutShowsThePageAndCloses() {
        select(R.id.about_app)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val page = "file:///android_asset/aboutapp.htm"
        // lastLoadedUrl shows only what the WebView was asked to load, so the next line separately
        // checks that the asset exists; open() throws when it does not.
        assertEquals(page, shadowOf(dialog.findViewById<WebView>(R.id.web_dialog)).lastLoadedUrl)
        assertTrue(activity.assets.open("aboutapp.htm").reader().readText().contains("national anthem"))
        dialog.findViewById<Button>(R.id.close_button).performClick()
        assertFalse(dialog.isShowing)
    }
}

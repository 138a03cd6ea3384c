/*
 * Plays one bundled audio track with a Play/Pause toggle and a Stop button, and shows the total
 * length, the elapsed time and a seek bar. While playing, a Handler loop refreshes the elapsed
 * time and seek bar. onCreate creates the single MediaPlayer, wires both buttons and starts
 * loading a banner ad and an interstitial ad, which the Stop button uses through showInterstitial.
 * The player, the handler and the local time variables are shared by the listeners and the loop.
 * The options menu shares a store link, opens the store listing, or shows a bundled HTML page in a
 * dialog.
 */
package np.com.sanjeevneupane.rastriyagan

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.service.controls.ControlsProviderService
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.io.IOException
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    var myInterstial: InterstitialAd? = null
    /**
     * Built with no Looper argument, so it binds to the thread running the activity's
     * construction, the main thread. Its posted runnables can therefore update views directly.
     */
    private val myHandler = Handler()
    /**
     * Assigned in onCreate. onDestroy assumes it was set and calls release on it.
     */
    private lateinit var mediaPlayer: MediaPlayer

    override fun onDestroy() {
        super.onDestroy()
        // Pending callbacks are removed before the player is released, so the refresh loop never
        // reads a released player.
        myHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        /**
         * Lives in the companion, so it outlasts this activity instance. onCreate sets it back to
         * 0, so the first start of each new screen sets seek_bar.max.
         */
        var oneTimeOnly = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Both hold milliseconds as Double and are captured by the listeners and the loop.
        // startTime is rewritten on every tick.
        var startTime = 0.0
        var finalTime = 0.0
        val pause = findViewById<View>(R.id.button) as Button
        val stop = findViewById<View>(R.id.button2) as Button
        findViewById<View>(R.id.imageView) as ImageView
        val leftTime = findViewById<View>(R.id.textView2) as TextView
        val totalLength = findViewById<View>(R.id.textView3) as TextView
        val song = findViewById<View>(R.id.textView4) as TextView
        song.text = "राष्ट्रिय गान"
        // create hands back a player that is already prepared, so the first start needs no prepare
        // call. After a stop, the Stop listener has to prepare it again.
        mediaPlayer = MediaPlayer.create(this, R.raw.national_anthem)
        val seek_bar = findViewById<View>(R.id.seekBar) as SeekBar
        seek_bar.isClickable = false
        oneTimeOnly = 0
        // Stop is enabled only by a start and disabled again by pause or stop, so Stop is
        // clickable only while playback is running.
        stop.isEnabled = false

        val mAdView = findViewById<View>(R.id.adView) as AdView
        val adRequest: AdRequest = AdRequest.Builder().build()

        mAdView.loadAd(adRequest)

        // myInterstial stays null until this load succeeds and goes back to null on failure or
        // once it is shown. showInterstitial depends on that.
        InterstitialAd.load(
                this,
                getString(R.string.ad_unit_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        myInterstial = interstitialAd
                        Log.i(ControlsProviderService.TAG, "onAdLoaded")
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.i(ControlsProviderService.TAG, loadAdError.message)
                        myInterstial = null
                    }
                }
        )


        pause.setOnClickListener {
            // The toggle branches on the player's own state, not on the button text.
            if (mediaPlayer.isPlaying) {
                Toast.makeText(applicationContext, "Pausing sound", Toast.LENGTH_SHORT).show()
                mediaPlayer.pause()
                stop.isEnabled = false
                pause.isEnabled = true
                pause.text = "Play"
            } else {
                Toast.makeText(applicationContext, "Playing sound", Toast.LENGTH_SHORT).show()
                mediaPlayer.start()
                stop.isEnabled = true
                pause.text = "Pause"
                finalTime = mediaPlayer.duration.toDouble()
                // After a pause this is the paused position, so playback and the labels resume
                // from there rather than from zero.
                startTime = mediaPlayer.currentPosition.toDouble()
                if (oneTimeOnly == 0) {
                    // The seek bar uses milliseconds for both max and progress, so the bar fills
                    // in step with the position.
                    seek_bar.max = finalTime.toInt()
                    oneTimeOnly = 1
                }
                // This splits milliseconds into whole minutes and leftover seconds. For 125,400
                // ms, toMinutes gives 2 and toSeconds gives 125. Then 125 − 120 leaves 5, and the
                // label reads "2 min, 5 sec".
                totalLength.text = String.format(
                        "%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(finalTime.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(finalTime.toLong()) -
                                TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(finalTime.toLong())
                                )
                )
                leftTime.text = String.format(
                        "%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(startTime.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(startTime.toLong()) -
                                TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(startTime.toLong())
                                )
                )
                seek_bar.progress = startTime.toInt()
                // Refreshes the elapsed time and seek bar every 100 ms by re-posting itself on
                // myHandler. Each start removes the earlier one first, and onDestroy removes it.
                myHandler.removeCallbacksAndMessages(null)
                myHandler.postDelayed(object : Runnable {
                    override fun run() {
                        startTime = mediaPlayer.currentPosition.toDouble()
                        leftTime.text = String.format(
                                "%d min, %d sec",
                                TimeUnit.MILLISECONDS.toMinutes(startTime.toLong()),
                                TimeUnit.MILLISECONDS.toSeconds(startTime.toLong()) -
                                        TimeUnit.MINUTES.toSeconds(
                                                TimeUnit.MILLISECONDS.toMinutes(startTime.toLong())
                                        )
                        )
                        seek_bar.progress = startTime.toInt()
                        // Nothing stops the loop on pause or completion. It keeps re-reading the
                        // unchanged position until the next start clears it or onDestroy does.
                        myHandler.postDelayed(this, 100)
                    }
                }, 100)
                // Setting this listener replaces the previous one, so re-registering on each start
                // leaves just one. Completion only resets the label and progress, so Stop stays
                // enabled.
                mediaPlayer.setOnCompletionListener {
                    pause.text = "Play"
                    // startTime here is the value from the last tick, not a fresh read of the
                    // position.
                    seek_bar.progress = startTime.toInt()
                }
            }
        }
        // The `stop` button tries the interstitial first, then resets the position to zero and
        // turns the `pause` toggle back into "Play".
        stop.setOnClickListener {
            showInterstitial()
            Toast.makeText(applicationContext, "Stopped sound", Toast.LENGTH_SHORT).show()
            // After stop the player is in the Stopped state, where start is not allowed. The
            // prepare below returns it to Prepared at position 0, so the next Play begins from the
            // start.
            mediaPlayer.stop()
            seek_bar.progress = 0
            try {
                mediaPlayer.prepare()
            } catch (e: IOException) {
                // A failed prepare is only printed, and the listener carries on updating the
                // buttons and labels.
                e.printStackTrace()
            }
            stop.isEnabled = false
            pause.isEnabled = true
            pause.text = "Play"
            if (oneTimeOnly == 0) {
                seek_bar.max = 0
                oneTimeOnly = 1
            }
            // Zero goes through the same formula and shows "0 min, 0 sec".
            leftTime.text = String.format(
                    "%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(0),
                    TimeUnit.MILLISECONDS.toSeconds(0) -
                            TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(0)
                            )
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.share_app -> {
                // The link is built from this app's own package name, so it follows whatever
                // package the build uses.
                val appPackage = "https://play.google.com/store/apps/details?id=$packageName"
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "नेपालकाे राष्ट्रिय गान (यो एप हजुरको लागि उपयोगी छ । Google Play Store बाट Download  गरी प्रयोग गर्नुहोस् ।)"
                )
                sendIntent.putExtra(Intent.EXTRA_TEXT, appPackage)
                // The chooser asks the user to pick the target app each time, instead of reusing a
                // default.
                startActivity(Intent.createChooser(sendIntent, "Share via"))
            }
            R.id.rate_app -> {

                val intent = Intent(Intent.ACTION_VIEW)
                // The market: scheme needs an app that can handle it. Without one, the store's web
                // page opens instead.
                intent.data = Uri.parse("market://details?id=$packageName")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // The same intent is reused with an https URL, which a browser can open.
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    startActivity(intent)
                }
            }
            R.id.about_app -> {
                // A new dialog is built on each selection and is dismissed only through its close
                // button or by the system.
                val dialog = Dialog(this)
                dialog.setContentView(R.layout.dialog_about)
                dialog.setTitle("About this application !")
                val close_button = dialog.findViewById<View>(R.id.close_button) as Button
                val dialog_web = dialog.findViewById<View>(R.id.web_dialog) as WebView
                dialog_web.settings.javaScriptEnabled = true
                dialog_web.settings.allowFileAccessFromFileURLs = true
                dialog_web.settings.allowUniversalAccessFromFileURLs = true
                // The page comes from the app's assets folder, not from the network.
                dialog_web.loadUrl("file:///android_asset/aboutapp.htm")
                dialog.show()
                // The listener is attached after show, but before any click can arrive.
                close_button.setOnClickListener { dialog.dismiss() }
            }
        }
        // Each branch falls through to here, so the result is whatever the superclass returns,
        // even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the ad only if one has loaded, once. Otherwise it just logs, so stopping never waits
     * on an ad.
     */
    private fun showInterstitial() {
        if (myInterstial != null) {
            // Clearing the field right after show means the same ad can't be shown twice. Nothing
            // here loads another one, so later stops only log until onCreate runs again.
            myInterstial!!.show(this)
            myInterstial = null
        } else {
            Log.d("TAG", "Plese connect to the Internet")
        }
    }

}

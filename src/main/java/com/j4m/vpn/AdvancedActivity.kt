/*
 * Shows an editable config text box, saved trimmed through ConfigStore, and a log view drawn from
 * LogBus. Polling starts from onStart with a main-thread runnable that re-posts itself every 500
 * ms and redraws only when LogBus.revision differs from the last drawn value. onStop removes that
 * runnable.
 */
package com.j4m.vpn

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.j4m.vpn.databinding.ActivityAdvancedBinding

/**
 * The advanced screen: a config editor plus a live view of the in-memory log ([LogBus]).
 *
 * Log polling runs only while the screen is started.
 */
class AdvancedActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdvancedBinding
    private lateinit var configStore: ConfigStore

    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastRenderedRevision = -1L

    private val logPoll = object : Runnable {
        override fun run() {
            val revision = LogBus.revision
            if (revision != lastRenderedRevision) {
                lastRenderedRevision = revision
                renderLog()
            }
            // Re-posting itself keeps the loop alive until onStop removes it.
            mainHandler.postDelayed(this, LOG_POLL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdvancedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        configStore = ConfigStore(this)

        binding.toolbar.setNavigationOnClickListener { finish() }
        // A blank stored config prefills the editor with the default config instead.
        binding.configInput.setText(
            configStore.getConfigJson().ifBlank { ConfigStore.DEFAULT_CONFIG },
        )
        binding.saveConfigButton.setOnClickListener { onSaveConfigClicked() }
    }

    override fun onStart() {
        super.onStart()
        // Resetting forces the first poll after each start to redraw, unless LogBus.revision is
        // itself -1.
        lastRenderedRevision = -1L
        mainHandler.post(logPoll)
    }

    override fun onStop() {
        super.onStop()
        mainHandler.removeCallbacks(logPoll)
    }

    private fun onSaveConfigClicked() {
        configStore.setConfigJson(binding.configInput.text.toString().trim())
        Toast.makeText(this, R.string.config_saved, Toast.LENGTH_SHORT).show()
    }

    private fun renderLog() {
        binding.logText.text = LogBus.text()
        // Posting the scroll lets it run after the new text is laid out, keeping the view at the
        // bottom.
        binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    companion object {
        /** Log redraw cadence while the screen is visible. */
        private const val LOG_POLL_MS = 500L
    }
}

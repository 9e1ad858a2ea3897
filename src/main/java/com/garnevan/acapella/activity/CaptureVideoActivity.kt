/*
 * Records a video clip with CameraX for a set length, optionally playing an audio track alongside
 * it, and returns the saved file path to the calling activity. The flow runs in this order: the
 * init block probes the back and front cameras, onCreate reads the intent extras, initActivity
 * waits for the probe and then binds preview and capture, and the record button leads through a
 * headphone check and a countdown to startRecording. The recording listener schedules the timed
 * stop, and when the recording finalizes it sends back the result and closes. The members share
 * cameraCapabilities, cameraIndex, recordingState and filePath.
 */
package com.garnevan.acapella.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.concurrent.futures.await
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import com.garnevan.acapella.databinding.CaptureVideoBinding
import com.garnevan.acapella.R
import logging.AppLog
import util.StorageUtil
import util.TimeFormatter
import com.garnevan.acapella.util.aspectRatioValue
import com.garnevan.acapella.util.eventName
import com.garnevan.acapella.util.parsedResolutionSelector
import com.garnevan.acapella.util.portraitRatio
import app.ui.AppConfig
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class CaptureVideoActivity : AppCompatActivity() {
    /**
     * Set in onCreate and read with !! everywhere else, so UI methods may only run after onCreate.
     */
    private var binding: CaptureVideoBinding? = null

    // Camera variables
    // Camera feed related
    private lateinit var videoCapture: VideoCapture<Recorder>
    /**
     * Holds the active recording and is set to null by stopRecording, so a second stop request
     * does nothing.
     */
    private var recording: Recording? = null
    /**
     * Holds the last recording event that is not a Status event; onRecordButtonClick treats any
     * non-null value other than Finalize as recording in progress.
     */
    private var recordingState: VideoRecordEvent? = null

    private var aspectRatio = 1f
    /**
     * Clip length in milliseconds, since it is passed straight to postDelayed and subtracted from
     * the recorded milliseconds.
     */
    private var videoLength = AppConfig.durationOptions[0]
    /**
     * Filled by the init probe with back then front, skipping any camera that is absent or fails
     * to bind, so its size is 0, 1 or 2.
     */
    private val cameraCapabilities = mutableListOf<CameraCapability>()

    // Camera UI  states and inputs
    enum class RecordingUiState {
        IDLE,
        RECORDING,
        FINALIZED,
        RECOVERY,
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts at 1, which picks the front camera when both cameras exist; with only one camera, 1 %
     * 1 = 0 picks that one.
     */
    private var cameraIndex = 1
    private val executor: Executor by lazy { ContextCompat.getMainExecutor(this) }
    /**
     * Set in init and awaited by initActivity, so capture binding starts only after
     * cameraCapabilities is filled.
     */
    private var bindJob: Deferred<Unit>? = null

    private fun setButtonsEnabled(enabled: Boolean) {
        arrayOf(binding!!.recordButton, binding!!.switchButton).forEach { it.isEnabled = enabled }
        // With one camera or none, switching would cycle to the same camera, so the switch button
        // stays disabled even when enabled is true.
        if (cameraCapabilities.size <= 1) binding!!.switchButton.isEnabled = false
    }

    // Selects the camera at the current index
    private val cameraSelector: CameraSelector
        get() {
            if (cameraCapabilities.size == 0) {
                AppLog.info("Error: This device does not have any camera, bailing out")
                finish()
            }
            // The index is taken modulo the list size, so an index left over from a longer list
            // still lands in range.
            return cameraCapabilities[cameraIndex % cameraCapabilities.size].camSelector
        }

    data class CameraCapability(val camSelector: CameraSelector, val qualities: List<Quality>)

    init {
        /**
         * The probe waits until the lifecycle is at least CREATED, then binds each camera with no
         * use cases just to read its cameraInfo. It keeps only the UHD, FHD, HD and SD qualities.
         */
        bindJob = lifecycleScope.async {
            whenCreated {
                val cameraProvider = ProcessCameraProvider.getInstance(this@CaptureVideoActivity).await()
                // Clears any earlier bindings so the probe's bindToLifecycle calls start fresh.
                cameraProvider.unbindAll()
                listOf(CameraSelector.DEFAULT_BACK_CAMERA, CameraSelector.DEFAULT_FRONT_CAMERA).forEach { camSelector ->
                    try {
                        if (cameraProvider.hasCamera(camSelector)) {
                            val camera = cameraProvider.bindToLifecycle(this@CaptureVideoActivity, camSelector)
                            cameraCapabilities.add(
                                CameraCapability(camSelector, QualitySelector.getSupportedQualities(camera.cameraInfo).filter { quality ->
                                    listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD).contains(quality)
                                })
                            )
                        }
                    } catch (exc: Exception) {
                        // A camera that throws while being bound is left out of cameraCapabilities
                        // instead of ending the probe.
                        AppLog.error("Camera Face $camSelector is not supported")
                    }
                }
            }
        }
    }

    /**
     * Sets up the preview and video capture for the current camera. It sizes the preview view,
     * rebinds both use cases and then enables the buttons. It is called after the probe and again
     * on every camera switch.
     */
    private suspend fun bindCaptureUsecase() {
        val provider = ProcessCameraProvider.getInstance(this).await()
        val selector = cameraSelector
        val qualities = cameraCapabilities[cameraIndex % cameraCapabilities.size].qualities
        // SD is preferred when the camera supports it; otherwise the first quality kept by the
        // probe is used.
        val quality = with(qualities) {
            if (contains(Quality.SD)) {
                Quality.SD
            } else {
                first()
            }
        }
        AppLog.debug("quality: %s, qualities: %s", quality.toString(), qualities.toString())

        val qualitySelector = QualitySelector.from(quality)

        with(binding!!.previewView) {
            val params = layoutParams as ConstraintLayout.LayoutParams
            // The view's layout ratio comes from the chosen quality and whether the device is held
            // upright.
            params.dimensionRatio = portraitRatio(quality, quality, resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            layoutParams = params
        }

        // Preview and recorder are both built from the same quality, so the framing on screen
        // matches the recorded video.
        val preview = Preview.Builder().setResolutionSelector(parsedResolutionSelector(quality, quality)).build()
        preview.setSurfaceProvider(binding!!.previewView.surfaceProvider)

        val recorder = Recorder.Builder().setQualitySelector(qualitySelector).build()
        videoCapture = VideoCapture.withOutput(recorder)

        try {
            // Unbinding first releases the previous camera's use cases, so a camera switch doesn't
            // bind two cameras at once.
            provider.unbindAll()
            provider.bindToLifecycle(this, selector, videoCapture, preview)
        } catch (exc: Exception) {
            AppLog.exception(exc)
            // A failed bind is logged and the UI falls back to the idle state, which also resets
            // cameraIndex to 1.
            setUiState("bindToLifecycle failed: $exc")
        }
        setButtonsEnabled(true)
        AppConfig.previewRatio = aspectRatioValue(quality, quality)
        // Sizes the preview and its masking bars from the stored preview ratio.
        applyAspectRatio(AppConfig.previewRatio)
    }

    /**
     * Runs on the main executor for every event of the active recording.
     */
    private val captureListener = Consumer<VideoRecordEvent> { event ->
        if (event !is VideoRecordEvent.Status) {
            // Status events arrive repeatedly during recording, so they are kept out of
            // recordingState to preserve the last lifecycle event.
            recordingState = event
        }
        updateRecordingStatus(event)
        if (event is VideoRecordEvent.Start) {
            // The automatic stop is scheduled only once the recorder reports Start, so the
            // countdown time before it is not counted.
            mainHandler.postDelayed(stopRecordingTask, videoLength.toLong())
        }
        if (event is VideoRecordEvent.Finalize) {
            // On Finalize the output path and camera index go back to the caller as the result,
            // and the activity closes; a recording that ended with an error goes back canceled.
            lifecycleScope.launch {
                Intent().apply {
                    putExtra("component file path", filePath)
                    putExtra("camera side", cameraIndex)
                    setResult(if (event.hasError()) Activity.RESULT_CANCELED else Activity.RESULT_OK, this)
                }
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // requestWindowFeature has to be called before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        binding = CaptureVideoBinding.inflate(layoutInflater)

        setContentView(binding!!.root)

        // Get audio file path, start at
        audioFilePath = intent.getStringExtra("audio file path")
        // Offset into the audio track in milliseconds, later passed to MediaPlayer.seekTo; it
        // defaults to 0.
        audioStartAt = intent.getIntExtra("audio start at", 0)
        videoLength = intent.getIntExtra("video length", AppConfig.durationOptions[0])
        aspectRatio = intent.getFloatExtra("aspect ratio", 1f)
        audioFileType = intent.getIntExtra("audio file type", 0)
        AppLog.debug("aspect ratio: %s", aspectRatio)
        // Before recording, the timer shows the full length as the time remaining.
        binding!!.elapsedText.text = TimeFormatter.format(videoLength.toLong(), true)

        initActivity()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Removes a pending automatic stop so it cannot run after the activity is destroyed.
            mainHandler.removeCallbacks(stopRecordingTask)
        } catch (exc: Exception) {
            AppLog.exception(exc)
        }
        // Releases the track player, which may still be playing if the activity closes
        // mid-recording.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun initActivity() {
        initializeUI()
        // The probe result is awaited before binding, because bindCaptureUsecase indexes into
        // cameraCapabilities.
        lifecycleScope.launch {
            bindJob?.let {
                it.await()
                bindJob = null
            }
            bindCaptureUsecase()
        }
    }

    @SuppressLint("ClickableViewAccessibility", "MissingPermission")
    private fun initializeUI() {
        binding!!.switchButton.apply {
            setOnClickListener { switchCamera(it) }
            // Both buttons start disabled and are enabled only at the end of bindCaptureUsecase,
            // once a camera is bound.
            isEnabled = false
        }
        binding!!.recordButton.apply {
            setOnClickListener { onRecordButtonClick(it) }
            isEnabled = false
        }
    }

    //Function to switch Camera
    private fun switchCamera(view: View) {
        // Cycles through the probed cameras; with two cameras the index goes 1, 0, 1, and so on.
        cameraIndex = (cameraIndex + 1) % cameraCapabilities.size
        // The buttons stay disabled while the rebind runs, which blocks double taps and recording
        // during the switch.
        setButtonsEnabled(false)
        lifecycleScope.launch {
            bindCaptureUsecase()
        }
    }

    /* RECORDING FUNCTIONS  */

    // Countdown and audio playback
    private var countdownValue = 5

    private var mediaPlayer: MediaPlayer? = null
    private var audioFilePath: String? = null
    private var audioStartAt = 0
    private var audioFileType = 0

    // File output variables
    private lateinit var filePath: String

    // Stops the recording once the video length is reached
    private val stopRecordingTask = Runnable { stopRecording() }

    //Function to start/stop record
    private fun onRecordButtonClick(view: View) {
        //If recording button is pressed while recording, stop recording
        if (recordingState != null && recordingState !is VideoRecordEvent.Finalize) {
            stopRecording()
        } else { //Start recording if button is pressed while not recording
            setButtonsEnabled(false)
            // Headphones are only checked when a track was supplied. Without wired headphones, a
            // dialog lets the user choose to play the track anyway (Yes) or record without it
            // (No), and the countdown waits for that choice.
            var headphoneOn = true
            if (audioFilePath != null) {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (!audioManager.isWiredHeadsetOn) {
                    headphoneOn = false
                    AlertDialog.Builder(this)
                        .apply {
                            setTitle(R.string.no_headphone_warning_title)
                            setMessage(R.string.no_headphone_warning_body)
                            setIcon(R.drawable.ic_baseline_headset_24)
                            setPositiveButton(R.string.yes) { _, _ -> startCountdown(true) }
                            setNegativeButton(R.string.no) { _, _ -> startCountdown(false) }
                            create().show()
                        }
                }
            }
            // This also covers the case with no track at all; startCountdown then skips the player
            // because audioFilePath is null.
            if (headphoneOn) startCountdown(true)
        }
    }

    // Prepares the player for the audio track
    private fun prepareAudioPlayer() {
        try {
            // A new player is created on each countdown and only released in onDestroy or on
            // failure here.
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(audioFilePath)
            mediaPlayer!!.prepare()
        } catch (e: Exception) {
            AppLog.exception(e)
            // A track that can't be played is dropped, and the recording goes on without it.
            mediaPlayer?.release()
            mediaPlayer = null
            Toast.makeText(this, R.string.cannot_select_audio, Toast.LENGTH_LONG).show()
        }
    }

    // Re-enables the buttons, shows the idle state and resets the camera index
    private fun setUiState(msg: String) {
        setButtonsEnabled(true)
        showUI(RecordingUiState.IDLE, msg)
        // The camera index goes back to 1, which picks the front camera when both exist.
        cameraIndex = 1
    }

    // Updates the record and switch buttons for the given state
    private fun showUI(uiState: RecordingUiState, msg: String) {
        with(binding!!) {
            when (uiState) {
                RecordingUiState.IDLE -> {
                    recordButton.setImageResource(R.drawable.ic_start)
                    switchButton.visibility = View.VISIBLE
                }
                RecordingUiState.RECORDING -> {
                    recordButton.visibility = View.VISIBLE
                    recordButton.setImageResource(R.drawable.ic_pause)
                    recordButton.isEnabled = true
                }
                RecordingUiState.FINALIZED -> {
                    recordButton.setImageResource(R.drawable.ic_start)
                    // Once finalized, the record button is hidden, because the listener is about
                    // to return the result and finish.
                    recordButton.visibility = View.INVISIBLE
                }
                else -> AppLog.error("Error: showUI($uiState) is not supported")
            }
        }
    }

    //Function to adjust frame's size for keeping aspect ratio
    private fun applyAspectRatio(previewRatio: Float) {
        // Sizes the preview to fit the screen, then draws masking bars so only the aspectRatio
        // part shows.
        run {
            val previewHeight: Int
            val previewWidth: Int
            // Fits the preview to the screen height or to the screen width; with a height of 1920 and a
            // ratio of 0.75 the width becomes 1440.
            if (AppConfig.screenAspectRatio > previewRatio) {
                previewHeight = AppConfig.screenHeight
                previewWidth = (previewHeight * previewRatio).toInt()
            } else {
                previewWidth = AppConfig.screenWidth
                previewHeight = (previewWidth / previewRatio).toInt()
            }
            var params = binding!!.previewView.layoutParams
            params.width = previewWidth
            params.height = previewHeight
            binding!!.previewView.layoutParams = params
            // A target wider than the preview needs bars at the top and bottom. With a 1440x1920
            // preview and a target ratio of 1, the visible height is 1440, so each bar is (1920 -
            // 1440) / 2 = 240. The bottom bar also takes up any screen height below the preview.
            if (aspectRatio > previewRatio) {
                val size = (previewHeight - (previewWidth / aspectRatio).toInt()) / 2
                params = binding!!.top.layoutParams
                params.height = size
                binding!!.top.layoutParams = params
                params = binding!!.bottom.layoutParams
                params.height = size + AppConfig.screenHeight - previewHeight
                binding!!.bottom.layoutParams = params
                binding!!.left.visibility = View.GONE
                binding!!.right.visibility = View.GONE
            } else if (aspectRatio < previewRatio) {
                val size = (previewWidth - (previewHeight * aspectRatio).toInt()) / 2
                params = binding!!.left.layoutParams
                params.width = size
                binding!!.left.layoutParams = params
                params = binding!!.right.layoutParams
                params.width = size + AppConfig.screenWidth - previewWidth
                binding!!.right.layoutParams = params
                binding!!.top.visibility = View.GONE
                binding!!.bottom.visibility = View.GONE
            }
        }
    }

    //Function to handle countdown timer
    private fun startCountdown(playTrack: Boolean) {
        // The buttons are hidden during the countdown and recording; the record button comes back
        // when the Start event arrives.
        binding!!.recordButton.visibility = View.INVISIBLE
        binding!!.switchButton.visibility = View.INVISIBLE
        if (playTrack) {
            if (audioFilePath != null) {
                // The player is prepared during the countdown so playback can begin right away
                // when recording starts.
                prepareAudioPlayer()
            }
        }
        // The countdown shows 5, 4, 3, 2 and 1, one scale-up and fade-out cycle each. Recording
        // starts when the fade-out for 1 ends, because 1 > 1 is false.
        countdownValue = 5
        //Sets timer text to countdown number
        binding!!.countdownText.setText(countdownValue.toString())
        //Timer animation
        val timerscaleupanim = AnimationUtils.loadAnimation(this, R.anim.timer_scaleup_animation)
        val timerfadeoutanim = AnimationUtils.loadAnimation(this, R.anim.timer_fadeout_animation)
        //Animation listener
        timerscaleupanim.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                binding!!.countdownText.setVisibility(View.VISIBLE)
            }

            override fun onAnimationEnd(animation : Animation) {
                // The fade-out is chained from the end of the scale-up, so each digit grows and
                // then fades before the next one.
                binding!!.countdownText.startAnimation(timerfadeoutanim)
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        timerfadeoutanim.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                binding!!.countdownText.setVisibility(View.INVISIBLE)
                if (countdownValue > 1) {
                    binding!!.countdownText.setText((--countdownValue).toString())
                    binding!!.countdownText.startAnimation(timerscaleupanim)
                } else {
                    //Start recording
                    startRecording(playTrack)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        binding!!.countdownText.startAnimation(timerscaleupanim)
    }

    @SuppressLint("MissingPermission")
    private fun startRecording(playTrack: Boolean) {
        // filePath is set here before the recording starts, because the Finalize handler reads it
        // to build the result.
        filePath = AppConfig.tmpDirectory + StorageUtil.createUniqueName(".mp4")
        val fileOutputOptions = FileOutputOptions.Builder(File(filePath)).build()
        recording = videoCapture.output
            .prepareRecording(this, fileOutputOptions)
            .withAudioEnabled()
            .start(executor, captureListener)
        if (playTrack) {
            if (audioFilePath != null) {
                // The track is started after the recording is requested and from audioStartAt
                // milliseconds into it. If preparation failed, the player is null and the safe
                // calls skip playback.
                mediaPlayer?.seekTo(audioStartAt)
                mediaPlayer?.start()
            }
        }
        AppLog.info("Recording started")
    }

    private fun stopRecording() {
        if (recording != null) {
            // stop is asynchronous; the Finalize event that follows reaches captureListener, which
            // returns the result and closes the activity.
            recording!!.stop()
            recording = null
            binding!!.recordButton.setImageResource(R.drawable.ic_start)
        }
    }

    // The function to update the UI component/status text during recording
    private fun updateRecordingStatus(event: VideoRecordEvent) {
        // The recording stats are read from every event, so the timer updates on Status events as
        // well.
        val stats = event.recordingStats
        val isStatus = event is VideoRecordEvent.Status
        if (isStatus) {
            eventName(recordingState!!)
        } else {
            eventName(event)
        }
        if (!isStatus) {
            // Only Start and Finalize change the buttons; other non-Status events only update the
            // timer.
            if (event is VideoRecordEvent.Start) {
                showUI(RecordingUiState.RECORDING, eventName(event))
            } else if (event is VideoRecordEvent.Finalize) {
                showUI(RecordingUiState.FINALIZED, eventName(event))
            }
        }
        var msec = TimeUnit.NANOSECONDS.toMillis(stats.recordedDurationNanos)
        // The timer counts down. For example, with a 30000 ms length and 12500 ms recorded, 17500
        // ms is shown.
        msec = videoLength - msec
        binding!!.elapsedText.text = TimeFormatter.format(msec, true)
    }
}

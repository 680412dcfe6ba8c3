/*
 * Wraps MediaRecorder so a caller starts a recording into a new timestamped file and later stops
 * it, getting that file back or null when nothing usable was captured. recorder holds the live
 * recorder between the two calls, and lastRecordedFile holds the file of the latest start.
 * stopRecording clears recorder before anything else, so a second stop returns null at once.
 */
package com.evnobex.chat

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/**
 * Records one voice note at a time with MediaRecorder into a .3gp file in the folder given.
 */
class VoiceRecorder(private val context: Context) {
    /**
     * Non-null only between startRecording and stopRecording.
     */
    private var recorder: MediaRecorder? = null
    private var lastRecordedFile: File? = null

    fun startRecording(dir: File = context.cacheDir) {
        // The file exists from the start, so a stop hands back a real file even when the
        // recorder itself wrote nothing.
        val file = File(dir, "voice_${System.currentTimeMillis()}.3gp").apply { createNewFile() }
        lastRecordedFile = file
        // The no-argument constructor is the one available down to minSdk 24.
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            // MediaRecorder needs source, then format, then encoder, then output file, then
            // prepare before start; changing this order makes the calls throw.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
    }

    fun stopRecording(): File? {
        // A stop without a running recording, for example a repeated stop, returns null and
        // touches no file.
        val active = recorder ?: return null
        // Cleared before stop() so the state is reset even when stop() throws.
        recorder = null
        try {
            active.stop()
        } catch (_: RuntimeException) {
            // stop() throws when no audio was captured (a press released at once): nothing usable
            // was recorded, so the empty file goes.
            lastRecordedFile?.delete()
            lastRecordedFile = null
        } finally {
            // Released in every case, so the MIC is freed even after a failed stop.
            active.release()
        }
        return lastRecordedFile
    }

    fun getLastRecordedFile(): File? = lastRecordedFile
}

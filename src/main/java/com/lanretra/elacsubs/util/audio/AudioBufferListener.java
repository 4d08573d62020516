/*
 * Receives buffers of float audio samples, such as MicrophoneInput's filtered window.
 */
package com.lanretra.elacsubs.util.audio;

public interface AudioBufferListener {
    void onAudioBuffer(float[] buffer);
}

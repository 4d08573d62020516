/*
 * Under Robolectric, starts MicrophoneInput, waits for its listener to receive one buffer, then
 * checks that stop left the recorder uninitialised.
 */
package com.lanretra.elacsubs.util.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneInputTest {

    @Test
    public void stopFreesTheMicrophone() throws InterruptedException {
        CountDownLatch heard = new CountDownLatch(1);
        MicrophoneInput microphone = new MicrophoneInput(buffer -> heard.countDown());
        microphone.start();
        // Fails after ten seconds rather than hanging, and ensures recording was running before
        // stop is tested.
        assertTrue(heard.await(10, TimeUnit.SECONDS));
        microphone.stop();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.recorder.getState());
    }
}

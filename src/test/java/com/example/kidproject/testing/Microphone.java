package com.example.kidproject.testing;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's microphone: it records AMR-NB 12.2k (1600 bytes a second) into the output file, as long
 * as it was held (Robolectric's recorder writes no file); stopped before its first 20 ms frame, it throws, as a
 * phone's does. Registered in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long started;

    @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void stop() {
        super.stop();
        if (SystemClock.uptimeMillis() - started < 20) throw new RuntimeException("stop failed.");
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes());
            out.write(new byte[(int) ((SystemClock.uptimeMillis() - started) * 1600 / 1000)]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

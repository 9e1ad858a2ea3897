package com.garnevan.acapella.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavUtils {

    /**
     * Bits per sample from the WAV header (a little-endian short at byte 34); 0 when the file
     * cannot be read that far.
     */
    public static int getBitDepth(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(34);
            int low = raf.read();
            int high = raf.read();
            if (high == -1) {
                return 0;
            }
            return low | (high << 8);
        } catch (IOException e) {
            return 0;
        }
    }
}

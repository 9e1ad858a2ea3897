/*
 * Holds process-wide settings as static fields: storage paths built from the external storage
 * roots, recording duration choices in milliseconds, colours, and the grid positions that
 * SegmentGridAdapter outlines in highlightColor. The fields that are not final are shared by every
 * class that reads them, so a value assigned at runtime is seen by all later reads.
 */
package app.ui;

import android.graphics.Color;
import android.os.Environment;

public class AppConfig {
        public static final String[] upgradeKeys = {
                "upgrade_all",
        };
        /**
         * Set at runtime; these read as 0 until assigned. VideoListAdapter divides screenWidth
         * by 3.
         */
        public static int screenHeight;
        public static float screenAspectRatio;
        public static int screenWidth;
        /**
         * These positions count from one. SegmentGridAdapter compares each entry with its
         * zero-based position plus one, so entry 15 outlines the item at index 14.
         */
        public static final int[] highlightPositions = {15, 16, 17, 19, 20, 21, 22, 23, 25, 26, 27,
                28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42};
        public static final int[] noPositions = {};
        public static boolean highlightDisabled = false;
        public static int defaultDelayMs = 3000;
        public static float previewRatio = 0.75f;
        /**
         * When false, the older capture screen shows its interstitial as it returns a saved take.
         */
        public static boolean AD_ON_SAVE_RESULT = false;

        /**
         * Each path ends with a slash so a file name can be appended directly. tmpDirectory reads
         * appDirectory during static initialisation, which works because appDirectory is declared
         * above it.
         */
        public static final String appDirectory = Environment.getExternalStorageDirectory()
                                                    + "/AcapellaMaker/";
        public static final String tmpDirectory = AppConfig.appDirectory + "tmp/";
        public static final String publicVideoDirectory = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/AcapellaMaker/";
        public static final String publicMusicDirectory = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/AcapellaMaker/";
        public static final String publicTmpDirectory = AppConfig.publicVideoDirectory + "tmp/";

        /**
         * Values are in milliseconds, so 5 * 60 * 1000 is 300000, which is five minutes.
         */
        public static int[] durationOptions = {
                6 * 1000,
                15 * 1000,
                30 * 1000,
                60 * 1000,
                120 * 1000,
                180 * 1000,
                5 * 60 * 1000,
        };

        public static final int defaultColor = Color.BLACK;
        /**
         * An opaque colour with red 255, green 215 and blue 0, used as the outline colour for
         * highlighted grid items.
         */
        public static final int highlightColor = Color.rgb(255, 215, 0);
}

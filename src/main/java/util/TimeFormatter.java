package util;

public class TimeFormatter {
    /**
     * Minutes and seconds as "m:ss", e.g. 30000 gives "0:30". With round, the seconds are rounded
     * to the nearest one, as a countdown of time left shows them (17700 gives "0:18"); without it
     * they are cut, as a position shows them (17700 gives "0:17").
     */
    public static String format(long ms, boolean round) {
        long total = round ? Math.round(ms / 1000.0) : ms / 1000;
        return String.format("%d:%02d", total / 60, total % 60);
    }
}

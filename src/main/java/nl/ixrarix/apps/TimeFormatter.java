package nl.ixrarix.apps;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", for example 0 as "0:00" and 61000 as "1:01".
     */
    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}

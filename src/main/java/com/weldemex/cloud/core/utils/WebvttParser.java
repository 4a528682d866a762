package com.weldemex.cloud.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shifts the cue timings of a WebVTT text, e.g. to make room for a head part played before the
 * subtitled content.
 */
public class WebvttParser {

    /**
     * hh:mm:ss.ttt (hours may have more than two digits) or mm:ss.ttt.
     */
    private static final String TIMESTAMP = "(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})";

    /**
     * A cue timing line: start, arrow, end, then any cue settings.
     */
    private static final Pattern TIMING_LINE = Pattern.compile(
            "^(\\s*)" + TIMESTAMP + "(\\s*-->\\s*)" + TIMESTAMP + "(.*)$");

    public WebvttParser() {
    }

    /**
     * Reads the whole stream as UTF-8 and returns the text with every cue timing line moved later
     * by offsetMs, written as hh:mm:ss.ttt; cue settings after the end time are kept. All other
     * lines are kept as they are, and line endings become "\n". A read failure is thrown as
     * UncheckedIOException.
     */
    public String parse(InputStream in, long offsetMs) {
        String text;
        try {
            text = readText(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A limit of -1 keeps trailing empty strings, so a final line break survives, e.g. "a\n"
        // gives ["a", ""].
        String[] lines = text.split("\r\n|\r|\n", -1);
        // Head room for timestamps that grow, e.g. mm:ss.ttt gains "00:".
        StringBuilder out = new StringBuilder(text.length() + 64);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(shiftLine(lines[i], offsetMs));
        }
        return out.toString();
    }

    private static String shiftLine(String line, long offsetMs) {
        // A cheap check before the regex; only lines with an arrow can be timings.
        if (!line.contains("-->")) {
            return line;
        }
        Matcher m = TIMING_LINE.matcher(line);
        if (!m.matches()) {
            // Not a well-formed timing line: left as it is rather than guessed at.
            return line;
        }
        // Groups: 1 indent, 2 to 5 start, 6 arrow with its spacing, 7 to 10 end, 11 settings.
        // These numbers shift if TIMESTAMP gains groups.
        long start = toMillis(m.group(2), m.group(3), m.group(4), m.group(5)) + offsetMs;
        long end = toMillis(m.group(7), m.group(8), m.group(9), m.group(10)) + offsetMs;
        // For example, "00:01.000 --> 00:02.500 align:start" with offset 5000 gives "00:00:06.000
        // --> 00:00:07.500 align:start".
        return m.group(1) + format(start) + m.group(6) + format(end) + m.group(11);
    }

    private static long toMillis(String hours, String minutes, String seconds, String millis) {
        long h = hours == null ? 0 : Long.parseLong(hours);
        // For example, 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004.
        return ((h * 60 + Long.parseLong(minutes)) * 60 + Long.parseLong(seconds)) * 1000
                + Long.parseLong(millis);
    }

    /**
     * hh:mm:ss.ttt with at least two hour digits; a negative time (negative offset) becomes 0.
     */
    private static String format(long ms) {
        if (ms < 0) {
            ms = 0;
        }
        // Hours do not wrap at 24; 3723004 formats as 01:02:03.004.
        long hours = ms / 3600000;
        long minutes = ms / 60000 % 60;
        long seconds = ms / 1000 % 60;
        long millis = ms % 1000;
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it; ResourceServiceImpl reads HTTP
     * bodies with it too.
     */
    public static String readText(InputStream input) throws IOException {
        // Closes the caller's stream even when a read fails.
        try (InputStream in = input) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The body is decoded at once, so multi-byte characters split across chunks stay
            // intact.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

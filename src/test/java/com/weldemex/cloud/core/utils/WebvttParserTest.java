package com.weldemex.cloud.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class WebvttParserTest {

    private String shift(String vtt, long offsetMs) {
        return new WebvttParser().parse(new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8)), offsetMs);
    }

    @Test
    public void cueTimesMoveLaterAndEverythingElseStays() {
        String vtt = "WEBVTT\n\n1\n00:59.500 --> 01:02.000 align:start\n00:00:01.000 字幕\n\n"
                + "01:59:58.000 --> 02:00:01.250\nlast\n";
        assertEquals("WEBVTT\n\n1\n00:01:04.500 --> 00:01:07.000 align:start\n00:00:01.000 字幕\n\n"
                + "02:00:03.000 --> 02:00:06.250\nlast\n", shift(vtt, 5000));
    }
}

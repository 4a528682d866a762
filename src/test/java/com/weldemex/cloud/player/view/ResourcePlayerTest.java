package com.weldemex.cloud.player.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.weldemex.cloud.core.entity.ResourceDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcePlayerTest extends PlayerTestBase {

    @Test
    public void onlineVideoPlaysWithWatermarkAndFingerprint() {
        player.load(param("video-1").setDefinition(ResourceDefinition.HD)
                .setFingerprint("user-7", 2000).build());
        waitReady();
        System.out.println(events);
        assertTrue(events.get(0).startsWith("prepared "));
        assertTrue(has("video [SD, HD] {"));
        assertNotNull(player.ivWatermark);
        assertNotNull(player.tvFingerprint);
    }
}

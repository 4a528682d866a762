package com.weldemex.cloud.player.js.action;

import static org.junit.Assert.assertEquals;

import com.weldemex.cloud.player.listener.PlayerEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsPageChangeActionTest {

    @Test
    public void pageNumWinsOverPageAndTotalIsRequired() {
        List<String> pages = new ArrayList<>();
        PlayerEventListener listener = new PlayerEventListener() {
            @Override
            public void onPageChanged(int pageNum, int total) {
                pages.add(pageNum + "/" + total);
            }
        };
        JsPageChangeAction action = new JsPageChangeAction();
        action.callback(null, null, "{\"data\": {\"page\": 2, \"pageNum\": 4, \"total\": 9}}", listener);
        action.callback(null, null, "{\"data\": {\"total\": 9}}", listener);
        action.callback(null, null, "{\"data\": {\"page\": 3}}", listener);
        assertEquals("[4/9, 0/9]", pages.toString());
    }
}

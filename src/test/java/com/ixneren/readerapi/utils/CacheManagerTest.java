package com.ixneren.readerapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixneren.readerapi.entity.BookRecentlyInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheManagerTest {

    private static BookRecentlyInfo.BookRecentlyInfoBean book(String id) {
        BookRecentlyInfo.BookRecentlyInfoBean bean = new BookRecentlyInfo.BookRecentlyInfoBean();
        bean.setBookId(id);
        return bean;
    }

    /** Recently read books, the search history and plain text come back as stored, until removed. */
    @Test
    public void valuesComeBackByKindUntilRemoved() throws Exception {
        CacheManager cache = CacheManager.get(RuntimeEnvironment.getApplication());

        BookRecentlyInfo recent = new BookRecentlyInfo();
        recent.getMap().put("b2", book("b2"));
        recent.getMap().put("b1", book("b1"));
        cache.put("recently_read", recent);
        BookRecentlyInfo back = (BookRecentlyInfo) CacheManager.getInstance(RuntimeEnvironment.getApplication())
                .getAsObject("recently_read");
        assertEquals(Arrays.asList("b2", "b1"), new ArrayList<String>(back.getMap().keySet()));

        cache.put("earn_integral_data_key", "20261216");
        assertEquals("20261216", cache.getAsString("earn_integral_data_key"));

        cache.put("search_history", new JSONArray(Arrays.asList("三体", "斗罗")));
        assertEquals("斗罗", cache.getJSONArray("search_history").getString(1));

        cache.remove("recently_read");
        assertNull(cache.getAsObject("recently_read"));
        assertNull(cache.getAsString("missing"));
    }
}

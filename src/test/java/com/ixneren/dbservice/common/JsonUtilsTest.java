/*
 * Checks that JsonUtils turns an object into JSON and back, reads a generic list through a Gson
 * TypeToken, and treats empty or mismatched input differently in its two parse methods.
 * Robolectric runs it with a plain Application.
 */
package com.ixneren.dbservice.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonUtilsTest {

    public static class Item {
        String name;
        int count;
    }

    @Test
    public void objectsRoundTrip() {
        Item item = new Item();
        item.name = "三体";
        item.count = 3;
        Item back = JsonUtils.parseObject(JsonUtils.toJson(item), Item.class);
        assertEquals("三体", back.name);
        assertEquals(3, back.count);
        // The TypeToken carries the element type, so the entries come back as Item; the second
        // name proves the array order is kept.
        List<Item> list = JsonUtils.parseObjectWithType("[{\"name\":\"a\"},{\"name\":\"b\"}]",
                new TypeToken<List<Item>>() {}.getType());
        assertEquals("b", list.get(1).name);
    }

    @Test
    public void emptyGivesANewObjectAndBadJsonNull() {
        // An empty string gives a new, non-null Item from parseObject, but null from
        // parseObjectWithType, while an array where an object is expected gives null.
        assertNotNull(JsonUtils.parseObject("", Item.class));
        assertNull(JsonUtils.parseObject("[1,2]", Item.class));
        assertNull(JsonUtils.parseObjectWithType("", Item.class));
    }
}

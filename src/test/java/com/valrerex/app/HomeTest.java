package com.valrerex.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void firstStartSeedsBuiltInDeckAheadOfStoredOnes() {
        Context c = RuntimeEnvironment.getApplication();
        Store.save(c, java.util.Collections.singletonList(
                Store.build("t1", "周报", "我", "12-01", new String[]{"!周报|第一周", "进度|完成 A|完成 B"})));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        list.measure(0, 0); list.layout(0, 0, 480, 800);
        assertEquals("最近文档 · 2 个", ((TextView) a.findViewById(R.id.sub)).getText().toString());
        assertEquals("电解共享水站", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("82 页 · 示例公司 · 12-11", ((TextView) list.getChildAt(0).findViewById(R.id.meta)).getText().toString());
        assertEquals("周报", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }
}

/*
 * Checks how the in-read adapter places one ad row among a five-item publisher adapter, with the
 * ad at row 2. Rows after the ad map to the publisher's position minus one, and the ad row adds
 * one extra view type. Data-change notifications pass through to the list. JUnit builds a new
 * instance for each test, so every test starts from fresh fields and an ad row that is not yet
 * inserted.
 */
package tv.melsadex.sdk.adContainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.melsadex.sdk.adContainer.adapter.MelsadexInReadAdapter;
import tv.melsadex.sdk.adContainer.layout.ListViewNativeVideoLayout;

/** The rules of the adapter that puts the ad row into the publisher's list. */
@RunWith(RobolectricTestRunner.class)
public class MelsadexInReadAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A publisher adapter with two view types (even and odd items) and its item "w2" disabled. */
    private static class PublisherAdapter extends BaseAdapter {
        /**
         * The list is a mutable copy because a later test appends "w5"; the list Arrays.asList
         * returns alone has a fixed size.
         */
        final List<String> items = new ArrayList<>(Arrays.asList("w0", "w1", "w2", "w3", "w4"));
        /**
         * Starts non-null, so the later assertNull proves the publisher was called with a null
         * convertView rather than not called at all.
         */
        View lastConvertView = new View(RuntimeEnvironment.getApplication());

        public int getCount() { return items.size(); }
        public Object getItem(int position) { return items.get(position); }
        /**
         * Ids start at 100, so a mapped publisher id can be told apart from a row index: row 1
         * maps to publisher position 1 and gives 101.
         */
        public long getItemId(int position) { return 100 + position; }
        public int getViewTypeCount() { return 2; }
        public int getItemViewType(int position) { return position % 2; }
        public boolean isEnabled(int position) { return position != 2; }

        public View getView(int position, View convertView, ViewGroup parent) {
            lastConvertView = convertView;
            TextView view = new TextView(parent.getContext());
            view.setText(items.get(position));
            return view;
        }
    }

    private final PublisherAdapter publisher = new PublisherAdapter();
    private final ListView listView = new ListView(context);
    /**
     * The last argument sets the ad row's position; the tests below find the ad at row 2.
     */
    private final MelsadexInReadAdapter adapter = new MelsadexInReadAdapter(context, null, publisher, listView, 2);

    @Test
    public void rowsAroundTheAdRowMapToThePublishersItems() {
        // Five publisher items plus one ad row give 6.
        assertEquals(6, adapter.getCount());
        Object[] items = new Object[6];
        for (int i = 0; i < 6; i++) {
            items[i] = adapter.getItem(i);
        }
        // The ad row reports -1 as its item. Rows after it shift by one, so row 3 gives publisher
        // item 2.
        assertArrayEquals(new Object[]{"w0", "w1", -1, "w2", "w3", "w4"}, items);
        assertEquals(101, adapter.getItemId(1));
        // The ad row's id is its own row index, 2, not a publisher id.
        assertEquals(2, adapter.getItemId(2));
        assertEquals(102, adapter.getItemId(3));

        View adRow = adapter.getView(2, null, listView);
        assertTrue(adRow instanceof ListViewNativeVideoLayout);
        // Before the ad is inserted, the row is bound collapsed to a height of 1.
        assertEquals(1, adRow.getLayoutParams().height);
        assertEquals("w2", ((TextView) adapter.getView(3, adRow, listView)).getText());
        assertNull(publisher.lastConvertView);

        // Once inserted, the row is counted the same and a new bind no longer collapses it.
        adapter.setAdInserted(true);
        adRow.getLayoutParams().height = 300;
        // After setAdInserted(true), rebinding returns the same view and keeps the height it was
        // given.
        assertSame(adRow, adapter.getView(2, adRow, listView));
        assertEquals(300, adRow.getLayoutParams().height);
        assertEquals(6, adapter.getCount());
    }

    @Test
    public void viewTypesAndEnabledRowsFollowThePublishersItems() {
        // The publisher's 2 view types plus 1 for the ad row give 3.
        assertEquals(3, adapter.getViewTypeCount());
        int[] types = new int[6];
        boolean[] enabled = new boolean[6];
        for (int i = 0; i < 6; i++) {
            types[i] = adapter.getItemViewType(i);
            enabled[i] = adapter.isEnabled(i);
        }
        // Traced: rows 0 and 1 map to publisher positions 0 and 1, giving types 0 and 1. The ad
        // row takes the extra type 2. Rows 3, 4 and 5 map to positions 2, 3 and 4, giving 0, 1 and
        // 0.
        assertArrayEquals(new int[]{0, 1, 2, 0, 1, 0}, types);
        // The ad row is enabled, while row 3 maps to publisher position 2, which the publisher
        // disables.
        assertTrue(enabled[2]);
        assertFalse(enabled[3]);
        assertTrue(enabled[4] && enabled[5]);
    }

    @Test
    public void publishersDataChangesReachTheListWithTheAdRowCounted() {
        // Setting the adapter makes the ListView one of the wrapper's observers, so its count
        // follows the notifications.
        listView.setAdapter(adapter);
        final int[] changes = new int[2];
        DataSetObserver observer = new DataSetObserver() {
            public void onChanged() { changes[0]++; }
            public void onInvalidated() { changes[1]++; }
        };
        adapter.registerDataSetObserver(observer);

        publisher.items.add("w5");
        publisher.notifyDataSetChanged();
        // Six publisher items plus the ad row give 7.
        assertEquals(7, listView.getCount());
        assertEquals(1, changes[0]);

        // The wrapper's own notify reaches the list directly and through the publisher's adapter.
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
        // Counted: 1 from the publisher's change, plus 2 from the wrapper's own notify (once
        // directly, once through the publisher), gives 3 changes. There is 1 invalidation.
        assertArrayEquals(new int[]{3, 1}, changes);

        adapter.unregisterDataSetObserver(observer);
        publisher.notifyDataSetChanged();
        // Once unregistered, the observer sees no further change, so the count stays 3.
        assertEquals(3, changes[0]);

        // An ArrayAdapter is left un-notified; the wrapper's notify still reaches the list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b")));
        // A second wrapper over two ArrayAdapter items, with its ad at row 1.
        MelsadexInReadAdapter arrayWrapper = new MelsadexInReadAdapter(context, null, arrayAdapter, listView, 1);
        arrayWrapper.registerDataSetObserver(observer);
        arrayWrapper.notifyDataSetChanged();
        // Only one change arrives (3 to 4), not two as with the BaseAdapter publisher above.
        assertEquals(4, changes[0]);
    }
}

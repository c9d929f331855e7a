package ru.calmetro.exhibit;

import android.support.v4.app.ListFragment;

/**
 * Plain list fragment that the list screens fill with their own adapters.
 */
public class StubListFragment extends ListFragment {
}

package com.dradania.browser;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the bookmark list: each shows a bookmark's title over its URL. The adapter reads the
 * list it is given, so removing from that list and notifying updates the rows.
 */
public class BookMarkAdapter extends ArrayAdapter<BookMarkListFragment.BookMark> {

    public BookMarkAdapter(FragmentManager fragmentManager, BookMarkListFragment fragment,
                           ArrayList<BookMarkListFragment.BookMark> bookMarks) {
        super(fragment.getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, bookMarks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        BookMarkListFragment.BookMark bookMark = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(bookMark.mTitle);
        ((TextView) row.findViewById(android.R.id.text2)).setText(bookMark.mUrl);
        return row;
    }
}

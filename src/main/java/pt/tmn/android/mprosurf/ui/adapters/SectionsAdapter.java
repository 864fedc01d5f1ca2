package pt.tmn.android.mprosurf.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.tmn.android.mprosurf.R;

/**
 * One list adapter made of sections. Each section shows its header row followed by the rows of
 * its own adapter, and the sections follow the order in which they were added.
 */
public class SectionsAdapter extends BaseAdapter {

    /**
     * View type of the header rows. The rows of each section come after it, numbered from 1.
     */
    private static final int TYPE_SECTION_HEADER = 0;

    private final LayoutInflater inflater;

    private final ArrayList<String> headers = new ArrayList<>();

    private final ArrayList<Adapter> sections = new ArrayList<>();

    public SectionsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Adds a section at the end of the list.
     *
     * @param header  the text of the section's header row
     * @param adapter the adapter of the section's rows
     */
    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : sections) {
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return headers.get(i);
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter adapter : sections) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's own view types are shifted past the header type and the types of the
        // sections before it.
        int type = 1;
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are never enabled; a row is enabled as its own section says.
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return false;
            }
            if (position < size) {
                return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(position - 1);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                TextView header = (TextView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.header_calendar, parent, false));
                header.setText(headers.get(i));
                return header;
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}

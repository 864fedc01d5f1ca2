package pt.tmn.android.mprosurf.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.Stage;

/**
 * The rows of one calendar month: a row per stage with its name, league and days, a share button
 * and an event button. Both buttons carry the Stage as their tag and call the given listener.
 */
public class CalendarAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private final View.OnClickListener listener;

    private final ArrayList<Stage> stages;

    public CalendarAdapter(Context context, View.OnClickListener listener, ArrayList<Stage> stages) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.stages = stages;
    }

    @Override
    public int getCount() {
        return stages.size();
    }

    @Override
    public Object getItem(int position) {
        return stages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The rows have no action of their own, only their buttons. A list selects only enabled rows,
     * and a selected row passes its selected state to its buttons, where the event button's
     * selected state means the stage has an event.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_calendar, parent, false);

            holder = new ViewHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.stageNameTextView);
            holder.leagueTextView = (TextView) convertView.findViewById(R.id.leagueTextView);
            holder.daysTextView = (TextView) convertView.findViewById(R.id.daysTextView);
            holder.shareButton = convertView.findViewById(R.id.shareButton);
            holder.eventButton = convertView.findViewById(R.id.eventButton);

            holder.shareButton.setOnClickListener(listener);
            holder.eventButton.setOnClickListener(listener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Stage stage = stages.get(position);

        holder.nameTextView.setText(stage.stageName);
        holder.leagueTextView.setText(stage.league);
        holder.daysTextView.setText(stage.days != null ? TextUtils.join(", ", stage.days) : "");

        holder.shareButton.setTag(stage);
        holder.eventButton.setTag(stage);

        // A removed event is stored as an empty event_uri, so only a non-empty uri means the stage
        // has an event; CalendarActivity removes the event when the button is selected.
        holder.eventButton.setSelected(!TextUtils.isEmpty(stage.eventUri));

        return convertView;
    }

    private static class ViewHolder {
        TextView nameTextView;
        TextView leagueTextView;
        TextView daysTextView;
        View shareButton;
        View eventButton;
    }
}

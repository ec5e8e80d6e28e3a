package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.models.AgentInfo;
import app.utils.UiUtils;

/**
 * Lists the agents or departments the visitor can chat with, by name; an unavailable one is shown
 * dimmed. The list's items are the AgentInfo objects.
 */
public class AgentListAdapter extends ArrayAdapter<AgentInfo> {
    public AgentListAdapter(Activity activity, ArrayList<AgentInfo> agents) {
        super(activity, android.R.layout.simple_list_item_1, agents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        AgentInfo agent = getItem(position);
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        text.setText(agent.getName());
        text.setTypeface(UiUtils.getRegularTypeface());
        text.setAlpha(agent.isAvailable() ? 1f : 0.5f);
        return row;
    }
}

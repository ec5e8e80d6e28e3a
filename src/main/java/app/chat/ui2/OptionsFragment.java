/*
 * Shows a card's options as a tappable list. The "data" JSON is parsed into an ActionPayload,
 * which supplies the title and the options. Each option is split into a label shown in the list
 * and an id, kept in two lists that share the same index. A tap builds a select answer from that
 * index, passes it to the result listener, and then pops the parent's back stack.
 */
package app.chat.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.listeners.ResultListener;
import app.models.ActionPayload;
import app.resources.IdRes;
import app.resources.LayoutRes;
import pex.core.Encoder;

/**
 * The options of a card message, shown over the chat (argument "data": the card's payload as
 * JSON). Picking one tells the result listener the option's id and the answer to send, then
 * closes the screen.
 */
public class OptionsFragment extends Fragment {
    /**
     * Set by the caller and not kept in saved state. When it is null, a pick still closes the
     * screen but reports nothing.
     */
    private ResultListener resultListener;

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.optionsFragment, container, false);
        // The parsed JSON is cast to Hashtable, so it must be an object. With no "data", the
        // payload is empty, the title is null and the list has no rows.
        String json = getArguments() != null ? getArguments().getString("data") : null;
        ActionPayload payload = new ActionPayload(json != null ? (Hashtable) Encoder.parse(json) : null);

        TextView title = view.findViewById(IdRes.optionsTitle);
        // The button label takes priority over the payload title; a button given as plain text
        // supplies that text.
        title.setText(payload.getButton() != null ? payload.getButton().getValue() : payload.getTitle());

        // Options are {id, text} tables or plain texts; a plain text is its own id.
        final ArrayList<String> ids = new ArrayList<>();
        // ids and labels grow together, so the list position of a tap is also its index into ids.
        final ArrayList<String> labels = new ArrayList<>();
        if (payload.getOptions() != null) {
            for (Object option : payload.getOptions()) {
                if (option instanceof Hashtable) {
                    Hashtable table = (Hashtable) option;
                    // "text" is preferred over "label". For example, {id: 7, text: "Yes"} gives
                    // the label "Yes" and the id "7", while {text: "No"} gives "No" for both.
                    String label = ChatUtils.toStringValue(table.get("text") != null ? table.get("text") : table.get("label"));
                    labels.add(label);
                    ids.add(table.get("id") != null ? ChatUtils.toStringValue(table.get("id")) : label);
                } else {
                    labels.add(ChatUtils.toStringValue(option));
                    ids.add(ChatUtils.toStringValue(option));
                }
            }
        }
        ListView list = view.findViewById(IdRes.optionsItems);
        // Rows keep the payload's order, and each label is shown in a single TextView.
        list.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, item, position, id) -> {
            // The answer carries type "select", the label as its value and the option id. The id
            // is also passed on its own as the first argument.
            Hashtable<String, String> answer = new Hashtable<>();
            answer.put("type", "select");
            answer.put("value", labels.get(position));
            answer.put("id", ids.get(position));
            if (resultListener != null) {
                resultListener.onResult(ids.get(position), answer);
            }
            // The pop runs after the listener returns, so the listener handles the pick while this
            // screen is still shown.
            getParentFragmentManager().popBackStack();
        });
        return view;
    }
}

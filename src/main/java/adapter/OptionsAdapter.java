/*
 * Builds each row in code as a single TextView with the option's icon at its start, so no layout
 * file is inflated and each holder is an anonymous ViewHolder around that view. Options can only
 * be appended through addOption, which notifies just the new last position. The click handler
 * reads the listener field when a row is tapped, so the listener can be set before or after rows
 * are bound.
 */
package adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.models.MenuOption;
import app.utils.UiUtils;

/**
 * Lists the entries of an options menu, each as its icon beside its title; a tap reports the
 * entry's position.
 */
public class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Told which entry was tapped.
     */
    public interface OnOptionClickListener {
        void onOptionClick(int position);
    }

    private final ArrayList<MenuOption> options = new ArrayList<MenuOption>();
    private OnOptionClickListener listener;

    public void addOption(MenuOption option) {
        options.add(option);
        // After the add, the new option sits at size minus one; for example, the third option is
        // inserted at position 2, and only that position is announced.
        notifyItemInserted(options.size() - 1);
    }

    public MenuOption getOption(int position) {
        return options.get(position);
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UiUtils.dpToPx(24), UiUtils.dpToPx(14), UiUtils.dpToPx(24), UiUtils.dpToPx(14));
        row.setCompoundDrawablePadding(UiUtils.dpToPx(16));
        row.setTextSize(16f);
        row.setTypeface(UiUtils.getRegularTypeface());
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass serves as the
        // holder, and binding reaches the row through holder.itemView.
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        MenuOption option = options.get(position);
        TextView row = (TextView) holder.itemView;
        row.setText(option.getTitle());
        // Puts the icon on the left only, at its intrinsic size; the text keeps the gap given by
        // the compound drawable padding set when the row was created.
        row.setCompoundDrawablesWithIntrinsicBounds(option.getIconId(), 0, 0, 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position when the tap happens, not the position it was bound
                // at, because a moved row can have a different one; NO_POSITION means the row has
                // no current slot, so the tap is dropped.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onOptionClick(holder.getAdapterPosition());
                }
            }
        });
    }
}

/*
 * Renders a chat message that carries a drop-down input and, on tap, opens a searchable dialog for
 * picking one or more option labels. bindData reads the message payload into the shared fields
 * (options, selection limits, hint, a preselected custom value) and wires the tap listeners that
 * call showOptionsDialog. Inside the dialog, OptionAdapter lists the options and edits the shared
 * selectedLabels list, and a SelectionRefresher callback redraws the strip of selected chips after
 * each change. The Done button sends the chosen labels through formValueListener as joined text
 * plus a serialized value map.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;
import app.resources.AttrRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.chat.display.ChatDisplay;
import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.utils.UiUtils;
import app.images.ImageLoader;
import pex.core.Encoder;
import app.models.Chat;
import app.models.ActionPayload;
import app.models.ChatMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one bound message at a time, and the fields below carry its input settings into the dialog
 * built from it, so a dialog always reflects the most recent bindData call.
 */
public class DropDownViewHolder extends ChatViewHolder {
    private final TextView labelView;
    private final TextView summaryView;
    private final RelativeLayout clickArea;
    /**
     * Created anew each time the dialog opens; refreshAdapter and the single-select branch call
     * into it, so it must be set before any chip or row is clicked.
     */
    OptionAdapter adapter = null;
    /**
     * Overwritten from the payload on each bind that shows the input row; the adapter uses it to
     * choose between toggling a label and replacing the whole selection.
     */
    boolean multiSelect = true;
    /**
     * Zero means no upper limit, because the adapter checks the limit only when this is non-zero.
     */
    int maxSelections = 0;
    /**
     * Checked only by the Done button, and only when at least one label is selected.
     */
    int minSelections = 0;
    private final ImageView arrowView;
    private final ImageView iconView;
    private final LinearLayout container;

    private LinearLayout inputRow;
    /**
     * The one selection list shared by the adapter rows, the chip strip and the Done button; it is
     * cleared when the dialog opens, on Cancel and after sending.
     */
    private final ArrayList<String> selectedLabels = new ArrayList<>();
    /**
     * A label preselected by a partial message; the adapter and the chip remove buttons reset it
     * to null when that label is unselected or another single choice is made.
     */
    String customValue = null;
    private String hint;
    private ActionHandler actionHandler;
    /**
     * Replaced on each bind with the payload options; each entry is expected to hold a "label"
     * key, which filtering and row binding read.
     */
    private ArrayList<Hashtable> options = new ArrayList<>();
    private ChatActionListener formValueListener;

    /**
     * Looks up the child views once and applies fixed styling; content and listeners are set later
     * by bindData.
     */
    public DropDownViewHolder(View itemView, boolean isIncoming, ChatActionListener formValueListener, ChatDisplay chatDisplay, ActionHandler actionHandler) {
        super(itemView, isIncoming);
        this.actionHandler = actionHandler;
        this.formValueListener = formValueListener;
        container = itemView.findViewById(IdRes.container);
        // Starts the container at the chip width; bindData may later switch it to wrap content.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                getChipMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
        iconView = itemView.findViewById(IdRes.icon);
        labelView = itemView.findViewById(IdRes.messageText);
        labelView.setTypeface(UiUtils.getRegularTypeface());
        enableLinks(labelView);
        summaryView = itemView.findViewById(IdRes.summary_text);
        // The summary gets a rounded fill of the themed color with a 4 dp corner radius.
        final int backgroundColor = ColorUtils.getAttrColor(summaryView.getContext(), AttrRes.summary_background_color);
        summaryView.setBackground(
                ColorUtils.createRoundedBackground(0, backgroundColor,
                        UiUtils.dpToPx(4.0F), 0, 0)
        );
        summaryView.setTypeface(UiUtils.getRegularTypeface());
        inputRow = itemView.findViewById(IdRes.input_row);
        clickArea = itemView.findViewById(IdRes.click_area);
        arrowView = itemView.findViewById(IdRes.arrow);
        arrowView.setColorFilter(ColorUtils.getAttrColor(arrowView.getContext(), AttrRes.arrow_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Builds and shows the picker dialog; labelToSelect, when non-empty, starts out selected, so a
     * partial message reopens with its earlier choice already checked.
     */
    private void showOptionsDialog(String labelToSelect, View view) {
        // Starts from an empty selection so labels left from an earlier dialog do not carry over.
        selectedLabels.clear();
        final AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(view.getContext());
        final AppCompatActivity context = (AppCompatActivity) view.getContext();
        final LayoutInflater inflater;
        inflater = context.getLayoutInflater();
        final View dialogView = inflater.inflate(LayoutRes.dropdown_dialog, null);
        dialogBuilder.setView(dialogView);
        final View hintView = dialogView.findViewById(IdRes.selection_hint);
        FlowLayout selectedLayout = dialogView.findViewById(IdRes.selected_layout);
        TextView done = dialogView.findViewById(IdRes.done_button);
        // The hint, when present, replaces the Done button's text; otherwise the layout's own text
        // stays.
        if (hint != null && hint.length() > 0) {
            done.setText(hint);
        }
        done.setTypeface(UiUtils.getButtonTypeface());
        done.setTextColor(ColorUtils.getAttrColor(done.getContext(), android.R.attr.textColorTertiary));
        TextView cancel = dialogView.findViewById(IdRes.cancel_button);
        cancel.setTypeface(UiUtils.getButtonTypeface());
        cancel.setTextColor(ColorUtils.getAttrColor(cancel.getContext(), android.R.attr.textColorTertiary));
        final int verticalPadding = UiUtils.dpToPx(10.0F);
        final int horizontalPadding = UiUtils.dpToPx(12.0F);
        cancel.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        done.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        ChatUtils.styleDialogButton(cancel);
        ChatUtils.styleDialogButton(done);
        final EditText searchEdit = dialogView.findViewById(IdRes.search_edit);
        searchEdit.setTypeface(UiUtils.getRegularTypeface());
        RelativeLayout searchContainer = dialogView.findViewById(IdRes.search_container);
        Drawable searchBackground = searchContainer.getBackground();
        final int inputBackgroundColor = ColorUtils.getAttrColor(searchContainer.getContext(), AttrRes.input_background_color);
        searchBackground.setColorFilter(inputBackgroundColor, PorterDuff.Mode.SRC_ATOP);
        final TextView emptyView = dialogView.findViewById(IdRes.empty_view);
        emptyView.setVisibility(View.GONE);
        RecyclerView optionsList = dialogView.findViewById(IdRes.options_list);
        // The dialog must exist before the listeners below, because Done and Cancel dismiss this
        // instance.
        final AlertDialog optionsDialog = dialogBuilder.create();
        if (optionsDialog.getWindow() != null) {
            optionsDialog.getWindow().setBackgroundDrawableResource(DrawableRes.dialog_background);
        }
        // Added before the adapter binds, so that row shows as checked and its bind call draws the
        // first chip.
        if (labelToSelect != null && labelToSelect.length() > 0) {
            if (!selectedLabels.contains(labelToSelect)) {
                selectedLabels.add(labelToSelect);
            }
        }
        // The adapter starts on the full options list; the search box later swaps in filtered
        // lists through updateItems.
        adapter = new OptionAdapter(options, new SelectionRefresher() {
            @Override
            public void refresh(ArrayList<String> labels, final SelectionRefresher selectionListener) {
                // Read from the field on every refresh, so a value cleared by a row or chip click
                // is seen on the next redraw.
                final String customValue = DropDownViewHolder.this.customValue;
                // Resets the strip to its empty look; the steps below show it again only when
                // there is at least one label to draw.
                selectedLayout.removeAllViews();
                hintView.setVisibility(View.VISIBLE);
                selectedLayout.setVisibility(View.GONE);
                done.setTextColor(ColorUtils.getAttrColor(done.getContext(), android.R.attr.textColorTertiary));
                // A custom value not yet in the selection is added and the chips are rebuilt
                if (customValue != null && customValue.length() > 0) {
                    if (!labels.contains(customValue)) {
                        labels.add(customValue);
                        done.setTextColor(ColorUtils.getAttrColor(done.getContext(), AttrRes.accent_color));
                        View chipView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.selected_chip, null);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout root = chipView.findViewById(IdRes.chip_root);
                        root.setLayoutParams(params);
                        int fillColor = ColorUtils.getAttrColor(root.getContext(), AttrRes.input_background_color);
                        Drawable backgroundColour = ColorUtils.createRoundedBackground(0,
                                fillColor, UiUtils.dpToPx(20.0F), UiUtils.dpToPx(1.5f), ColorUtils.getAttrColor(root.getContext(), AttrRes.chip_stroke_color));
                        root.setBackground(backgroundColour);
                        final ImageView removeChip = chipView.findViewById(IdRes.chip_remove);
                        removeChip.setColorFilter(ColorUtils.getAttrColor(removeChip.getContext(), AttrRes.chip_icon_color));

                        final TextView textView = chipView.findViewById(IdRes.chip_text);
                        textView.setTextColor(ColorUtils.getAttrColor(textView.getContext(), android.R.attr.textColorPrimary));
                        textView.setTypeface(UiUtils.getRegularTypeface());
                        textView.setText(customValue);
                        hintView.setVisibility(View.INVISIBLE);
                        selectedLayout.setVisibility(View.VISIBLE);
                        selectedLayout.addView(chipView);
                        removeChip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshAdapter();
                                if (!labels.contains(ChatUtils.asString(textView.getText()))) {
                                    labels.add(ChatUtils.asString(textView.getText()));
                                } else {
                                    labels.remove(ChatUtils.asString(textView.getText()));
                                }
                                if (labels.isEmpty()) {
                                    DropDownViewHolder.this.customValue = null;
                                }
                            }});
                        // Runs refresh again with the custom value now in labels, so the branch
                        // above is skipped this time and the loop builds one chip per label, the
                        // custom value among them.
                        selectionListener.refresh(labels, selectionListener);
                        // Those chips stand; the loop below would add each one again.
                        return;
                    }
                }
                // One chip per label in list order; the Done button turns to the accent color once
                // any label exists.
                for (int i = 0; i < labels.size(); i++) {
                    done.setTextColor(ColorUtils.getAttrColor(done.getContext(), AttrRes.accent_color));
                    View chipView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.selected_chip, null);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout root = chipView.findViewById(IdRes.chip_root);
                    root.setLayoutParams(params);
                    int fillColor = ColorUtils.getAttrColor(root.getContext(), AttrRes.input_background_color);
                    Drawable backgroundColour = ColorUtils.createRoundedBackground(0,
                            fillColor, UiUtils.dpToPx(20.0F), UiUtils.dpToPx(1.5f), ColorUtils.getAttrColor(root.getContext(), AttrRes.chip_stroke_color));
                    root.setBackground(backgroundColour);
                    final ImageView removeChip = chipView.findViewById(IdRes.chip_remove);
                    removeChip.setColorFilter(ColorUtils.getAttrColor(removeChip.getContext(), AttrRes.chip_icon_color));
                    final TextView textView = chipView.findViewById(IdRes.chip_text);
                    textView.setTextColor(ColorUtils.getAttrColor(textView.getContext(), android.R.attr.textColorPrimary));
                    textView.setTypeface(UiUtils.getRegularTypeface());
                    textView.setText(labels.get(i));
                    hintView.setVisibility(View.INVISIBLE);
                    selectedLayout.setVisibility(View.VISIBLE);
                    selectedLayout.addView(chipView);
                    // Removing a chip edits the same list the adapter uses, so refreshAdapter
                    // rebinds the rows to uncheck that option, and refresh redraws the strip.
                    removeChip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshAdapter();
                            if (!labels.contains(ChatUtils.asString(textView.getText()))) {
                                labels.add(ChatUtils.asString(textView.getText()));
                            } else {
                                labels.remove(ChatUtils.asString(textView.getText()));
                            }
                            // The custom value is dropped once its chip is removed or once nothing
                            // is left selected, so it is not added back on the next redraw.
                            if (labels.isEmpty() || ChatUtils.asString(textView.getText()).equals(DropDownViewHolder.this.customValue)) {
                                DropDownViewHolder.this.customValue = null;
                            }
                            selectionListener.refresh(labels, selectionListener);
                        }});
                }
            }
        });
        optionsList.setAdapter(adapter);
        optionsList.setHasFixedSize(true);
        optionsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Filters as the user types; only beforeTextChanged and afterTextChanged are left empty.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NO-OP
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                // Text made only of spaces counts as empty and restores the full list, but
                // non-blank text is matched untrimmed, so "ap " matches only labels that contain
                // "ap" followed by a space.
                if (charSequence.toString().trim().length() > 0) {
                    // The empty view shows only when the filter matches no option.
                    emptyView.setVisibility(filterOptions(charSequence, options).size() == 0 ? View.VISIBLE : View.GONE);
                    adapter.updateItems(filterOptions(charSequence, options));
                } else {
                    emptyView.setVisibility(View.GONE);
                    adapter.updateItems(options);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // NO-OP
            }
        });
        // Does nothing while no label is selected, so Done cannot send an empty answer.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedLabels.size() > 0) {
                    // With minSelections 3 and two labels picked, a toast appears and the dialog
                    // stays open for more picks.
                    if ( selectedLabels.size()  < minSelections){
                        Toast.makeText(itemView.getContext(),"Min selection is required", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    optionsDialog.dismiss();
                    // The value map tags the answer as a drop-down and holds the label list in the
                    // form Encoder.serialize produces.
                    Hashtable values = new Hashtable();
                    values.put("type", "drop-down");
                    values.put("value", Encoder.serialize(selectedLabels));
                    // The visible message is the labels joined in selection order, so ["Red",
                    // "Blue"] is sent as "Red, Blue".
                    formValueListener.sendMessage(TextUtils.join(", ", selectedLabels), values);
                    // Cleared after sending so the next dialog starts empty, since the list is
                    // shared with the adapter.
                    selectedLabels.clear();
                }
            }
        });
        // Discards every pick without sending anything.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLabels.clear();
                optionsDialog.dismiss();
            }
        });
        optionsDialog.show();
        // Sized after show(), since the dialog sets up its window while showing; it fills the
        // screen minus 50 dp in each direction.
        if (optionsDialog.getWindow() != null) {
            optionsDialog.getWindow().setLayout(UiUtils.getScreenWidth() - UiUtils.dpToPx(50.0F),
                    UiUtils.getScreenHeight() - UiUtils.dpToPx(50.0F));
        }
    }

    /**
     * Rebinds every visible row so the checkboxes match selectedLabels after a chip is removed.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the options whose label contains the constraint as a literal, case-insensitive
     * substring, keeping list order; for example "ap" keeps "Apple" and "Grape" but not "Pear". An
     * empty constraint matches every option.
     */
    public ArrayList<Hashtable> filterOptions(CharSequence constraint, ArrayList<Hashtable> options) {
        Hashtable option;
        ArrayList<Hashtable> filteredValues = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            option = options.get(i);
            // Pattern.quote makes characters such as "." or "(" in the typed text match themselves
            // rather than act as regex syntax.
            Pattern pattern = Pattern.compile(Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(option.get("label").toString());
            if (matcher.find()) {
                filteredValues.add(option);
            }
        }
        return filteredValues;
    }

    /**
     * Binds a message and sets up or hides its picker; isPartial decides whether options marked
     * selected in the payload are preselected.
     */
    public void bindData(Chat chat, ChatMessage chatMessage, boolean allowAction, boolean isPartial) {
        super.bindMessage(chat, chatMessage, allowAction);
        ChatDisplay.setFormattedText(labelView, chatMessage.getMessage(), true);
        // The label is kept 28 dp narrower than the chip width so it fits inside the container.
        labelView.setMaxWidth(getChipMaxWidth() - UiUtils.dpToPx(28.0F));
        // Wrap content only when neither the icon nor the input row is shown
        boolean shouldSetDefaultParams = true;
        ActionPayload data = chatMessage.getPayload();
        // The icon shows only when the payload has an image with a URL, loaded with 12-unit
        // rounded corners.
        if (data != null && data.getImage() != null && data.getImage().getUrl() != null) {
            iconView.setVisibility(View.VISIBLE);
            shouldSetDefaultParams = false;
            ImageLoader.loadRounded(iconView, data.getImage().getUrl(), 12.0F);
        } else {
            iconView.setVisibility(View.GONE);
        }
        // Attached whether or not the icon is visible; it forwards the bound message to the action
        // handler.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionHandler.onIconClick(chatMessage);
            }
        });
        // The picker row appears only when allowAction is true and the payload has an input.
        // Otherwise it is hidden.
        if (allowAction && data != null && data.getInput() != null) {
            inputRow.setVisibility(View.VISIBLE);
            shouldSetDefaultParams = false;
            summaryView.setText(data.getInput().getLabel());
            // From here on, the dialog and the search filter work on this list of the current
            // payload.
            options = data.getInput().getOptions();
            // Reset first so a value from a message bound earlier to this holder cannot leak into
            // this one.
            customValue = null;
            for (int i = 0; i < options.size(); i++) {
                final Hashtable option = options.get(i);
                // A preselected option is taken as the custom value only for partial messages (the
                // value of a message bound before is cleared above). If several are marked
                // selected, the last one in list order wins.
                if (option.containsKey("selected")) {
                    if (isPartial) {
                        if (ChatUtils.asBoolean(option.get("selected"))) {
                            customValue = ChatUtils.asString(option.get("label"));
                        }
                    }
                }
            }

            // The selection rules are copied into fields because the dialog and adapter read them
            // later, when the user taps.
            multiSelect = data.getInput().isMultiSelect();
            maxSelections = data.getInput().getMaxSelection();
            minSelections = data.getInput().getMinSelection();
            hint = data.getInput().getHint();


            // Captures the value at bind time, so the dialog preselects the bound message's label
            // even if the field is cleared during a later dialog.
            final String customValue = DropDownViewHolder.this.customValue;

            // The row and the wider click area share one listener, so a tap on either opens the
            // same dialog.
            View.OnClickListener onClickListener = view -> showOptionsDialog(customValue, view);
            inputRow.setOnClickListener(onClickListener);
            clickArea.setOnClickListener(onClickListener);
        } else {
            inputRow.setVisibility(View.GONE);
        }
        // Switches between wrap content and the fixed chip width set in the constructor, since a
        // recycled holder may have either from its last bind.
        final RelativeLayout.LayoutParams layoutParams = shouldSetDefaultParams ? new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                : new RelativeLayout.LayoutParams(getChipMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
    }

    /**
     * Passes itself along with the labels so an implementation can call itself again, as the
     * custom-value branch and the chip remove buttons do.
     */
    interface SelectionRefresher {
        void refresh(ArrayList<String> labels, SelectionRefresher selectionListener);
    }

    /**
     * Lists the options with a checkbox each; all selection state lives in the enclosing holder's
     * fields, not in the adapter.
     */
    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        ArrayList<Hashtable> items;
        SelectionRefresher selectionListener;

        OptionAdapter(ArrayList<Hashtable> items, SelectionRefresher selectionListener) {
            this.items = items;
            this.selectionListener = selectionListener;
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty rather than failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(final OptionViewHolder holder, int position) {
            // Positions index the current items, which may be a filtered subset of the options.
            final Hashtable option = items.get(position);
            holder.labelView.setText(ChatUtils.asString(option.get("label")));
            // The checkbox is set from selectedLabels on every bind, because recycled rows keep
            // the state of the option they showed before.
            if (!selectedLabels.contains(ChatUtils.asString(option.get("label")))) {
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(true);
                // Each bind of a checked row also redraws the chip strip, which is how the
                // preselected label gets its chip when the dialog first appears.
                selectionListener.refresh(selectedLabels, selectionListener);
            }
            // A tap anywhere on the row follows the same rules as a tap on the checkbox below.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Multi-select toggles only this label; for example, with maxSelections 2 and
                    // two labels picked, tapping a third shows a toast and adds nothing.
                    if (multiSelect) {
                        if (!selectedLabels.contains(ChatUtils.asString(option.get("label")))) {
                            if (maxSelections != 0 && selectedLabels.size() == maxSelections) {
                                Toast.makeText(holder.rowLayout.getContext(), StringRes.max_selection_reached, Toast.LENGTH_SHORT).show();
                            } else {
                                holder.checkBox.setChecked(true);
                                selectedLabels.add(ChatUtils.asString(option.get("label")));
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedLabels.remove(ChatUtils.asString(option.get("label")));
                            // Unselecting the custom value's label, matched case-insensitively,
                            // clears it so the chip strip stops adding it back.
                            if (customValue != null && customValue.equalsIgnoreCase(ChatUtils.asString(option.get("label")))) {
                                customValue = null;
                            }
                        }
                    } else {
                        // Single-select replaces the whole selection, so tapping a new row swaps
                        // in its label and tapping the selected row leaves nothing selected.
                        customValue = null;
                        if (!selectedLabels.contains(ChatUtils.asString(option.get("label")))) {
                            selectedLabels.clear();
                            selectedLabels.add(ChatUtils.asString(option.get("label")));
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedLabels.clear();
                            holder.checkBox.setChecked(false);
                        }
                        // Rebinds all rows so the row that lost the single selection shows as
                        // unchecked.
                        adapter.notifyDataSetChanged();
                    }
                    // Redraws the chips after every tap, including one refused at the limit.
                    selectionListener.refresh(selectedLabels, selectionListener);
                }
            });
            // The checkbox toggles itself before this listener runs, so each branch sets the
            // checked state explicitly to match selectedLabels.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelect) {
                        if (!selectedLabels.contains(ChatUtils.asString(option.get("label")))) {
                            if (maxSelections != 0 && selectedLabels.size() == maxSelections) {
                                Toast.makeText(holder.rowLayout.getContext(), StringRes.max_selection_reached, Toast.LENGTH_SHORT).show();
                                // Undoes the checkbox's own toggle when the limit refuses a new
                                // label, so the box does not appear checked without being
                                // selected.
                                holder.checkBox.setChecked(false);
                            } else {
                                holder.checkBox.setChecked(true);
                                selectedLabels.add(ChatUtils.asString(option.get("label")));
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedLabels.remove(ChatUtils.asString(option.get("label")));
                            if (customValue != null && customValue.equalsIgnoreCase(ChatUtils.asString(option.get("label")))) {
                                customValue = null;
                            }
                        }
                    } else {
                        // Same single-select rules as a row tap: the custom value is dropped and
                        // at most one label stays selected.
                        customValue = null;
                        if (!selectedLabels.contains(ChatUtils.asString(option.get("label")))) {
                            selectedLabels.clear();
                            selectedLabels.add(ChatUtils.asString(option.get("label")));
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedLabels.clear();
                            holder.checkBox.setChecked(false);
                            if (customValue != null && customValue.equalsIgnoreCase(ChatUtils.asString(option.get("label")))) {
                                customValue = null;
                            }
                        }
                        // Needed here as for row taps, so the previously chosen row unchecks.
                        adapter.notifyDataSetChanged();
                    }
                    selectionListener.refresh(selectedLabels, selectionListener);
                }
            });
        }

        @Override
        public OptionAdapter.OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, as RecyclerView attaches the row
            // itself.
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.dropdown_option_item, parent, false));
        }

        /**
         * Swaps the displayed list without touching selectedLabels, so choices made before
         * filtering stay selected and show as checked when their rows reappear.
         */
        public void updateItems(ArrayList<Hashtable> options) {
            items = options;
            notifyDataSetChanged();
        }

        /**
         * Caches the row, checkbox and label views and applies the option text typeface and color
         * once per created row.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rowLayout;
            AppCompatCheckBox checkBox;
            TextView labelView;

            public OptionViewHolder(View itemView) {
                super(itemView);
                this.rowLayout = itemView.findViewById(IdRes.option_row);
                this.checkBox = itemView.findViewById(IdRes.option_checkbox);
                this.labelView = itemView.findViewById(IdRes.option_label);
                labelView.setTypeface(UiUtils.getRegularTypeface());
                labelView.setTextColor(ColorUtils.getAttrColor(labelView.getContext(), AttrRes.option_text_color));
            }
        }
    }
}

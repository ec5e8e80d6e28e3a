package app.models;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.Hashtable;

import pex.core.Encoder;

/**
 * The action data a message carries (its meta), read from a JSON object. Keys:
 * status (the action's state, e.g. "pending"), action_type, active, resolved, hide_input,
 * type (a name such as "article", or a message type number), title, article_id, category_id,
 * department_id, author and creator (objects), agent_list, skippable, skip_text, chips, options,
 * header {title, subtitle}, thumbnail and button (a text or {value}), image (a url or {url}),
 * attachment (object), display_card {type, image, data}, input {label, options, multi_select,
 * max_selection, min_selection, hint} and data {cards, links, actions, image, options, text, hint,
 * validator {type, regex, error}}.
 */
public class ActionPayload {
    private final Hashtable<String, Object> data;

    public ActionPayload(Hashtable data) {
        this.data = data != null ? data : new Hashtable<String, Object>();
    }

    boolean isSet(String key) {
        return flag(data, key);
    }

    public String getActionState() {
        return text(data, "status");
    }

    public String getActionType() {
        return text(data, "action_type");
    }

    public boolean isActive() {
        return flag(data, "active");
    }

    public boolean isResolved() {
        return flag(data, "resolved");
    }

    public String getType() {
        return text(data, "type");
    }

    /**
     * The message type the payload names in "type" when that is a number, else the default.
     */
    public int getTypeOrDefault(int defaultType) {
        Object type = data.get("type");
        if (type instanceof Number) {
            return ((Number) type).intValue();
        }
        if (type instanceof String) {
            try {
                return Integer.parseInt(((String) type).trim());
            } catch (NumberFormatException e) {
                return defaultType;
            }
        }
        return defaultType;
    }

    public String getTitle() {
        return text(data, "title");
    }

    public String getArticleId() {
        return text(data, "article_id");
    }

    public String getCategoryId() {
        return text(data, "category_id");
    }

    public String getDepartmentId() {
        return text(data, "department_id");
    }

    public Hashtable<String, Object> getAuthor() {
        return table(data, "author");
    }

    public Hashtable<String, Object> getCreator() {
        return table(data, "creator");
    }

    public boolean isAgentList() {
        return flag(data, "agent_list");
    }

    public boolean isSkippable() {
        return flag(data, "skippable");
    }

    public String getSkipText() {
        return text(data, "skip_text");
    }

    public ArrayList getChips() {
        return list(data, "chips");
    }

    public ArrayList getOptions() {
        return list(data, "options");
    }

    public boolean hasHeader() {
        return table(data, "header") != null;
    }

    public Header getHeader() {
        Hashtable<String, Object> header = table(data, "header");
        return header != null ? new Header(header) : null;
    }

    public Field getThumbnail() {
        return field(data.get("thumbnail"));
    }

    public Field getButton() {
        return field(data.get("button"));
    }

    /**
     * The message's image: "image", else the image of its data or of its display card.
     */
    public Image getImage() {
        Object image = data.get("image");
        String url = image instanceof Hashtable ? text((Hashtable) image, "url") : image != null ? String.valueOf(image) : null;
        if (url == null && getActionData() != null) {
            url = getActionData().getImageUrl();
        }
        if (url == null && getDisplayCard() != null) {
            url = getDisplayCard().getImage();
        }
        return url != null ? new Image(url) : null;
    }

    public Hashtable<String, Object> getAttachment() {
        return table(data, "attachment");
    }

    public DisplayCard getDisplayCard() {
        Hashtable<String, Object> card = table(data, "display_card");
        return card != null ? new DisplayCard(card) : null;
    }

    public Input getInput() {
        Hashtable<String, Object> input = table(data, "input");
        return input != null ? new Input(input) : null;
    }

    public ActionData getActionData() {
        Hashtable<String, Object> actionData = table(data, "data");
        return actionData != null ? new ActionData(actionData) : null;
    }

    /**
     * The payload as JSON text.
     */
    @Override
    public String toString() {
        return Encoder.serialize(data);
    }

    static String text(Hashtable table, String key) {
        Object value = table.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    static boolean flag(Hashtable table, String key) {
        Object value = table.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    static int number(Hashtable table, String key) {
        Object value = table.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? Integer.parseInt(String.valueOf(value).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Hashtable<String, Object> table(Hashtable table, String key) {
        Object value = table.get(key);
        return value instanceof Hashtable ? (Hashtable<String, Object>) value : null;
    }

    static ArrayList list(Hashtable table, String key) {
        Object value = table.get(key);
        return value instanceof ArrayList ? (ArrayList) value : null;
    }

    private static Field field(Object value) {
        if (value == null) {
            return null;
        }
        return new Field(value instanceof Hashtable ? text((Hashtable) value, "value") : String.valueOf(value));
    }

    /**
     * A text part of the payload, such as the thumbnail's url or the button's label.
     */
    public static class Field {
        private final String value;

        Field(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Header {
        private final Hashtable<String, Object> data;

        Header(Hashtable<String, Object> data) {
            this.data = data;
        }

        public String getTitle() {
            return text(data, "title");
        }

        public String getSubtitle() {
            return text(data, "subtitle");
        }
    }

    /**
     * A picture or video card shown above the message's choices; data holds e.g. url and
     * thumbnail_url.
     */
    public static class DisplayCard {
        private final Hashtable<String, Object> data;

        DisplayCard(Hashtable<String, Object> data) {
            this.data = data;
        }

        public String getType() {
            return text(data, "type");
        }

        public String getImage() {
            return text(data, "image");
        }

        public Hashtable getData() {
            return table(data, "data");
        }
    }

    /**
     * The input the message asks for: a label, the options to pick from and the selection limits.
     */
    public static class Input {
        private final Hashtable<String, Object> data;

        Input(Hashtable<String, Object> data) {
            this.data = data;
        }

        public String getLabel() {
            return text(data, "label");
        }

        public ArrayList<Hashtable> getOptions() {
            return list(data, "options");
        }

        public boolean isMultiSelect() {
            return flag(data, "multi_select");
        }

        public int getMaxSelection() {
            return number(data, "max_selection");
        }

        public int getMinSelection() {
            return number(data, "min_selection");
        }

        public String getHint() {
            return text(data, "hint");
        }
    }

    /**
     * The bot parts of the message: cards, links, action buttons, an image, options, texts and
     * the validator of the visitor's answer.
     */
    public static class ActionData {
        private final Hashtable<String, Object> data;

        ActionData(Hashtable<String, Object> data) {
            this.data = data;
        }

        public ArrayList<Hashtable<String, Object>> getCards() {
            return list(data, "cards");
        }

        public ArrayList getLinks() {
            return list(data, "links");
        }

        public ArrayList getActions() {
            return list(data, "actions");
        }

        public String getImageUrl() {
            return text(data, "image");
        }

        public ArrayList getOptions() {
            return list(data, "options");
        }

        public String getText() {
            return text(data, "text");
        }

        public String getHint() {
            return text(data, "hint");
        }

        public ExtraValidator getValidator() {
            Hashtable<String, Object> validator = table(data, "validator");
            return validator != null ? new ExtraValidator(validator) : null;
        }
    }

    /**
     * Checks the visitor's answer: against "regex" when given, else by "type" (email, phone, url
     * or number); "error" is the message shown for a rejected answer.
     */
    public static class ExtraValidator {
        private final Hashtable<String, Object> data;

        ExtraValidator(Hashtable<String, Object> data) {
            this.data = data;
        }

        public boolean isValid(String value) {
            if (value == null) {
                return false;
            }
            String input = value.trim();
            String regex = text(data, "regex");
            if (regex != null) {
                return input.matches(regex);
            }
            String type = text(data, "type");
            if ("email".equalsIgnoreCase(type)) {
                return Patterns.EMAIL_ADDRESS.matcher(input).matches();
            } else if ("phone".equalsIgnoreCase(type)) {
                return Patterns.PHONE.matcher(input).matches();
            } else if ("url".equalsIgnoreCase(type)) {
                return Patterns.WEB_URL.matcher(input).matches();
            } else if ("number".equalsIgnoreCase(type)) {
                try {
                    Double.parseDouble(input);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return true;
        }

        public String getErrorMessage() {
            return text(data, "error");
        }
    }
}

package app.models;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The agent a chat goes to, read from a JSON object with keys id, name, message (its greeting),
 * form {fields, action {id}}, details {field {key}} and meta {input {name}}.
 */
public class ChatAgent {
    private final Hashtable<String, Object> data;

    public ChatAgent(Hashtable data) {
        this.data = data != null ? data : new Hashtable<String, Object>();
    }

    public String getId() {
        return ActionPayload.text(data, "id");
    }

    public String getName() {
        return ActionPayload.text(data, "name");
    }

    public String getMessage() {
        return ActionPayload.text(data, "message");
    }

    /**
     * The form the agent asks the visitor to fill in, or null.
     */
    public Form getForm() {
        Hashtable<String, Object> form = ActionPayload.table(data, "form");
        return form != null ? new Form(form) : null;
    }

    public Details getDetails() {
        return new Details(part(data, "details"));
    }

    public Meta getMeta() {
        return new Meta(part(data, "meta"));
    }

    private static Hashtable<String, Object> part(Hashtable<String, Object> table, String key) {
        Hashtable<String, Object> part = ActionPayload.table(table, key);
        return part != null ? part : new Hashtable<String, Object>();
    }

    public static class Form {
        private final Hashtable<String, Object> data;

        Form(Hashtable<String, Object> data) {
            this.data = data;
        }

        public ArrayList getFields() {
            return ActionPayload.list(data, "fields");
        }

        public Action getAction() {
            Hashtable<String, Object> action = ActionPayload.table(data, "action");
            return action != null ? new Action(action) : null;
        }

        /**
         * The form as its JSON object.
         */
        public Hashtable<String, Object> toHashtable() {
            return data;
        }
    }

    /**
     * The action a form runs instead of asking fields.
     */
    public static class Action {
        private final Hashtable<String, Object> data;

        Action(Hashtable<String, Object> data) {
            this.data = data;
        }

        public String getId() {
            return ActionPayload.text(data, "id");
        }
    }

    /**
     * What the agent already knows of the visitor: the field to ask next, if any.
     */
    public static class Details {
        private final Hashtable<String, Object> data;

        Details(Hashtable<String, Object> data) {
            this.data = data;
        }

        public Field getField() {
            Hashtable<String, Object> field = ActionPayload.table(data, "field");
            return field != null ? new Field(field) : null;
        }
    }

    public static class Field {
        private final Hashtable<String, Object> data;

        Field(Hashtable<String, Object> data) {
            this.data = data;
        }

        public String getKey() {
            return ActionPayload.text(data, "key");
        }
    }

    public static class Meta {
        private final Hashtable<String, Object> data;

        Meta(Hashtable<String, Object> data) {
            this.data = data;
        }

        public Input getInput() {
            Hashtable<String, Object> input = ActionPayload.table(data, "input");
            return input != null ? new Input(input) : null;
        }
    }

    /**
     * The visitor detail the agent asks for, e.g. name "email".
     */
    public static class Input {
        private final Hashtable<String, Object> data;

        Input(Hashtable<String, Object> data) {
            this.data = data;
        }

        public String getName() {
            return ActionPayload.text(data, "name");
        }
    }
}

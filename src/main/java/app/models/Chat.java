/*
 * Holds one chat's state in memory and moves it to and from a row of the chats table. The Cursor
 * constructor reads each column by name through ChatMessage's string and number helpers, so a
 * missing or NULL column gives null for text and 0 for numbers. toContentValues writes back every
 * column it reads except _id. Queue, wait and timer state are plain numbers, which isQueued,
 * isWaiting and hasWaitTimer treat as active only when positive. Setters change only this object;
 * the stored row changes only when the caller writes toContentValues.
 */
package app.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Hashtable;

import app.articles.ChatUtils;

/**
 * A chat, as stored in the chats table (ChatContracts.ChatsTable, one column per field). Status
 * values run from 1 to 7; 4 is an ended chat.
 */
public class Chat {
    /**
     * The table's _id, filled only by the Cursor constructor; it stays null for a chat built from
     * ids, and toContentValues never writes it.
     */
    private String pkid;
    /**
     * Stored as CHATID, CONVID and RCHATID; the class never derives one of these ids from another,
     * so each must be supplied on its own.
     */
    private String chatId;
    private String conversationId;
    private String remoteChatId;
    private String sessionId;
    private String visitorId;
    /**
     * A plain int; setStatus and a loaded row both accept any value without a range check.
     */
    private int status;
    private String lastMessage;
    private long lastMessageTime;
    private String draft;
    /**
     * Only question has a setter; queuedQuestion and initialQuestion change only by loading a row.
     */
    private String question;
    private String queuedQuestion;
    private String initialQuestion;
    private String title;
    private String name;
    private String displayName;
    private String category;
    private String chatKey;
    private String formData;
    private String referenceId;
    private String requestId;
    /**
     * agentName has a setter but no getter of its own and is read only as getDepartment's fallback
     * when departmentName is null.
     */
    private String agentId;
    private String agentName;
    private String departmentId;
    private String departmentName;
    /**
     * Only attenderId and attenderName have getters; email, image and title are read back only
     * through getAttender.
     */
    private String attenderId;
    private String attenderName;
    private String attenderEmail;
    private String attenderImage;
    private String attenderTitle;
    /**
     * Written as booleans and read back as nonzero-is-true, so any nonzero number in the column
     * counts as set.
     */
    private boolean botAttender;
    private boolean botChat;
    private boolean active;
    /**
     * None of the fields from queuePosition through waitEndTime has a setter, so a chat built from
     * ids keeps them at 0 and only a loaded row fills them.
     */
    private int queuePosition;
    private int averageWaitTime;
    private long queueStartTime;
    private long waitStart;
    private int tickCount;
    private long tickInterval;
    private int waitCount;
    private int waitInterval;
    private long waitEndTime;
    /**
     * timerDuration has only a getter and timerStartTime only a setter, so a start time set here
     * is stored by toContentValues but can't be read back through this class.
     */
    private int timerDuration;
    private long timerStartTime;
    /**
     * Set once from the first constructor's argument or the CREATEDTIME column; no setter exists.
     */
    private long createdTime;
    private long lastActiveTime;
    /**
     * setUnreadCount changes it and toContentValues stores it, but no getter reads it back.
     */
    private int unreadCount;

    /**
     * A new chat that is not stored yet, in the visitor's current session.
     */
    public Chat(String conversationId, String chatId, String remoteChatId, long createdTime, int status) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.remoteChatId = remoteChatId;
        this.createdTime = createdTime;
        this.status = status;
        // The session comes from ChatUtils at construction, not from an argument. visitorId has no
        // setter, so a chat built this way is stored with a null VISITORID.
        this.sessionId = ChatUtils.getSessionId();
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. Lookup
     * is by column name, so column order does not matter, and a missing column falls back to null
     * or 0 instead of failing.
     */
    public Chat(Cursor cursor) {
        pkid = ChatMessage.string(cursor, "_id");
        chatId = ChatMessage.string(cursor, "CHATID");
        conversationId = ChatMessage.string(cursor, "CONVID");
        remoteChatId = ChatMessage.string(cursor, "RCHATID");
        sessionId = ChatMessage.string(cursor, "SESSIONID");
        visitorId = ChatMessage.string(cursor, "VISITORID");
        status = (int) ChatMessage.number(cursor, "STATUS");
        lastMessage = ChatMessage.string(cursor, "LASTMSG");
        lastMessageTime = ChatMessage.number(cursor, "LASTMSGTIME");
        draft = ChatMessage.string(cursor, "DRAFT");
        question = ChatMessage.string(cursor, "QUESTION");
        queuedQuestion = ChatMessage.string(cursor, "QUEUEDQUESTION");
        initialQuestion = ChatMessage.string(cursor, "INITIALQUESTION");
        title = ChatMessage.string(cursor, "TITLE");
        name = ChatMessage.string(cursor, "NAME");
        displayName = ChatMessage.string(cursor, "DNAME");
        category = ChatMessage.string(cursor, "CATEGORY");
        chatKey = ChatMessage.string(cursor, "CHATKEY");
        formData = ChatMessage.string(cursor, "FORMDATA");
        referenceId = ChatMessage.string(cursor, "REFERENCEID");
        requestId = ChatMessage.string(cursor, "REQUESTID");
        agentId = ChatMessage.string(cursor, "AGENTID");
        agentName = ChatMessage.string(cursor, "AGENTNAME");
        departmentId = ChatMessage.string(cursor, "DEPTID");
        departmentName = ChatMessage.string(cursor, "DEPTNAME");
        attenderId = ChatMessage.string(cursor, "ATTENDERID");
        attenderName = ChatMessage.string(cursor, "ATTENDERNAME");
        attenderEmail = ChatMessage.string(cursor, "ATTENDEREMAIL");
        attenderImage = ChatMessage.string(cursor, "ATTENDERIMAGE");
        attenderTitle = ChatMessage.string(cursor, "ATTENDERTITLE");
        // Any nonzero stored number, for example 1 or -1, reads as true; NULL or a missing column
        // reads as 0 and so as false.
        botAttender = ChatMessage.number(cursor, "BOTATTENDER") != 0;
        botChat = ChatMessage.number(cursor, "BOTCHAT") != 0;
        active = ChatMessage.number(cursor, "ACTIVE") != 0;
        queuePosition = (int) ChatMessage.number(cursor, "QUEUEPOSITION");
        averageWaitTime = (int) ChatMessage.number(cursor, "AVGWAITTIME");
        queueStartTime = ChatMessage.number(cursor, "QUEUESTARTTIME");
        waitStart = ChatMessage.number(cursor, "WAITSTART");
        tickCount = (int) ChatMessage.number(cursor, "TICKCOUNT");
        tickInterval = ChatMessage.number(cursor, "TICKINTERVAL");
        waitCount = (int) ChatMessage.number(cursor, "WAITCOUNT");
        waitInterval = (int) ChatMessage.number(cursor, "WAITINTERVAL");
        waitEndTime = ChatMessage.number(cursor, "WAITENDTIME");
        timerDuration = (int) ChatMessage.number(cursor, "TIMERDURATION");
        timerStartTime = ChatMessage.number(cursor, "TIMERSTARTTIME");
        createdTime = ChatMessage.number(cursor, "CREATEDTIME");
        lastActiveTime = ChatMessage.number(cursor, "LASTACTIVETIME");
        unreadCount = (int) ChatMessage.number(cursor, "UNREADCOUNT");
    }

    /**
     * The row of the chats table for this chat; the pkid is left to the table.
     */
    public ContentValues toContentValues() {
        // Every column is put even when its field is null, so updating a row with these values
        // overwrites a stored value with NULL. Ints and longs go in as numbers and the three flags
        // as booleans.
        ContentValues values = new ContentValues();
        values.put("CHATID", chatId);
        values.put("CONVID", conversationId);
        values.put("RCHATID", remoteChatId);
        values.put("SESSIONID", sessionId);
        values.put("VISITORID", visitorId);
        values.put("STATUS", status);
        values.put("LASTMSG", lastMessage);
        values.put("LASTMSGTIME", lastMessageTime);
        values.put("DRAFT", draft);
        values.put("QUESTION", question);
        values.put("QUEUEDQUESTION", queuedQuestion);
        values.put("INITIALQUESTION", initialQuestion);
        values.put("TITLE", title);
        values.put("NAME", name);
        values.put("DNAME", displayName);
        values.put("CATEGORY", category);
        values.put("CHATKEY", chatKey);
        values.put("FORMDATA", formData);
        values.put("REFERENCEID", referenceId);
        values.put("REQUESTID", requestId);
        values.put("AGENTID", agentId);
        values.put("AGENTNAME", agentName);
        values.put("DEPTID", departmentId);
        values.put("DEPTNAME", departmentName);
        values.put("ATTENDERID", attenderId);
        values.put("ATTENDERNAME", attenderName);
        values.put("ATTENDEREMAIL", attenderEmail);
        values.put("ATTENDERIMAGE", attenderImage);
        values.put("ATTENDERTITLE", attenderTitle);
        values.put("BOTATTENDER", botAttender);
        values.put("BOTCHAT", botChat);
        values.put("ACTIVE", active);
        values.put("QUEUEPOSITION", queuePosition);
        values.put("AVGWAITTIME", averageWaitTime);
        values.put("QUEUESTARTTIME", queueStartTime);
        values.put("WAITSTART", waitStart);
        values.put("TICKCOUNT", tickCount);
        values.put("TICKINTERVAL", tickInterval);
        values.put("WAITCOUNT", waitCount);
        values.put("WAITINTERVAL", waitInterval);
        values.put("WAITENDTIME", waitEndTime);
        values.put("TIMERDURATION", timerDuration);
        values.put("TIMERSTARTTIME", timerStartTime);
        values.put("CREATEDTIME", createdTime);
        values.put("LASTACTIVETIME", lastActiveTime);
        values.put("UNREADCOUNT", unreadCount);
        return values;
    }

    public String getPkid() {
        return pkid;
    }

    public String getChatId() {
        return chatId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getRemoteChatId() {
        return remoteChatId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQueuedQuestion() {
        return queuedQuestion;
    }

    public String getInitialQuestion() {
        return initialQuestion;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCategory() {
        return category;
    }

    public String getChatKey() {
        return chatKey;
    }

    public String getFormData() {
        return formData;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    /**
     * The name of the department or agent entry the chat goes to: the visitor's pick among the
     * listed entries is stored as the chat's agent.
     */
    public String getDepartment() {
        // departmentName wins whenever it is non-null, even if empty: departmentName "" with
        // agentName "Sales" returns "", and only a null departmentName gives "Sales".
        return departmentName != null ? departmentName : agentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getAttenderId() {
        return attenderId;
    }

    public void setAttenderId(String attenderId) {
        this.attenderId = attenderId;
    }

    public String getAttenderName() {
        return attenderName;
    }

    public void setAttenderName(String attenderName) {
        this.attenderName = attenderName;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public void setAttenderImage(String attenderImage) {
        this.attenderImage = attenderImage;
    }

    public void setAttenderTitle(String attenderTitle) {
        this.attenderTitle = attenderTitle;
    }

    public boolean isBotAttender() {
        return botAttender;
    }

    public boolean isBotChat() {
        return botChat;
    }

    public boolean isActive() {
        return active;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public int getAverageWaitTime() {
        return averageWaitTime;
    }

    public long getQueueStartTime() {
        return queueStartTime;
    }

    public long getWaitStart() {
        return waitStart;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getTickInterval() {
        return tickInterval;
    }

    public int getWaitCount() {
        return waitCount;
    }

    public int getWaitInterval() {
        return waitInterval;
    }

    public long getWaitEndTime() {
        return waitEndTime;
    }

    public int getTimerDuration() {
        return timerDuration;
    }

    public void setTimerStartTime(long timerStartTime) {
        this.timerStartTime = timerStartTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * The attender's details (id, name, email, image, title), those that are set.
     */
    public Hashtable<String, String> getAttender() {
        // Builds a new table on every call, so editing the result does not change the chat. For
        // example, with only the id and name set, the table holds just those two keys.
        Hashtable<String, String> attender = new Hashtable<>();
        put(attender, "id", attenderId);
        put(attender, "name", attenderName);
        put(attender, "email", attenderEmail);
        put(attender, "image", attenderImage);
        put(attender, "title", attenderTitle);
        return attender;
    }

    /**
     * Skips null values because Hashtable.put throws NullPointerException on a null value.
     */
    private static void put(Hashtable<String, String> table, String key, String value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    /**
     * In the queue while it has a queue position.
     */
    public boolean isQueued() {
        // A missing QUEUEPOSITION column reads as 0, so such a chat counts as not queued, and so
        // does a negative position.
        return queuePosition > 0;
    }

    /**
     * Waiting for an answer since getWaitStart().
     */
    public boolean isWaiting() {
        // Any positive start time counts; 0, which a missing WAITSTART column also gives, means
        // not waiting.
        return waitStart > 0;
    }

    /**
     * Has a wait timer of getWaitCount() steps of getWaitInterval() seconds.
     */
    public boolean hasWaitTimer() {
        // Both values must be positive: waitCount 3 with waitInterval 0 gives false.
        return waitCount > 0 && waitInterval > 0;
    }
}

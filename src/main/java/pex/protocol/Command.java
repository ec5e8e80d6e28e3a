/*
 * Defines command names as objects whose toString gives the wire name. CommandRequest places that
 * name after a fixed prefix to build its operation. The static block builds one instance per name,
 * but only CLEAR_UNREAD_CHATS is kept in a field.
 */
package pex.protocol;

public class Command
{
    public static final Command CLEAR_UNREAD_CHATS;

    static
    {
        new Command("cmsg");
        new Command("acmsg");
        new Command("createchat");
        new Command("creategchat");
        new Command("addmember");
        new Command("joinchat");
        new Command("attachsessionandjoin");
        new Command("deletemember");
        new Command("quitchat");
        new Command("sendchatinfomessage");
        new Command("sendinfomessage");
        new Command("gettranscript");
        new Command("setsessionstatus");
        new Command("setuserstatus");
        new Command("sethistory");
        new Command("getinsid");
        new Command("registeruns");
        new Command("unregisteruns");
        CLEAR_UNREAD_CHATS = new Command("clearunreadchats");
        new Command("getcontactinfo");
        new Command("mutechat");
        new Command("setpnsleep");
        new Command("synccontacts");
        new Command("setlocation");
        new Command("getbadge");
        new Command("logerror");
        new Command("sendattmessage");
        new Command("creatempchat");
        new Command("ackmessage");
    }

    /**
     * Package-private, so only code in pex.protocol can create new commands.
     */
    Command(String s)
    {
        name = s;
    }

    public String toString()
    {
        return name;
    }

    private String name;
}

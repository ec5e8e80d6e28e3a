/*
 * Tests the protocol's request objects. CommandRequest and MethodRequest become parameter tables
 * under the keys "o", "h", "d" and "i", and status codes map onto state checks. A MethodRequest
 * refuses a Content-Type header, ValueList collects payload text, and RequestManager reports a
 * request that was never answered as a timeout.
 */
package pex.protocol;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pex.core.Endpoint;
import pex.error.HeaderException;

public class ProtocolTest
{

    @Test
    public void buildsRequests() throws Exception
    {
        Hashtable data = new Hashtable();
        data.put("chid", "42");
        CommandRequest command = new CommandRequest(Command.CLEAR_UNREAD_CHATS, data);
        command.addHeader("X-Token", "t");
        Hashtable params = command.toParams();
        assertEquals("teg@RS:clearunreadchats", params.get("o"));
        assertEquals("t", ((Hashtable)params.get("h")).get("X-Token"));
        // assertSame shows the data table is passed on as the same object, not copied.
        assertSame(data, params.get("d"));
        assertFalse(params.containsKey("c"));

        MethodRequest method = new MethodRequest(new Endpoint("h.example"), "/chats", "body");
        // "o" is rebuilt on each toParams call from the method, host and path; it is GET until
        // setMethod changes it.
        assertEquals("req.GET@h.example:/chats", method.toParams().get("o"));
        method.setMethod("POST");
        assertEquals("req.POST@h.example:/chats", method.toParams().get("o"));
        // With no headers added, there is no "h" key at all.
        assertFalse(method.toParams().containsKey("h"));
        // Each request carries its own "i".
        assertNotEquals(params.get("i"), method.toParams().get("i"));
    }

    @Test
    public void followsItsStatus()
    {
        CommandRequest request = new CommandRequest(Command.CLEAR_UNREAD_CHATS, new Hashtable());
        // Status 2 counts as waiting and status 4 as completed, and a completed request is neither
        // waiting nor initial.
        request.setStatus(2);
        assertTrue(request.isWaiting());
        request.setStatus(4);
        assertTrue(request.isCompleted());
        assertFalse(request.isWaiting() || request.isInitial());
    }

    @Test(expected = HeaderException.class)
    public void rejectsOtherHeaders() throws Exception
    {
        new MethodRequest(new Endpoint("h"), "/", "").addHeader("Content-Type", "text/plain");
    }

    @Test
    public void collectsPayloads()
    {
        // appendString splits comma-separated values, so "1,\"a\"," gives 1 and a. append adds its
        // whole text as one value, quotes and newline included. "Now" shows the last value: after
        // "3,4," it is 4.
        ValueList list = new ValueList("1,\"a\",", true);
        list.appendString("{\"k\":[true,null]},");
        list.append("say \"hi\"\n");
        assertEquals("Now:say \"hi\"\n, All:[1, a, {k=[true, null]}, say \"hi\"\n]", list.toString());
        list.appendString("3,4,");
        assertEquals("Now:4, All:[1, a, {k=[true, null]}, say \"hi\"\n, 3, 4]", list.toString());
    }

    @Test
    public void reportsTimeout() throws Exception
    {
        final CountDownLatch reported = new CountDownLatch(1);
        // An array, so the anonymous listener can write to it.
        final int[] code = {-1};
        RequestListener listener = new RequestListener() {
            public void onPayload(ValueList v, boolean f) {}
            public void onRequestStarted(BaseRequest r) {}
            public void onRequestFinished(BaseRequest r) {}
            public void onData(ValueList v) {}
            public void onMessage(ValueList v) {}
            public void onResponse(ParsedResponse response)
            {
                code[0] = response.getCode();
                reported.countDown();
            }
        };
        // TimeoutChecker walks every 10 s, so the report comes about 10 s after the manager starts.
        new RequestManager(50).add(new CommandRequest(Command.CLEAR_UNREAD_CHATS, new Hashtable()), listener);
        // Waiting 15 s leaves room for the ten-second walk.
        assertTrue(reported.await(15, TimeUnit.SECONDS));
        assertEquals(ResultCode.TIMEOUT.getValue(), code[0]);
    }
}

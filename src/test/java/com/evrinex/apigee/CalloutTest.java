/*
 * Drives Callout end to end through MessageProcessor.flow and reads the status, payload and header
 * variables it leaves on the flow. The call helper stores each flow and result in fields, so any
 * assertion after a call checks that call only. One test runs a live CommentService and takes a
 * single path through POST, GET, PUT and DELETE. The other uses an unreachable port to check the
 * aborts.
 */
package com.evrinex.apigee;

import static org.junit.Assert.*;

import com.apigee.flow.execution.Action;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.message.MessageContext;
import com.evrinex.apigee.stubs.CommentService;
import com.evrinex.apigee.stubs.MessageProcessor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class CalloutTest {
    private String server = "http://localhost:1"; // nothing listens on port 1
    private MessageContext flow;
    private ExecutionResult result;

    /**
     * The key and secret match those the first test gives CommentService, and the execution
     * context is passed as null. A 204 with an empty payload comes back as "204 ".
     */
    private String call(String verb, String content) {
        flow = MessageProcessor.flow(verb, "/posts/1", content, "application/x-www-form-urlencoded", server, "key", "secret");
        result = new Callout().execute(flow, null);
        return flow.getVariable("adsk-resp-status") + " " + flow.getVariable("adsk-resp-payload");
    }

    @Test
    public void forwardsSignedRequestsAndCopiesTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back.
        HttpServer service = CommentService.start(0, "key", "secret");
        server = "http://localhost:" + service.getAddress().getPort();
        try {
            assertEquals("201 text=A", call("POST", "text=A"));
            // Each POST appends to the same path, joined by a newline.
            assertEquals("201 text=A\ntext=B", call("POST", "text=B"));
            assertEquals("200 text=A\ntext=B", call("GET", null));
            assertEquals("adsk-resp-Date:adsk-resp-Content-type:adsk-resp-Content-length", flow.getVariable("adsk-resp-all-headers"));
            assertEquals("text/plain", flow.getVariable("adsk-resp-Content-type"));
            assertEquals("200 text=C", call("PUT", "text=C"));
            assertEquals("204 ", call("DELETE", null));
            // The DELETE emptied the path, so the service answers 404.
            assertEquals("404 no comments", call("GET", null));
            assertSame(ExecutionResult.SUCCESS, result);
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void abortsOnAnUnhandledVerbOrAFailedCall() {
        // server still points at port 1 here, because JUnit makes a new instance for each test.
        call("PATCH", "text=Hi");
        assertEquals(Action.ABORT, result.getAction());
        assertEquals("Failed! http method PATCH not supported. - text=Hi", result.getErrorResponse());
        assertEquals("java.lang.RuntimeException", result.getErrorResponseHeaders().get("ExceptionClass"));
        call("GET", null);
        assertEquals("java.net.ConnectException", result.getErrorResponseHeaders().get("ExceptionClass"));
    }
}

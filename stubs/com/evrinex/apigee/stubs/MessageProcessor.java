// Stand-in for the gateway's message processor: runs the callout and prints the result.
// Settings: -Dcomment-service.*=...; arguments: verb uri [content [Content-Type]].
package com.evrinex.apigee.stubs;

import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.message.Message;
import com.apigee.flow.message.MessageContext;
import com.evrinex.apigee.Callout;

import java.util.Arrays;

public class MessageProcessor {
    private static final String[] VARIABLES = { "request.verb", "message.uri", "request.content", "request.header.Content-Type",
            "comment-service.comment-server", "comment-service.consumer-key", "comment-service.consumer-secret" };

    public static void main(String[] args) {
        String[] values = Arrays.copyOf(args, VARIABLES.length);
        for (int i = 4; i < values.length; i++) {
            values[i] = System.getProperty(VARIABLES[i]);
        }
        MessageContext flow = flow(values);
        ExecutionResult result = new Callout().execute(flow, null);
        if (result.isSuccess()) {
            String names = "adsk-resp-status:" + flow.getVariable("adsk-resp-all-headers") + ":adsk-resp-payload";
            for (String name : names.split(":")) {
                System.out.println(name + ": " + flow.getVariable(name));
            }
        } else {
            System.out.println(result.getAction() + ": " + result.getErrorResponse());
            result.getErrorResponseHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
        }
    }

    public static MessageContext flow(String... values) {
        MessageContext flow = new MessageContext(new Message(values[2]));
        for (int i = 0; i < values.length; i++) {
            flow.setVariable(VARIABLES[i], values[i]);
        }
        return flow;
    }
}

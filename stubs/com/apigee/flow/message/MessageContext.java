// Stand-in for the gateway's message-flow API.
package com.apigee.flow.message;

import java.util.HashMap;
import java.util.Map;

public class MessageContext {
    private final Map<String, Object> variables = new HashMap<String, Object>();
    private final Message requestMessage;

    public MessageContext(Message requestMessage) { this.requestMessage = requestMessage; }
    public Object getVariable(String name) { return variables.get(name); }
    public void setVariable(String name, Object value) { variables.put(name, value); }
    public Message getRequestMessage() { return requestMessage; }
}

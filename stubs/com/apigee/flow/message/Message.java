// Stand-in for the gateway's message-flow API.
package com.apigee.flow.message;

public class Message {
    private final String content;

    public Message(String content) { this.content = content; }

    public String getContent() { return content; }
}

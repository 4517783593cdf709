/*
 * Forwards the incoming request to another server, signed with OAuth 1.0 consumer credentials, and
 * copies that server's reply into flow variables. execute reads the server base, key, secret,
 * body, URI, verb and content type from the message context, picks a request type by verb, and
 * passes each response to writeToContext. writeToContext records the status, headers and body. Any
 * exception aborts the flow with an error response.
 */
package com.evrinex.apigee;

import com.apigee.flow.execution.Action;
import com.apigee.flow.execution.ExecutionContext;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.execution.IOIntensive;
import com.apigee.flow.execution.spi.Execution;
import com.apigee.flow.message.Message;
import com.apigee.flow.message.MessageContext;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@IOIntensive
public class Callout implements Execution {

    /**
     * Each supported verb follows the same steps: build the request, sign it, send it on a fresh
     * client, copy the response out, close the client.
     */
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
        Message msg = messageContext.getRequestMessage();
        String domain = (String) messageContext.getVariable("comment-service.comment-server");
        String consumerKey = (String) messageContext.getVariable("comment-service.consumer-key");
        String consumerSecret = (String) messageContext.getVariable("comment-service.consumer-secret");
        String payload = (String) messageContext.getVariable("request.content");
        String uri = (String) messageContext.getVariable("message.uri");
        String verb = (String) messageContext.getVariable("request.verb");
        String contentType = (String) messageContext.getVariable("request.header.Content-Type");

        try {
            String target = String.format("%s%s", domain, uri);
            CommonsHttpOAuthConsumer oauth1 = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
            // An empty token and secret, sent as empty parameters, sign with the consumer key and
            // secret only.
            oauth1.setTokenWithSecret("", "");
            oauth1.setSendEmptyTokens(true);
            // A null verb throws NullPointerException here, which the catch below turns into an
            // abort.
            if(verb.equals("GET")) {
                HttpGet req = new HttpGet(target);
                oauth1.sign(req);
                DefaultHttpClient client = new DefaultHttpClient();
                CloseableHttpResponse resp = client.execute(req);
                writeToContext(messageContext, resp);
                client.close();
            } else if(verb.equals("POST")) {
                HttpPost req = new HttpPost(target);
                StringEntity entity = new StringEntity(payload, "UTF-8");
                entity.setContentType(contentType);
                // The entity is attached before signing so the signature is computed over the
                // finished request.
                req.setEntity(entity);
                oauth1.sign(req);
                DefaultHttpClient client = new DefaultHttpClient();
                CloseableHttpResponse resp = client.execute(req);
                writeToContext(messageContext, resp);
                client.close();
            } else if(verb.equals("PUT")) {
                HttpPut req = new HttpPut(target);
                StringEntity entity = new StringEntity(payload, "UTF-8");
                entity.setContentType(contentType);
                req.setEntity(entity);
                oauth1.sign(req);
                DefaultHttpClient client = new DefaultHttpClient();
                CloseableHttpResponse resp = client.execute(req);
                writeToContext(messageContext, resp);
                client.close();
            } else if(verb.equals("DELETE")) {
                HttpDelete req = new HttpDelete(target);
                oauth1.sign(req);
                DefaultHttpClient client = new DefaultHttpClient();
                CloseableHttpResponse resp = client.execute(req);
                writeToContext(messageContext, resp);
                client.close();
            } else {
                // Verbs such as PATCH or HEAD end up here and reach the abort path with this
                // message.
                throw new RuntimeException(String.format("http method %s not supported.", verb));
            }

            return ExecutionResult.SUCCESS;
        } catch(Exception ex) {
            // The error body joins the exception message with the original request content, and
            // the exception's class name is sent as a header.
            ExecutionResult executionResult = new ExecutionResult(false, Action.ABORT);
            executionResult.setErrorResponse("Failed! " + ex.getMessage() + " - " + msg.getContent());
            executionResult.addErrorResponseHeader("ExceptionClass", ex.getClass().getName());
            return executionResult;
        }
    }


    /**
     * Writes the status, one variable per header, an index of header variable names, and the body.
     * It closes the response once the body has been read.
     */
    private void writeToContext(MessageContext messageContext, CloseableHttpResponse resp) throws Exception {
        //copy the status
        messageContext.setVariable("adsk-resp-status", resp.getStatusLine().getStatusCode());

        //copy all headers
        List<String> headerNames = new ArrayList<String>();
        // Repeated header names overwrite the same variable, so the last value wins, but the name
        // appears once per occurrence in the index.
        for ( Header h : resp.getAllHeaders() ) {
            headerNames.add(h.getName());
            messageContext.setVariable(String.format("adsk-resp-%s", h.getName()), h.getValue());
        }
        // Joins the variable names with colons, so headers Date and Server give
        // "adsk-resp-Date:adsk-resp-Server".
        StringBuilder sb = new StringBuilder();
        if(headerNames.size() > 0) {
          for(int i = 0; i < headerNames.size(); i++) {
              sb.append("adsk-resp-");
              sb.append(headerNames.get(i));
              if(i != headerNames.size() - 1) {
                  sb.append(":");
              }
          }
        }
        // With no headers the index holds the literal "empty" instead of an empty string.
        if(sb.length() == 0) {
            messageContext.setVariable("adsk-resp-all-headers", "empty");
        } else {
            messageContext.setVariable("adsk-resp-all-headers", sb.toString());
        }


        //copy the payload
        String payload = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
        // A response without an entity stores an empty string. Otherwise the body is decoded with
        // the charset the response declares, falling back to UTF-8.
        messageContext.setVariable("adsk-resp-payload", payload);

        //close the response and release its resources
        resp.close();
    }

}

// Stand-in for the comment service. Arguments: port consumer-key consumer-secret.
package com.evrinex.apigee.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.HttpRequestAdapter;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

public class CommentService {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public static HttpServer start(int port, String consumerKey, String consumerSecret) throws IOException {
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(consumerSecret);
        signer.setTokenSecret("");
        Map<String, String> comments = new HashMap<String, String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String text;
            try {
                String body = EntityUtils.toString(new InputStreamEntity(exchange.getRequestBody()), "UTF-8");
                URI uri = exchange.getRequestURI();
                String method = exchange.getRequestMethod();
                HttpParameters params = OAuth.oauthHeaderToParamsMap(exchange.getRequestHeaders().getFirst("Authorization"));
                params.putAll(OAuth.decodeForm(uri.getRawQuery()), true);
                if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith(OAuth.FORM_ENCODED)) {
                    params.putAll(OAuth.decodeForm(body), true);
                }
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + uri;
                String signature = signer.sign(new HttpRequestAdapter(RequestBuilder.create(method).setUri(url).build()), params);
                String path = uri.getPath();
                if (!consumerKey.equals(params.getFirst(OAuth.OAUTH_CONSUMER_KEY, true))
                        || !signature.equals(params.getFirst(OAuth.OAUTH_SIGNATURE, true))) {
                    status = 401;
                    text = "OAuth signature refused";
                } else if (method.equals("POST")) {
                    text = comments.merge(path, body, (comment, added) -> comment + "\n" + added);
                    status = 201;
                } else if (method.equals("PUT")) {
                    comments.put(path, text = body);
                } else if (method.equals("DELETE")) {
                    text = comments.remove(path) == null ? null : "";
                    status = 204;
                } else {
                    text = comments.get(path);
                }
                if (text == null) {
                    status = 404;
                    text = "no comments";
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] bytes = text.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}

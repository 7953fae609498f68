// Stand-in for WeChat's OAuth token endpoint (a sign-in server that cannot be reached here): a small
// HTTP server on 127.0.0.1 that answers /sns/oauth2/access_token with a token and an openid derived
// from the appid and code, or with an errcode and errmsg. Start: java stubs/wxtoken/WxTokenServer.java [port]
package wxtoken;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WxTokenServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sns/oauth2/access_token", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2 && !nameValue[1].isEmpty()) {
                    query.put(nameValue[0], URLDecoder.decode(nameValue[1], UTF_8));
                }
            }
            String seed = query.get("appid") + ":" + query.get("code");
            String body;
            // Any appid, secret and code pass here and grant_type is never read, whereas WeChat's
            // endpoint rejects a wrong secret or a code it did not issue.
            if (!query.containsKey("appid") || !query.containsKey("secret")) {
                body = "{\"errcode\":40013,\"errmsg\":\"invalid appid or secret\"}";
            } else if (!query.containsKey("code")) {
                body = "{\"errcode\":41008,\"errmsg\":\"missing code\"}";
            } else {
                // WeChat's reply also carries refresh_token and scope, which are absent here.
                body = "{\"access_token\":\"" + UUID.nameUUIDFromBytes(("token:" + seed).getBytes(UTF_8))
                        + "\",\"expires_in\":7200,\"openid\":\"" + UUID.nameUUIDFromBytes(("openid:" + seed).getBytes(UTF_8)) + "\"}";
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("token endpoint: http://127.0.0.1:" + server.getAddress().getPort());
    }
}

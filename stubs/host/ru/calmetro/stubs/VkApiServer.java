/*
 * Stand-in for the VK API, which can't be reached here: a JDK HTTP server on 127.0.0.1 that takes
 * wall.post, keeps each posted message and answers with a new post id. start() points
 * Vkontakte's API URLs at it.
 */
package ru.calmetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.calmetro.sharing.vk.Vkontakte;

public class VkApiServer {

    private static VkApiServer running;

    private final String base;
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    private VkApiServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/method/";
        server.createContext("/method/wall.post", this::wallPost);
        server.start();
    }

    /**
     * Starts the server once and points the app's VK client at it.
     */
    public static synchronized VkApiServer start() throws IOException {
        if (running == null) {
            running = new VkApiServer();
        }
        Vkontakte.VK_API_URL = running.base;
        Vkontakte.VK_POST_TO_WALL_URL = running.base + "wall.post?";
        return running;
    }

    public List<String> getPosts() {
        return posts;
    }

    /**
     * No access token is checked, though VK requires one for wall.post, and post ids count up from
     * 1 in the order requests arrive.
     */
    private void wallPost(HttpExchange exchange) throws IOException {
        posts.add(ContentServer.parse(exchange.getRequestURI().getRawQuery()).get("message"));
        ContentServer.send(exchange, 200, ("{\"response\":{\"post_id\":" + posts.size() + "}}").getBytes(StandardCharsets.UTF_8));
    }
}

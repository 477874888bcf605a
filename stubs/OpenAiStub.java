// Stand-in for an OpenAI-compatible chat server, which can't be had here. It answers
// POST <base>/chat/completions with "<last user message> (<n> messages)", as server-sent events when
// the request asks for a stream, and refuses an empty bearer token with 401. Loopback only.
// Run alone: java stubs/OpenAiStub.java 8080 (base_url http://127.0.0.1:8080/v1/)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenAiStub {
    private static final Pattern MESSAGE =
        Pattern.compile("\"role\":\"(\\w+)\",\"content\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", OpenAiStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("OpenAiStub on http://127.0.0.1:" + args[0] + "/v1/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-blank bearer token passes here, unlike the OpenAI service, which answers 401 to
        // a key it does not recognise.
        if (auth == null || auth.replaceFirst("^Bearer", "").isBlank()) {
            send(exchange, 401, "application/json", "{\"error\":{\"message\":\"invalid api key\"}}");
            return;
        }
        int count = 0;
        String last = "";
        Matcher m = MESSAGE.matcher(body);
        while (m.find()) {
            count++;
            if (m.group(1).equals("user")) last = m.group(2);
        }
        // The reply only echoes the last user text and a count of matched messages. A real model
        // writes its own answer and reports the requested model, where this server reports stub.
        String reply = last + " (" + count + " messages)";
        if (!body.contains("\"stream\":true")) {
            send(exchange, 200, "application/json", "{\"id\":\"stub\",\"object\":\"chat.completion\",\"created\":0,\"model\":\"stub\","
                + "\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"" + reply + "\"},\"finish_reason\":\"stop\"}]}");
            return;
        }
        StringBuilder events = new StringBuilder();
        for (String piece : reply.split("(?<= )")) {
            events.append(chunk("{\"role\":\"assistant\",\"content\":\"" + piece + "\"}", "null"));
        }
        events.append(chunk("{}", "\"stop\"")).append("data: [DONE]\n\n");
        send(exchange, 200, "text/event-stream", events.toString());
    }

    private static String chunk(String delta, String finishReason) {
        return "data: {\"id\":\"stub\",\"object\":\"chat.completion.chunk\",\"created\":0,\"model\":\"stub\","
            + "\"choices\":[{\"index\":0,\"delta\":" + delta + ",\"finish_reason\":" + finishReason + "}]}\n\n";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

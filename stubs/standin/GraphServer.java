/*
 * Stand-in for the Microsoft Graph service, which can't be had here: answers the requests that
 * MicrosoftGraphProcessor sends (sendMail, the unread messages of an inbox, marking a message
 * read) from the mails of a MailStore. Sign-in is not rebuilt: the SDK asks for no token over
 * http. Start it with `standin.GraphServer [port]` (8086 by default) and point
 * office365.graph.serviceRoot at http://127.0.0.1:<port>/v1.0.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphServer {
    private final MailStore mailStore = new MailStore();
    private final HttpServer server;

    public GraphServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1.0/users/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new GraphServer(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // /v1.0/users/{user}/...
        String[] path = exchange.getRequestURI().getPath().split("/");
        String user = path[3];
        String method = exchange.getRequestMethod();
        JsonObject request = "GET".equals(method) ? null
            : JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        if ("POST".equals(method) && path.length == 5 && "microsoft.graph.sendMail".equals(path[4])) {
            JsonObject message = request.getAsJsonObject("message");
            MailStore.Mail mail = new MailStore.Mail();
            mail.from = user;
            mail.subject = message.get("subject").getAsString();
            mail.body = message.getAsJsonObject("body").get("content").getAsString();
            for (String field : new String[]{"toRecipients", "ccRecipients", "bccRecipients"}) {
                for (JsonElement recipient : message.has(field) ? message.getAsJsonArray(field) : new JsonArray()) {
                    mail.recipients.add(recipient.getAsJsonObject().getAsJsonObject("emailAddress").get("address").getAsString());
                }
            }
            // Only the first attachment is kept, whereas Graph stores every attachment it is sent.
            if (message.has("attachments") && message.getAsJsonArray("attachments").size() > 0) {
                JsonObject attachment = message.getAsJsonArray("attachments").get(0).getAsJsonObject();
                mail.attachmentName = attachment.get("name").getAsString();
                mail.attachmentContent = Base64.getDecoder().decode(attachment.get("contentBytes").getAsString());
            }
            mailStore.send(mail);
            respond(exchange, 202, null);
        } else if ("GET".equals(method) && exchange.getRequestURI().getPath().endsWith("/mailFolders/inbox/messages")) {
            Map<String, String> query = new HashMap<>();
            for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
                query.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
            }
            String filter = query.get("$filter");
            // Only a filter of the form isRead eq true or false is understood, and any other
            // $filter text reads as false. $select, $orderby and $skip are ignored, and no
            // @odata.nextLink is given when more mails exist, unlike Graph.
            List<MailStore.Mail> found = mailStore.find(user, filter == null ? null : Boolean.valueOf(filter.replace("isRead eq ", "")));
            JsonArray value = new JsonArray();
            int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : found.size();
            for (MailStore.Mail mail : found.subList(0, Math.min(top, found.size()))) {
                value.add(toJson(mail, "attachments".equals(query.get("$expand"))));
            }
            JsonObject answer = new JsonObject();
            answer.add("value", value);
            respond(exchange, 200, answer);
        } else if ("PATCH".equals(method) && path.length == 6 && "messages".equals(path[4])) {
            MailStore.Mail mail = mailStore.get(path[5]);
            if (mail == null) {
                JsonObject error = new JsonObject();
                error.addProperty("code", "ErrorItemNotFound");
                error.addProperty("message", "The specified object was not found in the store.");
                JsonObject answer = new JsonObject();
                answer.add("error", error);
                respond(exchange, 404, answer);
                return;
            }
            // Only isRead is applied from the PATCH body, whereas Graph would also update any
            // other writable property the body names.
            if (request.has("isRead")) {
                mail.read = request.get("isRead").getAsBoolean();
            }
            respond(exchange, 200, toJson(mail, false));
        } else {
            respond(exchange, 400, null);
        }
    }

    private static JsonObject toJson(MailStore.Mail mail, boolean withAttachments) {
        JsonObject message = new JsonObject();
        message.addProperty("id", mail.id);
        message.addProperty("subject", mail.subject);
        JsonObject from = new JsonObject();
        from.add("emailAddress", new JsonObject());
        from.getAsJsonObject("emailAddress").addProperty("address", mail.from);
        message.add("from", from);
        JsonObject body = new JsonObject();
        body.addProperty("contentType", "html");
        body.addProperty("content", mail.body);
        message.add("body", body);
        message.addProperty("sentDateTime", mail.sent.toString());
        message.addProperty("isRead", mail.read);
        if (withAttachments) {
            JsonArray attachments = new JsonArray();
            if (mail.attachmentName != null) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
                attachment.addProperty("id", mail.id + "-a");
                attachment.addProperty("name", mail.attachmentName);
                attachment.addProperty("contentBytes", Base64.getEncoder().encodeToString(mail.attachmentContent));
                attachments.add(attachment);
            }
            message.add("attachments", attachments);
        }
        return message;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

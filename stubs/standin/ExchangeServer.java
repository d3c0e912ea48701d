/*
 * Stand-in for a Microsoft Exchange server, which can't be had here: answers the Exchange Web
 * Services operations that MicrosoftEWSProcessor sends (CreateItem, CreateAttachment, SendItem,
 * FindItem, GetItem, GetAttachment, UpdateItem) from the mails of a MailStore. No sign-in.
 * Start it with `standin.ExchangeServer [port]` (8085 by default) and point mail.exchange.url at
 * http://127.0.0.1:<port>/EWS/Exchange.asmx.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExchangeServer {
    private final MailStore mailStore = new MailStore();
    private final Map<String, MailStore.Mail> drafts = new HashMap<>();
    private final HttpServer server;

    public ExchangeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ExchangeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = first(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement(), "Body");
            Element operation = (Element) body.getElementsByTagNameNS("*", "*").item(0);
            String name = operation.getLocalName();
            answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><s:Header/><s:Body><m:" + name
                + "Response><m:ResponseMessages>" + answer(operation, name) + "</m:ResponseMessages></m:" + name
                + "Response></s:Body></s:Envelope>";
        } catch (Exception e) {
            // Any failure, including an operation that is not served, comes back as HTTP 500 with
            // the exception text as its body, unlike Exchange, which sends a SOAP fault envelope.
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(Element operation, String name) {
        StringBuilder answer = new StringBuilder();
        switch (name) {
            case "CreateItem":
                Element message = first(operation, "Message");
                MailStore.Mail mail = new MailStore.Mail();
                mail.subject = text(message, "Subject");
                mail.body = text(message, "Body");
                mail.from = text(first(message, "From"), "EmailAddress");
                for (String field : new String[]{"ToRecipients", "CcRecipients", "BccRecipients"}) {
                    for (Element address : all(first(message, field), "EmailAddress")) {
                        mail.recipients.add(address.getTextContent());
                    }
                }
                if ("SendOnly".equals(operation.getAttribute("MessageDisposition"))) {
                    mailStore.send(mail);
                    return success(name, "<m:Items/>");
                }
                // Draft ids come from the count of open drafts and every ChangeKey is fixed at 1,
                // whereas Exchange issues opaque ids and a new change key after each change.
                String draftId = "draft" + (drafts.size() + 1);
                drafts.put(draftId, mail);
                return success(name, "<m:Items><t:Message><t:ItemId Id=\"" + draftId + "\" ChangeKey=\"1\"/></t:Message></m:Items>");
            case "CreateAttachment":
                String parentId = first(operation, "ParentItemId").getAttribute("Id");
                Element attachment = first(operation, "FileAttachment");
                // Each draft keeps one attachment, so a second CreateAttachment replaces the
                // first, whereas Exchange keeps them all.
                drafts.get(parentId).attachmentName = text(attachment, "Name");
                drafts.get(parentId).attachmentContent = Base64.getMimeDecoder().decode(text(attachment, "Content"));
                return success(name, "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + parentId + "-a\" RootItemId=\""
                    + parentId + "\" RootItemChangeKey=\"1\"/></t:FileAttachment></m:Attachments>");
            case "SendItem":
                for (Element itemId : all(operation, "ItemId")) {
                    mailStore.send(drafts.remove(itemId.getAttribute("Id")));
                    answer.append(success(name, ""));
                }
                return answer.toString();
            case "FindItem":
                Element constant = first(operation, "Constant");
                // Only the folder's mailbox address and the first Constant's value, read as a
                // true/false filter, are used. The folder Id, the restriction's field and
                // operator, and the paging Offset are ignored, so each page starts at the first
                // mail, unlike Exchange.
                List<MailStore.Mail> found = mailStore.find(text(first(operation, "DistinguishedFolderId"), "EmailAddress"),
                    constant == null ? null : Boolean.valueOf(constant.getAttribute("Value")));
                int count = Math.min(found.size(), Integer.parseInt(first(operation, "IndexedPageItemView").getAttribute("MaxEntriesReturned")));
                for (MailStore.Mail item : found.subList(0, count)) {
                    answer.append("<t:Message><t:ItemId Id=\"").append(item.id).append("\" ChangeKey=\"1\"/></t:Message>");
                }
                return success(name, "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\""
                    + (count == found.size()) + "\"><t:Items>" + answer + "</t:Items></m:RootFolder>");
            case "GetItem":
                // The requested item shape is ignored, and every item found comes back with the
                // same fixed properties.
                for (Element itemId : all(operation, "ItemId")) {
                    MailStore.Mail item = mailStore.get(itemId.getAttribute("Id"));
                    answer.append(item == null ? notFound(name) : success(name, "<m:Items><t:Message><t:ItemId Id=\"" + item.id
                        + "\" ChangeKey=\"1\"/><t:Subject>" + escape(item.subject) + "</t:Subject><t:Body BodyType=\"HTML\">"
                        + escape(item.body) + "</t:Body>" + (item.attachmentName == null ? "" : "<t:Attachments><t:FileAttachment>"
                        + "<t:AttachmentId Id=\"" + item.id + "-a\"/><t:Name>" + escape(item.attachmentName) + "</t:Name>"
                        + "</t:FileAttachment></t:Attachments>") + "<t:DateTimeSent>" + item.sent + "</t:DateTimeSent><t:From>"
                        + "<t:Mailbox><t:EmailAddress>" + escape(item.from) + "</t:EmailAddress></t:Mailbox></t:From><t:IsRead>"
                        + item.read + "</t:IsRead></t:Message></m:Items>"));
                }
                return answer.toString();
            case "GetAttachment":
                for (Element attachmentId : all(operation, "AttachmentId")) {
                    MailStore.Mail item = mailStore.get(attachmentId.getAttribute("Id").replaceFirst("-a$", ""));
                    answer.append(item == null ? notFound(name) : success(name, "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\""
                        + item.id + "-a\"/><t:Name>" + escape(item.attachmentName) + "</t:Name><t:Content>"
                        + Base64.getEncoder().encodeToString(item.attachmentContent) + "</t:Content></t:FileAttachment></m:Attachments>"));
                }
                return answer.toString();
            case "UpdateItem":
                for (Element change : all(operation, "ItemChange")) {
                    MailStore.Mail item = mailStore.get(first(change, "ItemId").getAttribute("Id"));
                    if (item == null) {
                        answer.append(notFound(name));
                        continue;
                    }
                    // Only an IsRead value inside SetItemField is applied, and a change to any
                    // other field sets read to false because a missing IsRead parses as false;
                    // Exchange updates the named property instead.
                    item.read = Boolean.parseBoolean(text(first(change, "SetItemField"), "IsRead"));
                    answer.append(success(name, "<m:Items/><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"));
                }
                return answer.toString();
            default:
                throw new IllegalArgumentException("Operation not served: " + name);
        }
    }

    private static String success(String name, String content) {
        return "<m:" + name + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content
            + "</m:" + name + "ResponseMessage>";
    }

    private static String notFound(String name) {
        return "<m:" + name + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified object was not found in the store."
            + "</m:MessageText><m:ResponseCode>ErrorItemNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:"
            + name + "ResponseMessage>";
    }

    private static List<Element> all(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent == null ? null : parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static Element first(Element parent, String localName) {
        List<Element> elements = all(parent, localName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static String text(Element parent, String localName) {
        Element element = first(parent, localName);
        return element == null ? null : element.getTextContent();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;");
    }
}

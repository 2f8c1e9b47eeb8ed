// A stand-in for the lab's server, for the tests and the start; not the real server. It answers the
// app's JSON POSTs from a JSON data file (customers, cases, messages) and keeps its changes in memory.
package com.zalnebex.SunCloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class LabServer implements HttpHandler {

    private static final int PAGE_SIZE = 10;
    private static final int THUMBNAIL_SIZE = 160;
    private static final Object NOT_FOUND = new Object();
    private static final String[] CASE_KEYS = {"CaseID", "CaseNumber", "Status", "PatientFirst", "PatientLast", "DateIn", "ShipDate"};
    private static final String[] MESSAGE_KEYS = {"ID", "Subject", "Message", "FullMessage", "CaseID", "Date", "IsRead"};
    private static final String[] SETTING_KEYS = {"Push", "CaseStat", "CaseShip", "CaseAddr"};

    private final File folder;
    private final List<JSONObject> customers, cases, messages;
    private final Map<String, Integer> counts = new HashMap<>(), failures = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer server;

    public LabServer(File dataFile) throws IOException {
        folder = dataFile.getAbsoluteFile().getParentFile();
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            customers = list(data.getJSONArray("customers"));
            cases = list(data.getJSONArray("cases"));
            messages = list(data.getJSONArray("messages"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int requestCount(String name) {
        return counts.containsKey(name) ? counts.get(name) : 0;
    }

    public synchronized String deviceToken(String customerID) {
        return tokens.get(customerID);
    }

    public synchronized void failNext(String name, int times) {
        failures.put(name, times);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // "/TakeCases/" with the query "offset=N" is the request "TakeCases".
        String name = exchange.getRequestURI().getPath().replaceAll("^/+|/.*$", "");
        String query = exchange.getRequestURI().getQuery();
        String offset = query != null && query.startsWith("offset=") ? query.substring(7) : "0";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; )
            body.write(buffer, 0, n);
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "");
            return;
        }
        counts.put(name, requestCount(name) + 1);
        Integer fails = failures.get(name);
        if (fails != null && fails > 0) {
            failures.put(name, fails - 1);
            send(exchange, 200, "");
            return;
        }
        try {
            Object result = answer(name, new JSONObject(body.toString("UTF-8")), offset);
            if (result == NOT_FOUND)
                send(exchange, 404, "");
            else
                send(exchange, 200, new JSONObject().put(name + "Result", result == null ? JSONObject.NULL : result).toString());
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "");
        }
    }

    private Object answer(String name, JSONObject body, String offset) throws JSONException, IOException {
        switch (name) {
            case "Login":
                for (JSONObject customer : customers)
                    if (customer.optString("username").equals(body.optString("username"))
                            && customer.optString("password").equals(body.optString("password")))
                        return copy(customer, "CustomerID", "FirstName", "LastName", "PracticeName", "AccountNumber");
                return null;
            case "GetCasesCount":
                return matchingCases(body.getJSONObject("caseSearchCondition")).size();
            case "TakeCases": {
                long after = Long.parseLong(offset);
                JSONArray page = new JSONArray();
                for (JSONObject aCase : matchingCases(body.getJSONObject("caseSearchCondition")))
                    if (Long.parseLong(aCase.getString("CaseNumber")) > after && page.length() < PAGE_SIZE)
                        page.put(copy(aCase, CASE_KEYS));
                return page;
            }
            case "GetCase": {
                JSONObject aCase = find(cases, "CaseID", body.optString("caseID"));
                return aCase == null ? null : copy(aCase, CASE_KEYS);
            }
            case "GetImageThumbnails": {
                JSONObject aCase = find(cases, "CaseID", body.optString("caseID"));
                if (aCase == null)
                    return null;
                JSONArray thumbnails = new JSONArray();
                JSONArray images = aCase.optJSONArray("Images");
                for (int i = 0; images != null && i < images.length(); i++)
                    thumbnails.put(new JSONObject().put("Path", images.getString(i)).put("Base64", thumbnail(images.getString(i))));
                return thumbnails;
            }
            case "GetImage":
                for (JSONObject aCase : cases) {
                    JSONArray images = aCase.optJSONArray("Images");
                    for (int i = 0; images != null && i < images.length(); i++)
                        if (images.getString(i).equals(body.optString("path")))
                            return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(folder, images.getString(i)).toPath()));
                }
                return null;
            case "GetNotificationsCount":
                return messagesOf(body.optString("customerID")).size();
            case "TakeNotifications": {
                // The page starts after the message whose ID is the offset, newest first.
                List<JSONObject> list = messagesOf(body.optString("customerID"));
                int from = 0;
                for (int i = 0; i < list.size(); i++)
                    if (list.get(i).optString("ID").equals(offset))
                        from = i + 1;
                JSONArray page = new JSONArray();
                for (JSONObject message : list.subList(from, Math.min(list.size(), from + PAGE_SIZE)))
                    page.put(copy(message, MESSAGE_KEYS));
                return page;
            }
            case "ReadNotification": {
                JSONObject message = find(messages, "ID", body.optString("ID"));
                if (message != null)
                    message.put("IsRead", true);
                return message != null;
            }
            case "GetNotificationSetting": {
                JSONObject customer = find(customers, "CustomerID", body.optString("customerID"));
                return customer == null ? null : copy(customer.getJSONObject("Setting"), SETTING_KEYS);
            }
            case "SetNotificationSetting": {
                JSONObject customer = find(customers, "CustomerID", body.optString("customerID"));
                if (customer == null)
                    return 0;
                customer.put("Setting", copy(body.getJSONObject("setting"), SETTING_KEYS));
                return 1;
            }
            case "RegisterDevice": {
                JSONObject customer = find(customers, "CustomerID", body.optString("customerID"));
                if (customer == null)
                    return false;
                tokens.put(body.optString("customerID"), body.isNull("deviceToken") ? null : body.getString("deviceToken"));
                return true;
            }
            default:
                return NOT_FOUND;
        }
    }

    /** The customer's cases whose patient last name starts with PatientLast (all if null), by case number. */
    private List<JSONObject> matchingCases(JSONObject condition) throws JSONException {
        String last = condition.isNull("PatientLast") ? "" : condition.getString("PatientLast").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject aCase : cases)
            if (aCase.optString("CustomerID").equals(condition.optString("CustomerID"))
                    && aCase.optString("PatientLast").toLowerCase(Locale.ROOT).startsWith(last))
                found.add(aCase);
        found.sort(Comparator.comparingLong(aCase -> Long.parseLong(aCase.optString("CaseNumber"))));
        return found;
    }

    /** The customer's messages, newest first; messages of the same date by ID, highest first. */
    private List<JSONObject> messagesOf(String customerID) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages)
            if (message.optString("CustomerID").equals(customerID))
                found.add(message);
        found.sort(Comparator.comparingLong((JSONObject message) -> message.optLong("Date"))
                .thenComparingLong(message -> Long.parseLong(message.optString("ID"))).reversed());
        return found;
    }

    /** The image file scaled down to at most THUMBNAIL_SIZE pixels on its long side, as Base64 PNG. */
    private String thumbnail(String path) throws IOException {
        BufferedImage image = ImageIO.read(new File(folder, path));
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject item : list)
            if (item.optString(key).equals(value))
                return item;
        return null;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys)
            to.put(key, from.opt(key));
        return to;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** LabServer <data.json> [port]: runs the server and prints the port it listens on. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: LabServer <data.json> [port]");
            System.exit(2);
        }
        LabServer labServer = new LabServer(new File(args[0]));
        System.out.println(labServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}

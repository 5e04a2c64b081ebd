/*
 * Dispatches each request in handle() by the path below /api/v1/; an employee must pass activate()
 * for a token before the exchange, employee and photo routes accept it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the company's MyCard server, which can't be had: a JDK HTTP server on 127.0.0.1
 * that holds the employees its caller adds and serves the API under /api/v1 that the app calls
 * (activate, business card images, exchanges, employee and photo upload). Every answer is made
 * from what it holds and what it is sent.
 */
public class CompanyServer {

    /** An employee of the company, as the caller adds it. */
    public static class Employee {
        public final String email, key, firstName, lastName, company;
        public final Map<String, String> companyAddress;
        public String token;
        public byte[] photo;

        Employee(String email, String key, String firstName, String lastName, String company,
                Map<String, String> companyAddress) {
            this.email = email;
            this.key = key;
            this.firstName = firstName;
            this.lastName = lastName;
            this.company = company;
            this.companyAddress = companyAddress;
        }
    }

    private final HttpServer server;
    private final Map<String, Employee> employees = new ConcurrentHashMap<>();
    /** The exchanges received, each as the JSON body sent, for a caller to read. */
    public final List<JSONObject> exchanges = new ArrayList<>();

    public CompanyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds an employee; the address holds country, state, city, street and postalCode.
     */
    public Employee addEmployee(String email, String key, String firstName, String lastName,
            String company, Map<String, String> companyAddress) {
        Employee employee = new Employee(email, key, firstName, lastName, company, companyAddress);
        employees.put(email, employee);
        return employee;
    }

    public Employee employee(String email) {
        return employees.get(email);
    }

    /** The code the company sends the employee: Base64 of host|email|key. */
    public String activationCode(String email) {
        String plain = host() + "|" + email + "|" + employees.get(email).key;
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange http) throws IOException {
        try {
            String[] path = http.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
            String method = http.getRequestMethod();
            if (method.equals("POST") && path[0].equals("activate")) {
                activate(http);
            } else if (method.equals("GET") && path[0].equals("businesscard") && path.length == 3) {
                Employee employee = employees.get(path[1]);
                if (employee == null) send(http, 404, "text/plain", "Unknown employee".getBytes());
                else send(http, 200, "image/png", card(employee, path[2].equals("front")));
            } else if (path.length == 2 && path[0].equals("exchange") && method.equals("POST")) {
                if (!authorized(http, path[1])) return;
                try {
                    JSONObject exchange = new JSONObject(read(http));
                    synchronized (exchanges) {
                        exchanges.add(exchange);
                    }
                    json(http, 200, new JSONObject().put("success", true));
                } catch (JSONException e) {
                    send(http, 400, "text/plain", "Body is not JSON".getBytes());
                }
            } else if (path.length == 2 && path[0].equals("employees") && method.equals("GET")) {
                if (!authorized(http, path[1])) return;
                Employee e = employees.get(path[1]);
                json(http, 200, new JSONObject().put("email", e.email).put("firstName", e.firstName)
                        .put("lastName", e.lastName).put("company", e.company));
            } else if (path.length == 3 && path[0].equals("employees") && path[1].equals("photo")
                    && method.equals("POST")) {
                if (!authorized(http, path[2])) return;
                employees.get(path[2]).photo = multipartPart(http, "photo");
                json(http, 200, new JSONObject().put("success", true));
            } else {
                send(http, 404, "text/plain", "Not found".getBytes());
            }
        } catch (JSONException e) {
            send(http, 500, "text/plain", e.getMessage().getBytes());
        }
    }

    /** The form field "code" holds Base64 of email|deviceId|key. */
    private void activate(HttpExchange http) throws IOException, JSONException {
        String form = read(http);
        String code = null;
        for (String pair : form.split("&"))
            if (pair.startsWith("code="))
                code = URLDecoder.decode(pair.substring(5), "UTF-8");
        String[] parts = code == null ? new String[0]
                : new String(Base64.getMimeDecoder().decode(code), StandardCharsets.UTF_8).split("\\|");
        Employee employee = parts.length == 3 ? employees.get(parts[0]) : null;
        if (employee == null || !employee.key.equals(parts[2])) {
            json(http, 200, new JSONObject().put("success", false).put("message", "Invalid activation code"));
            return;
        }
        employee.token = UUID.randomUUID().toString();
        JSONObject company = new JSONObject().put("name", employee.company);
        for (Map.Entry<String, String> part : employee.companyAddress.entrySet())
            company.put(part.getKey(), part.getValue());
        json(http, 200, new JSONObject().put("success", true).put("authToken", employee.token)
                .put("company", company));
    }

    private boolean authorized(HttpExchange http, String email) throws IOException {
        Employee employee = employees.get(email);
        String token = http.getRequestHeaders().getFirst("X-Auth-Token");
        if (employee != null && employee.token != null && employee.token.equals(token))
            return true;
        send(http, 401, "text/plain", "Unauthorized".getBytes());
        return false;
    }

    /** A card image for the employee; front and back take different colours from the email. */
    private static byte[] card(Employee employee, boolean front) throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        int hue = employee.email.hashCode();
        Color color = Color.getHSBColor((front ? hue : ~hue) / 1000f, 0.6f, front ? 0.9f : 0.5f);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The bytes of the named part of a multipart/form-data body. */
    private static byte[] multipartPart(HttpExchange http, String name) throws IOException {
        String type = http.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\""))
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static String read(HttpExchange http) throws IOException {
        return new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange http, int status, JSONObject body) throws IOException {
        send(http, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange http, int status, String type, byte[] body) throws IOException {
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }
}

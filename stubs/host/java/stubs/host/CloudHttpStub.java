// Stand-in for the cloud HTTP API that the app reaches through its server setting
// (AppConfig.getServer().server): the /api/... calls of HttpRequestHelper (form POSTs of the
// models' exposed fields) and the feedback upload /myssm/feedback/newSave (multipart). It keeps
// accounts (and their password reset requests), their WiFi devices, groups, shares and the feedback
// with its pictures in memory, and answers in the JSON the app reads: success, msgcode (the
// AccountErrorMessages codes) and the node the caller names.
// Passwords are checked for real: login and signup send them RSA-encrypted with the key served at
// /api/key/publickey, and later calls send a token AES-encrypted with the key the account gave at
// login (AppUtils.encryptSignedToken).
package stubs.host;

import com.core.net.codec.AesUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvinix.util.AppUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class CloudHttpStub {
    /**
     * One pair for the class loader, as the app keeps the public key it fetched
     * (NetConfig.publicKey) for the whole process, across stand-ins started and stopped.
     */
    private static final KeyPair RSA_KEYS = newKeyPair();
    /** The WiFiDev fields a device record keeps from /api/device/wifi/edit. */
    private static final String[] DEVICE_FIELDS = {"authCode", "deviceName", "deviceType", "imageName",
            "lastOperation", "macAddress", "orderNumber"};
    /** Form values that the models read as numbers. */
    private static final Set<String> NUMBERS = Set.of("lastOperation", "orderNumber", "groupcolor");
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("; filename=\"([^\"]*)\"");

    /** What /api/device/wifi/appversion offers. */
    public String androidVersion = "1.0.0";
    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /** The file parts of each feedback upload: their bytes by part name. */
    private final List<Map<String, byte[]>> feedbackFiles = new ArrayList<>();
    /** Firmware offered per device type as the app sends it ("01"): version and download URL. */
    private final Map<String, String[]> firmware = new LinkedHashMap<>();
    private long lastGroupId;

    /** A refused call: the reply is success false with this msgcode. */
    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private static class Account {
        final String email;
        /** AppUtils.md5 of the password, as the app sends it. */
        String passwordMd5;
        /** The key sent with the last login; the signed tokens are encrypted with it. */
        String aesKey;
        /** The push token sent with the last login. */
        String regSn;
        /** The password reset requests made for the account (each would send it a mail). */
        int resetRequests;
        final List<Device> devices = new ArrayList<>();
        final Map<Long, Map<String, String>> groups = new LinkedHashMap<>();

        Account(String email, String passwordMd5) {
            this.email = email;
            this.passwordMd5 = passwordMd5;
        }

        /** The md5 inside a token Base64(AES(aesKey, md5 + ";" + millis)), or null. */
        String tokenMd5(String token) {
            if (aesKey == null || token == null) {
                return null;
            }
            byte[] plain = AesUtil.decryptAes(Base64.getDecoder().decode(token), aesKey);
            return plain == null ? null : new String(plain, StandardCharsets.UTF_8).split(";")[0];
        }
    }

    private static class Device {
        final Map<String, String> fields = new LinkedHashMap<>();
        /** The accounts the device is shared with, and the date of each share. */
        final Map<String, String> shares = new LinkedHashMap<>();
    }

    private CloudHttpStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static CloudHttpStub start() throws IOException {
        CloudHttpStub stub = new CloudHttpStub();
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(stub.server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String email, String password) {
        accounts.put(email, new Account(email, AppUtils.md5(password)));
    }

    public synchronized void addDevice(String email, String mac, int type, String name) {
        Device device = new Device();
        device.fields.put("macAddress", mac);
        device.fields.put("deviceType", "" + type);
        device.fields.put("deviceName", name);
        accounts.get(email).devices.add(device);
    }

    public synchronized String regSn(String email) {
        return accounts.get(email).regSn;
    }

    /** The password reset requests made for that e-mail; none for an e-mail without an account. */
    public synchronized int resetRequests(String email) {
        Account account = accounts.get(email);
        return account == null ? 0 : account.resetRequests;
    }

    /** The fields the account keeps for its own device, or null when it has none with that MAC. */
    public synchronized Map<String, String> device(String email, String mac) {
        Device device = find(accounts.get(email).devices, mac);
        return device == null ? null : new LinkedHashMap<>(device.fields);
    }

    public synchronized void offerFirmware(String deviceType, String version, String url) {
        firmware.put(deviceType, new String[] {version, url});
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<Map<String, byte[]>> feedbackFiles() {
        return new ArrayList<>(feedbackFiles);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String path = exchange.getRequestURI().getPath();
        JsonObject reply;
        if (path.equals("/myssm/feedback/newSave")) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            feedback.add(multipart(body, type.substring(type.indexOf("boundary=") + 9), files));
            feedbackFiles.add(files);
            reply = new JsonObject();
            reply.addProperty("code", "200");
        } else {
            try {
                reply = answer(path, form(new String(body, StandardCharsets.UTF_8)));
            } catch (Refused e) {
                reply = new JsonObject();
                reply.addProperty("success", false);
                reply.addProperty("msgcode", e.code);
            }
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The reply to one /api call, or null for a path the API doesn't have.
     */
    private JsonObject answer(String path, Map<String, String> p) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        switch (path) {
            case "/api/key/publickey":
                reply.addProperty("key", Base64.getEncoder().encodeToString(RSA_KEYS.getPublic().getEncoded()));
                break;
            case "/api/account/signup":
                if (accounts.containsKey(p.get("username"))) {
                    throw new Refused(326);
                }
                // the password is RSA(md5(pwd))
                accounts.put(p.get("username"), new Account(p.get("username"), rsaDecrypt(p.get("password"))));
                break;
            case "/api/account/login": {
                Account account = account(p.get("username"));
                // RSA(md5(pwd);aesKey;millis)
                String[] plain = rsaDecrypt(p.get("password")).split(";");
                if (!plain[0].equals(account.passwordMd5)) {
                    throw new Refused(302);
                }
                account.aesKey = plain[1];
                account.regSn = p.get("regSn");
                break;
            }
            case "/api/account/password/forget":
                account(p.get("username")).resetRequests++;
                break;
            case "/api/account/password/change": {
                Account account = account(p.get("username"));
                if (!account.passwordMd5.equals(account.tokenMd5(p.get("old_password")))) {
                    throw new Refused(302);
                }
                account.passwordMd5 = account.tokenMd5(p.get("new_password"));
                break;
            }
            case "/api/device/wifi/list":
                reply.add("list", devices(signedIn(p)));
                break;
            case "/api/device/wifi/edit":
                editDevice(signedIn(p), p);
                break;
            case "/api/device/wifi/delete":
                deleteDevice(signedIn(p), p.get("macAddress"));
                break;
            case "/api/device/wifi/fmversion": {
                // The firmware offered for the device type, else the device's own version is the newest.
                String[] offered = firmware.get(p.get("deviceType"));
                reply.addProperty("fmversion", offered != null ? offered[0] : p.get("fmversion"));
                reply.addProperty("fmurl", offered != null ? offered[1] : "");
                break;
            }
            case "/api/device/wifi/appversion":
                reply.addProperty("androidver", androidVersion);
                // the name the app gives itself at login
                reply.addProperty("appname", "wifi-433");
                break;
            case "/api/group/queryall":
                reply.add("list", groups(signedIn(p)));
                break;
            case "/api/group/editdevices":
                editGroup(signedIn(p), p);
                break;
            case "/api/group/delete":
                if (signedIn(p).groups.remove(Long.valueOf(p.get("groupid"))) == null) {
                    throw new Refused(300);
                }
                break;
            case "/api/share/add":
                share(signedIn(p), p.get("devmac"), p.get("sharedusername"));
                break;
            case "/api/share/del":
                if (ownDevice(signedIn(p), p.get("devmac")).shares.remove(p.get("sharedusername")) == null) {
                    throw new Refused(300);
                }
                break;
            case "/api/share/query": {
                JsonArray users = new JsonArray();
                for (String user : ownDevice(signedIn(p), p.get("devmac")).shares.keySet()) {
                    users.add(user);
                }
                reply.add("users", users);
                break;
            }
            default:
                return null;
        }
        return reply;
    }

    private Account account(String email) {
        Account account = accounts.get(email);
        if (account == null) {
            throw new Refused(304);
        }
        return account;
    }

    /** The account of a call signed with username and password = the login's token. */
    private Account signedIn(Map<String, String> p) {
        Account account = account(p.get("username"));
        if (!account.passwordMd5.equals(account.tokenMd5(p.get("password")))) {
            throw new Refused(302);
        }
        return account;
    }

    private static Device find(List<Device> devices, String mac) {
        for (Device device : devices) {
            if (device.fields.get("macAddress").equalsIgnoreCase(mac)) {
                return device;
            }
        }
        return null;
    }

    private static Device ownDevice(Account account, String mac) {
        Device device = find(account.devices, mac);
        if (device == null) {
            throw new Refused(390);
        }
        return device;
    }

    /** The account's own devices (shareFlag 1 when shared to others), then those shared to it (2). */
    private JsonArray devices(Account account) {
        JsonArray list = new JsonArray();
        for (Device device : account.devices) {
            JsonObject json = fields(device.fields);
            json.addProperty("shareFlag", device.shares.isEmpty() ? 0 : 1);
            list.add(json);
        }
        for (Account owner : accounts.values()) {
            for (Device device : owner.devices) {
                if (device.shares.containsKey(account.email)) {
                    JsonObject json = fields(device.fields);
                    json.addProperty("shareFlag", 2);
                    json.addProperty("shareFrom", owner.email);
                    json.addProperty("shareDate", device.shares.get(account.email));
                    list.add(json);
                }
            }
        }
        return list;
    }

    /** Adds the device, or updates the fields the call carries. */
    private static void editDevice(Account account, Map<String, String> p) {
        if (p.get("macAddress") == null) {
            throw new Refused(300);
        }
        Device device = find(account.devices, p.get("macAddress"));
        if (device == null) {
            device = new Device();
            account.devices.add(device);
        }
        for (String field : DEVICE_FIELDS) {
            if (p.containsKey(field)) {
                device.fields.put(field, p.get(field));
            }
        }
    }

    /** Deletes an own device with its shares, or drops the account from a device shared to it. */
    private void deleteDevice(Account account, String mac) {
        Device device = find(account.devices, mac);
        if (device != null) {
            account.devices.remove(device);
            return;
        }
        for (Account owner : accounts.values()) {
            device = find(owner.devices, mac);
            if (device != null && device.shares.remove(account.email) != null) {
                return;
            }
        }
        throw new Refused(300);
    }

    private void share(Account account, String mac, String user) {
        Device device = ownDevice(account, mac);
        Account other = accounts.get(user);
        if (other == null) {
            throw new Refused(391);
        }
        if (other == account || device.shares.containsKey(user) || find(other.devices, mac) != null) {
            throw new Refused(395);
        }
        device.shares.put(user, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    /** Each group with its devices: groupadddevs is "mac:stat" entries joined by commas. */
    private static JsonArray groups(Account account) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Map<String, String>> group : account.groups.entrySet()) {
            JsonObject json = fields(group.getValue());
            json.addProperty("groupid", group.getKey());
            JsonArray devs = new JsonArray();
            String adddevs = group.getValue().get("groupadddevs");
            if (adddevs != null && !adddevs.isEmpty()) {
                for (String entry : adddevs.split(",")) {
                    // the MAC has colons of its own: the state follows the last one
                    int colon = entry.lastIndexOf(':');
                    JsonObject dev = new JsonObject();
                    dev.addProperty("mac", entry.substring(0, colon));
                    dev.addProperty("stat", Integer.parseInt(entry.substring(colon + 1)));
                    devs.add(dev);
                }
            }
            json.add("dev", devs);
            list.add(json);
        }
        return list;
    }

    /** Adds a group (groupid 0 or none) or edits one. */
    private void editGroup(Account account, Map<String, String> p) {
        String id = p.get("groupid");
        Map<String, String> group = new LinkedHashMap<>();
        group.put("groupcolor", p.get("groupcolor"));
        group.put("groupname", p.get("groupname"));
        group.put("groupadddevs", p.get("groupadddevs"));
        if (id == null || id.equals("0")) {
            account.groups.put(++lastGroupId, group);
        } else if (account.groups.replace(Long.valueOf(id), group) == null) {
            throw new Refused(300);
        }
    }

    private static JsonObject fields(Map<String, String> fields) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                json.add(field.getKey(), NUMBERS.contains(field.getKey())
                        ? new JsonPrimitive(Long.parseLong(field.getValue())) : new JsonPrimitive(field.getValue()));
            }
        }
        return json;
    }

    /** What the app encrypted with the served key; a password that doesn't decrypt is a wrong one. */
    private static String rsaDecrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, RSA_KEYS.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new Refused(302);
        }
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An application/x-www-form-urlencoded body. */
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * A multipart/form-data body: each field's value, and each file part's file name; the file
     * parts' bytes go to files.
     */
    private static Map<String, String> multipart(byte[] body, String boundary, Map<String, byte[]> files) {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Matcher name = PART_NAME.matcher(part.substring(0, split));
            Matcher file = PART_FILE.matcher(part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                fields.put(name.group(1), file.group(1));
                files.put(name.group(1), content);
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}

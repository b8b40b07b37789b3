/*
 * Stand-in for the sign-in service (auth.sdk-service.example) and the device record service
 * (device-api.example) of the SDK's cloud, answering from cloud/accounts.json and the protobuf
 * text-format records in cloud/devices/<serial>.textproto.
 */
package com.welnemex.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.bluetooth.InternalChromaDeviceMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Accounts {
    private final JsonObject tokens;

    private Accounts() throws IOException {
        try (Reader reader = new InputStreamReader(CloudServer.data("accounts.json"), StandardCharsets.UTF_8)) {
            tokens = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("tokens");
        }
    }

    public static void register(CloudServer server) {
        final Accounts accounts;
        try {
            accounts = new Accounts();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.route("auth.sdk-service.example", "/cas/sdk/auth", accounts::signIn);
        server.route("device-api.example", "/b2/ext_api/v1/chroma_device", accounts::deviceRecord);
    }

    /** POST {"token"} with a CAST header: a known token gets its account, others a 401. */
    private void signIn(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("CAST") == null) {
            CloudServer.send(exchange, 400, "application/json", CloudServer.json("message", "expected a POST with a CAST header"));
            return;
        }
        final JsonObject body = JsonParser.parseString(new String(CloudServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        final String token = body.has("token") && !body.get("token").isJsonNull() ? body.get("token").getAsString() : "";
        if (!tokens.has(token)) {
            CloudServer.send(exchange, 401, "application/json", CloudServer.json("message", "unknown developer token"));
            return;
        }
        CloudServer.send(exchange, 200, "application/json", tokens.get(token).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET ?serial=: the ChromaDevice record for a device key of a known account; 404 for no record. */
    private void deviceRecord(HttpExchange exchange) throws IOException {
        if (!isDeviceKey(exchange.getRequestHeaders().getFirst("VI-Auth-Token"))) {
            CloudServer.send(exchange, 401, "application/json", CloudServer.json("message", "invalid VI-Auth-Token"));
            return;
        }
        final String query = exchange.getRequestURI().getQuery();
        final String serial = query != null && query.startsWith("serial=") ? query.substring("serial=".length()) : "";
        if (!serial.matches("[A-Za-z0-9_-]+") || CloudServer.class.getResource("/cloud/devices/" + serial + ".textproto") == null) {
            CloudServer.send(exchange, 404, "application/json", CloudServer.json("message", "no device record for serial " + serial));
            return;
        }
        final InternalChromaDeviceMessage.ChromaDevice.Builder device = InternalChromaDeviceMessage.ChromaDevice.newBuilder();
        try (InputStream in = CloudServer.data("devices/" + serial + ".textproto")) {
            TextFormat.merge(new InputStreamReader(in, StandardCharsets.UTF_8), device);
        }
        CloudServer.send(exchange, 200, "application/x-protobuf", device.build().toByteArray());
    }

    private boolean isDeviceKey(String key) {
        return tokens.entrySet().stream()
                .anyMatch(account -> account.getValue().getAsJsonObject().get("b2_access_key").getAsString().equals(key));
    }
}

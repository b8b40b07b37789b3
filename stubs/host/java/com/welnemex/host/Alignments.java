/*
 * Stand-in for the batch alignment files of the SDK's asset host (assets-cdn.example): GET
 * /muse_alignment_ann/<batch>.json answers cloud/alignments/<batch>.json, 404 for a batch without one.
 */
package com.welnemex.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

public final class Alignments {
    private static final String PREFIX = "/muse_alignment_ann/";

    private Alignments() {
    }

    public static void register(CloudServer server) {
        server.route("assets-cdn.example", PREFIX, Alignments::alignment);
    }

    private static void alignment(HttpExchange exchange) throws IOException {
        final String batch = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceFirst("\\.json$", "");
        if (!"GET".equals(exchange.getRequestMethod()) || !batch.matches("[A-Za-z0-9_-]+")
                || CloudServer.class.getResource("/cloud/alignments/" + batch + ".json") == null) {
            CloudServer.send(exchange, 404, "application/json", CloudServer.json("message", "no alignment for batch " + batch));
            return;
        }
        try (InputStream in = CloudServer.data("alignments/" + batch + ".json")) {
            CloudServer.send(exchange, 200, "application/json", in.readAllBytes());
        }
    }
}

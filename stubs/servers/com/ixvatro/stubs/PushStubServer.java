package com.ixvatro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the push-subscription server of the Notification*Request classes: a small HTTP
 * server (com.sun.net.httpserver, on a free loopback port) that keeps subscriptions and
 * registrations in memory. Paths ending in /Subscribe/Service and /Unsubscribe/Service add and
 * remove the posted JSON "Items" (lines, line:stop pairs; each subscribed one keeps the posted
 * "Filter" with its "TimeIntervals"), /Subscribe/Stop and /Unsubscribe/Stop add and remove stop
 * items, and
 * /Register stores the device "Reference" with its "GenericMessages" choice. Each answer is JSON
 * computed from the post and the state it leaves: the items changed and the totals kept.
 */
public class PushStubServer {
	private final Set<String> services = new LinkedHashSet<>();
	private final Set<String> stops = new LinkedHashSet<>();
	private final Map<String, JsonObject> filters = new LinkedHashMap<>();
	private final Map<String, Boolean> registrations = new LinkedHashMap<>();
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** "http://127.0.0.1:port"; the notification URLs are this followed by their paths. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized Set<String> getServiceSubscriptions() {
		return new LinkedHashSet<>(services);
	}

	/** The Filter posted with the subscription of a service item, or null. */
	public synchronized JsonObject getServiceFilter(String item) {
		return filters.get(item);
	}

	public synchronized Set<String> getStopSubscriptions() {
		return new LinkedHashSet<>(stops);
	}

	/** Registered device references with their GenericMessages choice. */
	public synchronized Map<String, Boolean> getRegistrations() {
		return new LinkedHashMap<>(registrations);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		JsonObject answer = new JsonObject();
		int code = 200;
		try {
			JsonObject post = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (path.endsWith("/Subscribe/Service")) {
				answer.add("Subscribed", change(post, services, true));
				post.getAsJsonArray("Items").forEach(item -> filters.put(item.getAsString(), post.getAsJsonObject("Filter")));
				answer.addProperty("Services", services.size());
			} else if (path.endsWith("/Unsubscribe/Service")) {
				answer.add("Unsubscribed", change(post, services, false));
				filters.keySet().retainAll(services);
				answer.addProperty("Services", services.size());
			} else if (path.endsWith("/Subscribe/Stop")) {
				answer.add("Subscribed", change(post, stops, true));
				answer.addProperty("Stops", stops.size());
			} else if (path.endsWith("/Unsubscribe/Stop")) {
				answer.add("Unsubscribed", change(post, stops, false));
				answer.addProperty("Stops", stops.size());
			} else if (path.endsWith("/Register")) {
				String reference = post.get("Reference").getAsString();
				registrations.put(reference, post.get("Active").getAsBoolean() && post.get("GenericMessages").getAsBoolean());
				answer.addProperty("Reference", reference);
				answer.addProperty("GenericMessages", registrations.get(reference));
				answer.addProperty("Registrations", registrations.size());
			} else {
				code = 404;
				answer.addProperty("Error", "unknown path " + path);
			}
		} catch (RuntimeException e) {
			code = 400;
			answer.addProperty("Error", String.valueOf(e));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Adds or removes the post's Items in set; returns those that changed it. */
	private static JsonArray change(JsonObject post, Set<String> set, boolean add) {
		JsonArray changed = new JsonArray();
		for (JsonElement item : post.getAsJsonArray("Items")) {
			if (add ? set.add(item.getAsString()) : set.remove(item.getAsString())) {
				changed.add(item.getAsString());
			}
		}
		return changed;
	}
}

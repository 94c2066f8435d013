/*
 * Stands for the app's own server (ApiService.HOST, path /api/) and for the Google endpoints that
 * the app calls (OAuth sign-in and token, userinfo email, YouTube channels, resumable upload,
 * video delete), which can't be reached from here. It keeps its state in memory: registered
 * users, accounts with their channels, issued tokens, and videos with their owners. The app is
 * pointed at it by the system property garvelio.base.url (see NetUtils).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements AutoCloseable {

	/** The account behind the app's shared channel. */
	public static final String SHARED_ACCOUNT = "shared-channel@garvelio.local";
	private static final int PAGE_SIZE = 5;

	private final ServerSocket serverSocket;
	private final Map<String, String> userIds = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	private final Set<String> withoutChannel = new HashSet<String>();
	private final Map<String, JSONObject> uploadSessions = new HashMap<String, JSONObject>();
	/** YouTube videos by id, each with its owner account under "owner". */
	private final Map<String, JSONObject> videos = new LinkedHashMap<String, JSONObject>();
	/** The videos the app's server lists for each user id, oldest first, with belong_to. */
	private final Map<String, List<JSONObject>> userVideos = new HashMap<String, List<JSONObject>>();
	private String sharedAccessToken;

	/** The image served for every thumbnail URL. */
	private static final class Thumbnail {
		static final byte[] PNG = make();

		private static byte[] make() {
			System.setProperty("java.awt.headless", "true");
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 32; x++) {
				for (int y = 0; y < 32; y++) {
					image.setRGB(x, y, 0x1565C0);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				javax.imageio.ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		}
	}

	public StandInServer(int port) throws IOException {
		// Bound to the loopback address only, unlike the real services, so it answers only on this
		// machine; port 0 takes any free port.
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "stand-in server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stand-in server on " + server.baseUrl());
		Thread.currentThread().join();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + serverSocket.getLocalPort();
	}

	/** The account has no YouTube channel. */
	public synchronized void removeChannel(String email) {
		withoutChannel.add(email);
	}

	/** Every access token issued so far expires, as they do after an hour; refresh tokens stay. */
	public synchronized void expireAccessTokens() {
		accessTokens.clear();
		sharedAccessToken = null;
	}

	public synchronized boolean hasVideo(String id) {
		return videos.containsKey(id);
	}

	/** The account a video belongs to on YouTube, or null. */
	public synchronized String ownerOf(String id) {
		return videos.containsKey(id) ? videos.get(id).optString("owner") : null;
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread worker = new Thread(() -> handle(socket));
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static final class Request {
		String method;
		String path;
		Map<String, String> query = new HashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;

		Map<String, String> form() {
			return parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	private static final class Response {
		final int status;
		List<String[]> headers = new ArrayList<String[]>();
		byte[] body;
		String contentType = "application/json; charset=UTF-8";

		Response(int status, String body) {
			this.status = status;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			Request request = new Request();
			String[] requestLine = readLine(in).split(" ");
			request.method = requestLine[0];
			String target = requestLine[1];
			int q = target.indexOf('?');
			request.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				request.query = parseForm(target.substring(q + 1));
			}
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			// Only a Content-Length body is read. A request sent with chunked Transfer-Encoding
			// reaches route with an empty body, where a real HTTP server would decode the chunks.
			int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
			request.body = in.readNBytes(length);
			Response response;
			try {
				response = route(request);
			} catch (JSONException | RuntimeException e) {
				response = new Response(400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
			}
			write(s.getOutputStream(), response);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void write(OutputStream out, Response response) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n");
		// a standard header first, as servers send them
		head.append("Date: ").append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC))).append("\r\n");
		for (String[] header : response.headers) {
			head.append(header[0]).append(": ").append(header[1]).append("\r\n");
		}
		head.append("Content-Type: ").append(response.contentType).append("\r\n");
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		// Each connection carries one request and is closed after the answer, with none of the
		// keep-alive that real servers offer.
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 204: return "No Content";
			case 302: return "Found";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			default: return "Not Found";
		}
	}

	static Map<String, String> parseForm(String encoded) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : encoded.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private synchronized Response route(Request r) throws JSONException {
		if (r.path.equals("/api/") && r.method.equals("POST")) {
			return appServer(r);
		}
		if (r.path.equals("/o/oauth2/auth")) {
			return signIn(r);
		}
		if (r.path.equals("/o/oauth2/token") && r.method.equals("POST")) {
			return token(r);
		}
		if (r.path.startsWith("/thumbs/")) {
			Response png = new Response(200, "");
			// Every thumbnail URL returns the same PNG of one solid colour, unlike YouTube, which
			// serves each video's own JPEG thumbnails.
			png.body = Thumbnail.PNG;
			png.contentType = "image/png";
			return png;
		}
		String account = bearer(r);
		if (account == null) {
			return new Response(401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		}
		if (r.path.equals("/userinfo/email") && r.method.equals("GET")) {
			Response response = new Response(200, "email=" + account + "&isVerified=true");
			response.contentType = "text/plain";
			return response;
		}
		if (r.path.equals("/youtube/v3/channels") && r.method.equals("GET")) {
			JSONArray items = new JSONArray();
			if (!withoutChannel.contains(account)) {
				// The part and mine parameters are ignored, and brandingSettings is always
				// returned for the token's account, whereas the YouTube Data API returns only the
				// parts asked for.
				items.put(new JSONObject().put("id", "UC" + Integer.toHexString(account.hashCode()))
						.put("brandingSettings", new JSONObject().put("channel", new JSONObject().put("title", account))));
			}
			return new Response(200, new JSONObject().put("kind", "youtube#channelListResponse").put("items", items).toString());
		}
		if (r.path.equals("/upload/youtube/v3/videos")) {
			return upload(r, account);
		}
		if (r.path.equals("/youtube/v3/videos") && r.method.equals("DELETE")) {
			JSONObject video = videos.get(r.query.get("id"));
			if (video == null) {
				return new Response(404, "{\"error\":{\"code\":404,\"message\":\"Video not found\"}}");
			}
			if (!video.getString("owner").equals(account)) {
				return new Response(403, "{\"error\":{\"code\":403,\"message\":\"Forbidden\"}}");
			}
			videos.remove(r.query.get("id"));
			return new Response(204, "");
		}
		return new Response(404, "{\"error\":\"not found\"}");
	}

	private String bearer(Request r) {
		String authorization = r.headers.get("authorization");
		return authorization != null && authorization.startsWith("Bearer ")
				? accessTokens.get(authorization.substring("Bearer ".length())) : null;
	}

	private String issueAccessToken(String account) {
		String token = "at-" + UUID.randomUUID();
		accessTokens.put(token, account);
		return token;
	}

	/** The sign-in page: the account that signs in gets a code, sent back to the redirect_uri. */
	private Response signIn(Request r) {
		Map<String, String> form = r.form();
		String redirect = r.query.containsKey("redirect_uri") ? r.query.get("redirect_uri") : form.get("redirect_uri");
		if (r.method.equals("GET")) {
			Response page = new Response(200, "<html><body><form method=\"post\" action=\"/o/oauth2/auth\">"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\">"
					+ "Google account <input name=\"email\"> <button>Sign in</button></form></body></html>");
			page.contentType = "text/html; charset=UTF-8";
			return page;
		}
		// Any non-empty email signs in, with no password asked, unlike Google's sign-in.
		String email = form.get("email");
		Response response = new Response(302, "");
		if (email == null || email.isEmpty()) {
			response.headers.add(new String[] {"Location", redirect + "?error=access_denied"});
		} else {
			String code = "code-" + UUID.randomUUID();
			codes.put(code, email);
			response.headers.add(new String[] {"Location", redirect + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)});
		}
		return response;
	}

	private Response token(Request r) throws JSONException {
		Map<String, String> form = r.form();
		JSONObject answer = new JSONObject();
		if ("authorization_code".equals(form.get("grant_type")) && codes.containsKey(form.get("code"))) {
			String account = codes.remove(form.get("code"));
			String refresh = "rt-" + UUID.randomUUID();
			refreshTokens.put(refresh, account);
			answer.put("refresh_token", refresh).put("access_token", issueAccessToken(account));
		} else if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.containsKey(form.get("refresh_token"))) {
			String account = refreshTokens.get(form.get("refresh_token"));
			// Refreshing revokes the account's older access tokens, while Google leaves those
			// valid until they expire.
			accessTokens.values().removeIf(account::equals);
			answer.put("access_token", issueAccessToken(account));
		} else {
			return new Response(400, "{\"error\":\"invalid_grant\"}");
		}
		// expires_in is always 3600, but tokens here never run out on their own; only
		// expireAccessTokens ends them.
		return new Response(200, answer.put("expires_in", 3600).put("token_type", "Bearer").toString());
	}

	private Response upload(Request r, String account) throws JSONException {
		if (withoutChannel.contains(account)) {
			return new Response(401, "{\"error\":{\"code\":401,\"message\":\"youtubeSignupRequired\"}}");
		}
		if (r.method.equals("POST")) {
			String uploadId = UUID.randomUUID().toString();
			uploadSessions.put(uploadId, new JSONObject(new String(r.body, StandardCharsets.UTF_8)));
			Response response = new Response(200, "");
			response.headers.add(new String[] {"Location",
					baseUrl() + "/upload/youtube/v3/videos?uploadType=resumable&upload_id=" + uploadId});
			return response;
		}
		// The whole file must come in one PUT. The session is removed on first use, so a second
		// chunk gets 404, while YouTube accepts chunks and answers unfinished ones with 308.
		JSONObject metadata = uploadSessions.remove(r.query.get("upload_id"));
		if (metadata == null || r.body.length == 0) {
			return new Response(404, "{\"error\":\"no such upload\"}");
		}
		JSONObject video = newVideo(metadata.getJSONObject("snippet"), account, r.body.length);
		video.remove("owner");
		video.put("status", metadata.optJSONObject("status"));
		return new Response(200, video.toString());
	}

	private JSONObject newVideo(JSONObject snippet, String owner, int bytes) throws JSONException {
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		snippet.put("publishedAt", iso.format(new Date())).put("thumbnails", new JSONObject()
				.put("medium", new JSONObject().put("url", baseUrl() + "/thumbs/" + id + "/mqdefault.png"))
				.put("high", new JSONObject().put("url", baseUrl() + "/thumbs/" + id + "/hqdefault.png")));
		JSONObject video = new JSONObject().put("kind", "youtube#video").put("id", id).put("snippet", snippet);
		videos.put(id, new JSONObject(video.toString()).put("owner", owner).put("bytes", bytes));
		return video.put("owner", owner);
	}

	/** A video uploaded earlier: on YouTube under owner, and listed by the app's server for the user. */
	public synchronized String addVideo(String userId, String owner, String title, String belongTo) throws JSONException {
		JSONObject video = newVideo(new JSONObject().put("title", title), owner, 0);
		video.remove("owner");
		userVideos.computeIfAbsent(userId, k -> new ArrayList<JSONObject>()).add(video.put("belong_to", belongTo));
		return video.getString("id");
	}

	/** The videos the app's server lists for the user, oldest first. */
	public synchronized List<JSONObject> listedVideos(String userId) {
		return new ArrayList<JSONObject>(userVideos.getOrDefault(userId, new ArrayList<JSONObject>()));
	}

	private Response appServer(Request r) throws JSONException {
		Map<String, String> form = r.form();
		if ("1".equals(form.get("register"))) {
			String email = form.get("email");
			if (!userIds.containsKey(email)) {
				userIds.put(email, String.valueOf(userIds.size() + 1));
			}
			return new Response(200, new JSONObject().put("ID", userIds.get(email)).toString());
		}
		if ("1".equals(form.get("getAccessToken"))) {
			if (sharedAccessToken == null || !accessTokens.containsKey(sharedAccessToken)) {
				sharedAccessToken = issueAccessToken(SHARED_ACCOUNT);
			}
			return new Response(200, new JSONObject().put("access_token", sharedAccessToken).toString());
		}
		if (form.containsKey("USER_ID") && form.containsKey("data")) {
			JSONObject video = new JSONObject(form.get("data")).put("belong_to", form.get("belong_to"));
			userVideos.computeIfAbsent(form.get("USER_ID"), k -> new ArrayList<JSONObject>()).add(video);
			return new Response(200, "{\"status\":\"true\"}");
		}
		if ("getVideos".equals(form.get("action"))) {
			String userId = new JSONObject(form.get("query")).getString("USER_ID");
			List<JSONObject> all = userVideos.getOrDefault(userId, new ArrayList<JSONObject>());
			JSONObject answer = new JSONObject().put("totalVideos", String.valueOf(all.size()));
			JSONArray dump = new JSONArray();
			String next = form.getOrDefault("next", "");
			if (next.isEmpty()) {
				// a refresh: the videos uploaded since the client's total, oldest first
				int known = Integer.parseInt(form.getOrDefault("totalVideos", "0"));
				for (int i = Math.max(known, 0); i < all.size(); i++) {
					dump.put(all.get(i));
				}
			} else {
				// pages of the newest first
				int page = Integer.parseInt(next);
				int from = all.size() - 1 - (page - 1) * PAGE_SIZE;
				for (int i = from; i >= 0 && i > from - PAGE_SIZE; i--) {
					dump.put(all.get(i));
				}
				answer.put("next", from - PAGE_SIZE >= 0 ? String.valueOf(page + 1) : "");
			}
			return new Response(200, answer.put("dump", dump).toString());
		}
		if ("deleteVideos".equals(form.get("action"))) {
			JSONArray ids = new JSONObject(form.get("query")).getJSONArray("id");
			boolean removed = false;
			for (List<JSONObject> list : userVideos.values()) {
				for (int i = 0; i < ids.length(); i++) {
					String id = ids.getString(i);
					removed |= list.removeIf(video -> id.equals(video.optString("id")));
				}
			}
			return new Response(200, new JSONObject().put("status", String.valueOf(removed)).toString());
		}
		return new Response(400, "{\"error\":\"unknown request\"}");
	}
}

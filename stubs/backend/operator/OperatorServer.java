/*
 * Answers each HTTP request with the object lock held, so requests and the synchronized accessors
 * run one at a time over the shared subscriber map. A thrown Failure becomes its status with a
 * JSON body of code and message, and any other runtime exception becomes a 500; a reply starting
 * with "<" is sent as HTML. Routing first serves the calls that need no registration: phase one,
 * phase two, the pre-registration report and logs, and self care. Every other call must be in
 * REGISTERED_CALLS and must match a subscriber's X-Reg-Id and X-Reg-Key headers, or it fails with
 * 404 or 401. Registration needs phase one first, since phase two expects an X-Reg-Id of "#" plus
 * the number and that phase's code within CODE_VALIDITY, and only then issues the regid and regkey
 * that the other calls check.
 */
package operator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the operator's subscriber server, which can't be had here. A small HTTP server on
 * the loopback interface (JDK com.sun.net.httpserver) serving exactly the calls of the app's
 * net.restapi.RequestAPI under the product segment "smpl", with in-memory subscribers and the packet
 * catalogue of catalogue.json. Its SMS gateway is its log: phase one prints "SMS to N: CODE".
 * Billing stays in force: balances start at 0 and top-up vouchers are refused unless test code
 * plugs in another {@link VoucherDesk}.
 */
public class OperatorServer
{
	public static final String PRODUCT = "smpl";
	/** How long an SMS code can be used. */
	public static final Duration CODE_VALIDITY = Duration.ofMinutes(10);
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String SHARE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	/** Calls that need X-Reg-Id / X-Reg-Key of a registered subscriber. */
	private static final Set<String> REGISTERED_CALLS = Set.of("DELETE registration", "GET sync", "POST purchase",
			"POST report", "POST logs", "GET balance", "GET history", "GET share", "POST share/redeem", "GET terms",
			"POST terms", "POST topup", "PUT device");

	/** Time source of codes, activations and history; tests may replace it. */
	public Clock clock = Clock.systemUTC();
	public final JsonObject catalogue;
	/** Bodies of the pre-registration report and logs calls (no subscriber known). */
	public final List<JsonElement> preRegReports = new ArrayList<>();
	public final List<byte[]> preRegLogs = new ArrayList<>();

	private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private VoucherDesk voucherDesk = VoucherDesk.REFUSING;

	/**
	 * @param port the port to listen on at 127.0.0.1; 0 picks a free one (see {@link #getPort()})
	 */
	public OperatorServer(int port) throws IOException
	{
		catalogue = loadCatalogue();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
		System.out.println("Operator stand-in listening on http://127.0.0.1:" + getPort() + "/" + PRODUCT + "/");
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** For test code only: the desk deciding top-up vouchers (null restores the refusing one). */
	public synchronized void setVoucherDesk(VoucherDesk desk)
	{
		voucherDesk = desk != null ? desk : VoucherDesk.REFUSING;
	}

	/** The subscriber state for a number, or null when the number never registered. */
	public synchronized Subscriber subscriber(String msisdn)
	{
		return subscribers.get(msisdn);
	}

	/** The SMS code last sent to a number and not yet used, or null. */
	public synchronized String lastCode(String msisdn)
	{
		Subscriber s = subscribers.get(msisdn);
		return s != null ? s.pendingCode : null;
	}

	/** An error reply in the form the app's ErrorInterceptor reads. */
	private static class Failure extends RuntimeException
	{
		final int status;
		final String code;

		Failure(int status, String code, String message)
		{
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		String reply;
		try
		{
			synchronized (this)
			{
				reply = route(exchange);
			}
			if (reply.startsWith("<"))
			{
				contentType = "text/html; charset=utf-8";
			}
		}
		catch (Failure f)
		{
			status = f.status;
			JsonObject error = new JsonObject();
			error.addProperty("code", f.code);
			error.addProperty("message", f.getMessage());
			reply = gson.toJson(error);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			status = 500;
			reply = "{\"code\":\"err_unknown\",\"message\":\"Internal error\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private String route(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String prefix = "/" + PRODUCT + "/";
		if (!path.startsWith(prefix))
		{
			throw new Failure(404, "err_unknown", "Unknown product");
		}
		String call = method + " " + path.substring(prefix.length());
		switch (call)
		{
			case "POST registration/phase-one":
				return phaseOne(query.get("msisdn"), body);
			case "POST registration/phase-two":
				return phaseTwo(exchange.getRequestHeaders().getFirst("X-Reg-Id"), query.get("code"));
			case "POST prereg/report":
				preRegReports.add(parse(body));
				return "{}";
			case "POST prereg/logs":
				preRegLogs.add(body);
				return "{}";
			case "GET selfcare":
				return selfCare(exchange);
			default:
				break;
		}
		if (!REGISTERED_CALLS.contains(call))
		{
			throw new Failure(404, "err_unknown", "No such call: " + call);
		}
		Subscriber s = authenticate(exchange);
		switch (call)
		{
			case "DELETE registration":
				s.regid = null;
				s.regkey = null;
				return "{}";
			case "GET sync":
				return gson.toJson(syncInfo(s));
			case "POST purchase":
				return purchase(s, query.get("packet"));
			case "POST report":
				s.reports.add(parse(body));
				return "{}";
			case "POST logs":
				s.logs.add(body);
				return "{}";
			case "GET balance":
				return balance(s);
			case "GET history":
				JsonObject history = new JsonObject();
				history.add("list", gson.toJsonTree(s.history));
				return gson.toJson(history);
			case "GET share":
				return share(s);
			case "POST share/redeem":
				return redeem(s, query.get("code"));
			case "GET terms":
				JsonObject terms = new JsonObject();
				terms.addProperty("tchash", s.termsHash);
				return gson.toJson(terms);
			case "POST terms":
				s.termsHash = query.get("hash");
				return "{}";
			case "POST topup":
				return topUp(s, query.get("amount"), query.get("voucher"));
			case "PUT device":
				JsonElement info = parse(body);
				if (!info.isJsonObject())
				{
					throw new Failure(400, "err_unknown", "Device info expected");
				}
				s.deviceInfo = info.getAsJsonObject();
				return "{}";
			default:
				throw new IllegalStateException(call);
		}
	}

	private String phaseOne(String msisdn, byte[] body)
	{
		if (msisdn == null || !msisdn.matches("\\d{8}"))
		{
			throw new Failure(400, "err_unknown", "Invalid number");
		}
		Subscriber s = subscribers.computeIfAbsent(msisdn, Subscriber::new);
		s.pendingCode = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
		s.codeSentAt = clock.instant();
		JsonElement info = parse(body);
		if (info.isJsonObject())
		{
			s.deviceInfo = info.getAsJsonObject();
		}
		System.out.println("SMS to " + msisdn + ": " + s.pendingCode);
		return "{}";
	}

	private String phaseTwo(String regId, String code)
	{
		Subscriber s = regId != null && regId.startsWith("#") ? subscribers.get(regId.substring(1)) : null;
		if (s == null || s.pendingCode == null || !s.pendingCode.equals(code))
		{
			throw new Failure(400, "err_invalid_reg_key", "The code is not valid");
		}
		if (clock.instant().isAfter(s.codeSentAt.plus(CODE_VALIDITY)))
		{
			throw new Failure(400, "err_reg_key_expired", "The code has expired");
		}
		s.pendingCode = null;
		s.regid = randomHex(8);
		s.regkey = randomHex(16);
		JsonObject regInfo = new JsonObject();
		regInfo.addProperty("regid", s.regid);
		regInfo.addProperty("regkey", s.regkey);
		regInfo.addProperty("tchash", s.termsHash);
		JsonObject response = new JsonObject();
		response.add("reginfo", regInfo);
		response.add("syncinfo", syncInfo(s));
		return gson.toJson(response);
	}

	private Subscriber authenticate(HttpExchange exchange)
	{
		String regId = exchange.getRequestHeaders().getFirst("X-Reg-Id");
		String regKey = exchange.getRequestHeaders().getFirst("X-Reg-Key");
		for (Subscriber s : subscribers.values())
		{
			if (s.regid != null && s.regid.equals(regId) && s.regkey.equals(regKey))
			{
				return s;
			}
		}
		throw new Failure(401, "err_not_registered", "Not registered");
	}

	private JsonObject syncInfo(Subscriber s)
	{
		Instant now = clock.instant();
		JsonArray active = new JsonArray();
		for (JsonObject packet : s.activePackets)
		{
			if (expiry(packet).isAfter(now))
			{
				active.add(packet.deepCopy());
			}
		}
		JsonArray packets = new JsonArray();
		for (JsonElement p : catalogue.getAsJsonArray("packets"))
		{
			// a used trial is no longer offered
			if (!(s.trialUsed && flag(p.getAsJsonObject(), "trial")))
			{
				packets.add(p.deepCopy());
			}
		}
		JsonObject sync = new JsonObject();
		sync.add("packets", packets);
		sync.add("activepackets", active);
		sync.add("fallbackpackets", new JsonArray());
		sync.add("expiration_warning", catalogue.get("expiration_warning"));
		sync.add("pokes", catalogue.get("pokes").deepCopy());
		sync.add("config", catalogue.get("config").deepCopy());
		sync.add("properties", catalogue.get("properties").deepCopy());
		sync.addProperty("balance", s.balance);
		sync.addProperty("postpaid", false);
		sync.addProperty("blocked", s.blocked);
		return sync;
	}

	private String purchase(Subscriber s, String packetId)
	{
		JsonObject packet = null;
		for (JsonElement p : catalogue.getAsJsonArray("packets"))
		{
			if (p.getAsJsonObject().get("id").getAsString().equals(packetId))
			{
				packet = p.getAsJsonObject();
			}
		}
		if (packet == null)
		{
			throw new Failure(404, "err_packet_not_available", "The packet is not available");
		}
		boolean trial = flag(packet, "trial");
		if (trial && s.trialUsed)
		{
			throw new Failure(409, "err_trial_used", "The trial packet was already used");
		}
		float cost = packet.get("cost").getAsFloat();
		if (cost > s.balance)
		{
			throw new Failure(402, "err_not_enough_balance", "Not enough balance");
		}
		Instant now = clock.instant();
		s.balance -= cost;
		s.trialUsed |= trial;
		String duration = packet.get("duration").getAsString();
		String type = packet.get("type").getAsString();
		JsonObject bought = new JsonObject();
		bought.addProperty("id", packetId);
		bought.addProperty("duration", duration);
		bought.addProperty("created", ISO.format(now));
		bought.addProperty("cost", cost);
		bought.addProperty("type", type);
		s.history.add(bought);

		// An extensible packet bought while one of its type runs is queued after the last one:
		// the app shows an extension as more than one active packet.
		Instant start = now;
		for (JsonObject a : s.activePackets)
		{
			if (flag(packet, "extensible") && a.get("type").getAsString().equals(type) && expiry(a).isAfter(start))
			{
				start = expiry(a);
			}
		}
		JsonObject activated = packet.deepCopy();
		activated.remove("id");
		activated.remove("created");
		activated.addProperty("packetid", packetId);
		activated.addProperty("activation", ISO.format(start));
		activated.addProperty("duration", duration);
		activated.addProperty("type", type);
		activated.addProperty("availableByApps", false);
		activated.add("appsPackageNames", new JsonArray());
		s.activePackets.add(activated);
		return gson.toJson(syncInfo(s));
	}

	private String balance(Subscriber s)
	{
		JsonObject balance = new JsonObject();
		balance.addProperty("balance", s.balance);
		return gson.toJson(balance);
	}

	private String share(Subscriber s)
	{
		while (s.shareCode == null)
		{
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 6; i++)
			{
				code.append(SHARE_ALPHABET.charAt(random.nextInt(SHARE_ALPHABET.length())));
			}
			if (owner(code.toString()) == null)
			{
				s.shareCode = code.toString();
			}
		}
		JsonObject share = new JsonObject();
		share.addProperty("code", s.shareCode);
		return gson.toJson(share);
	}

	private String redeem(Subscriber s, String code)
	{
		Subscriber owner = owner(code);
		if (owner == null || owner == s || s.redeemedCode != null)
		{
			throw new Failure(404, "err_invalid_share_code", "The share code is not valid");
		}
		s.redeemedCode = code;
		owner.redeemedBy.add(s.msisdn);
		return "{}";
	}

	private Subscriber owner(String shareCode)
	{
		for (Subscriber s : subscribers.values())
		{
			if (s.shareCode != null && s.shareCode.equals(shareCode))
			{
				return s;
			}
		}
		return null;
	}

	private String topUp(Subscriber s, String amount, String voucher)
	{
		float value;
		try
		{
			value = Float.parseFloat(amount);
		}
		catch (NullPointerException | NumberFormatException e)
		{
			throw new Failure(400, "err_unknown", "Invalid amount");
		}
		float credit = voucher == null ? 0f : voucherDesk.redeem(s.msisdn, value, voucher);
		if (credit <= 0)
		{
			throw new Failure(402, "err_top_up_refused", "The voucher was refused");
		}
		s.balance += credit;
		return balance(s);
	}

	/** The self-care page of the app's WebView; it knows the subscriber by reg headers, X-FWD-Auth (reg id or number). */
	private String selfCare(HttpExchange exchange)
	{
		String auth = exchange.getRequestHeaders().getFirst("X-FWD-Auth");
		String regId = exchange.getRequestHeaders().getFirst("X-Reg-Id");
		Subscriber known = null;
		for (Subscriber s : subscribers.values())
		{
			if (s.msisdn.equals(auth) || (s.regid != null && (s.regid.equals(auth) || s.regid.equals(regId))))
			{
				known = s;
			}
		}
		String line = known != null
				? String.format(Locale.ROOT, "<p>%s</p><p>Balance: %.2f</p>", known.msisdn, known.balance)
				: "<p>Subscriber unknown</p>";
		return "<!DOCTYPE html><html><head><title>Self care</title></head><body><h1>Self care</h1>" + line + "</body></html>";
	}

	private static Instant expiry(JsonObject activePacket)
	{
		Instant activation = Instant.parse(activePacket.get("activation").getAsString());
		return activation.plus(Duration.ofMinutes(minutes(activePacket.get("duration").getAsString())));
	}

	/** Minutes of a duration string "&lt;n&gt;&lt;unit&gt;", unit m, h or d. */
	static long minutes(String duration)
	{
		long n = Long.parseLong(duration.substring(0, duration.length() - 1));
		switch (duration.charAt(duration.length() - 1))
		{
			case 'm':
				return n;
			case 'h':
				return n * 60;
			case 'd':
				return n * 60 * 24;
			default:
				throw new IllegalArgumentException("Bad duration " + duration);
		}
	}

	private static boolean flag(JsonObject object, String name)
	{
		return object.has(name) && object.get(name).getAsBoolean();
	}

	private static JsonElement parse(byte[] body)
	{
		try
		{
			return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		}
		catch (JsonParseException e)
		{
			throw new Failure(400, "err_unknown", "Invalid JSON body");
		}
	}

	private static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private String randomHex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder hex = new StringBuilder();
		for (byte x : b)
		{
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}

	/** catalogue.json from the test class path, or from stubs/backend when run from the project directory. */
	private static JsonObject loadCatalogue() throws IOException
	{
		InputStream in = OperatorServer.class.getResourceAsStream("/catalogue.json");
		if (in == null)
		{
			in = Files.newInputStream(Paths.get("stubs", "backend", "catalogue.json"));
		}
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}
}

/*
 * Stand-in, for local runs and tests only, for the three servers the library talks to and that
 * can't be had here: the HTTP proxy, Salesforce's OAuth token endpoint (JWT bearer grant) and the
 * CPQ REST service. One JDK-only server on a loopback port plays all three.
 *
 * Run: java stubs/CpqStandIn.java PORT CLIENT_ID KEY_PATH
 * At start it makes an RSA key pair and writes the private key as a PKCS#8 PEM file to KEY_PATH,
 * for JWTSignedTokenGen to sign with; it verifies assertions with the public key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpqStandIn implements HttpHandler {

	private static final String TOKEN_PATH = "/services/oauth2/token";
	private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	private final String clientId;
	private final PublicKey publicKey;
	private final SecureRandom random = new SecureRandom();
	public final Set<String> issued = ConcurrentHashMap.newKeySet();
	public final Map<String, List<String>> kept = new ConcurrentHashMap<>();
	public HttpServer server;

	private CpqStandIn(String clientId, PublicKey publicKey) {
		this.clientId = clientId;
		this.publicKey = publicKey;
	}

	/**
	 * Starts the stand-in on the loopback port (0 picks a free one) and writes the private key.
	 */
	public static CpqStandIn start(int port, String clientId, String keyPath) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		Files.write(Paths.get(keyPath), pem.getBytes(StandardCharsets.US_ASCII));

		CpqStandIn standIn = new CpqStandIn(clientId, keyPair.getPublic());
		standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		standIn.server.createContext("/", standIn);
		standIn.server.start();
		return standIn;
	} // end start

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("Usage: java stubs/CpqStandIn.java PORT CLIENT_ID KEY_PATH");
			System.exit(2);
		} // end if
		CpqStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("CPQ stand-in listening on http://localhost:" + standIn.server.getAddress().getPort()
				+ " (proxy, " + TOKEN_PATH + ", CPQ service); private key written to " + args[2]);
	} // end main

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (TOKEN_PATH.equals(path)) {
			issueToken(exchange, body);
			return;
		} // end if

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ") || !issued.contains(authorization.substring(7))) {
			answer(exchange, 401, error("invalid_token", "Session expired or invalid"));
			return;
		} // end if

		List<String> bodies = kept.computeIfAbsent(path, p -> new ArrayList<>());
		if ("GET".equals(exchange.getRequestMethod())) {
			answer(exchange, 200, "[" + String.join(",", bodies) + "]");
		} else {
			bodies.add(body);
			answer(exchange, 200, "{\"success\":true,\"kept\":" + bodies.size() + "}");
		} // end if
	} // end handle

	private void issueToken(HttpExchange exchange, String body) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String source : new String[] { exchange.getRequestURI().getRawQuery(), body }) {
			if (source == null || source.isEmpty())
				continue;
			for (String pair : source.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			} // end for
		} // end for

		if (!JWT_BEARER.equals(params.get("grant_type"))) {
			answer(exchange, 400, error("unsupported_grant_type", "grant type not supported"));
			return;
		} // end if
		String problem = checkAssertion(params.get("assertion"));
		if (problem != null) {
			answer(exchange, 400, error("invalid_grant", problem));
			return;
		} // end if

		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		issued.add(token);
		answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
	} // end issueToken

	/**
	 * Returns null when the assertion's RS256 signature verifies and its iss is the client id,
	 * else what is wrong with it.
	 */
	private String checkAssertion(String assertion) {
		String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
		if (parts.length != 3)
			return "assertion is not a signed JWT";
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicKey);
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!signature.verify(Base64.getUrlDecoder().decode(parts[2])))
				return "invalid assertion signature";
			String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
			Matcher iss = Pattern.compile("\"iss\"\\s*:\\s*\"([^\"]*)\"").matcher(claims);
			if (!iss.find() || !clientId.equals(iss.group(1)))
				return "invalid client identifier";
		} catch (Exception e) {
			return "malformed assertion: " + e.getMessage();
		} // end try
		return null;
	} // end checkAssertion

	private static String error(String code, String description) {
		return "{\"error\":\"" + code + "\",\"error_description\":\"" + description.replace("\"", "'") + "\"}";
	} // end error

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		} // end try
	} // end answer

} // end CpqStandIn

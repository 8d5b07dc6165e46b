import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vz.cx.cpq.oauth.token.JWTTokenUtils;
import com.vz.cx.cpq.oauth.token.RestTemplateUtils;
import com.vz.cx.cpq.push.GetFromCPQ;
import com.vz.cx.cpq.push.PushMilestones;
import com.vz.cx.cpq.push.model.PushToCpqObjectModel;
import com.vz.cx.jwt.JWTSignedTokenGen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The four jobs through the stand-in. The token caches of JWTTokenUtils and RestTemplateUtils
 * are static, so the refused token requests run before the good ones.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CpqJobsTest {

	private static final String CLIENT_ID = "test-client";

	@TempDir
	static Path dir;

	private static CpqStandIn standIn;
	private static String server;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = CpqStandIn.start(0, CLIENT_ID, dir.resolve("key.pem").toString());
		server = "http://localhost:" + standIn.server.getAddress().getPort();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.server.stop(0);
	}

	/** Settings as a caller fills them; the OAuth URL in the form JWTTokenUtils appends the JWT to. */
	private static PushToCpqObjectModel model(String clientId, String path, String payload) {
		PushToCpqObjectModel pushToCPQ = new PushToCpqObjectModel();
		pushToCPQ.setProxyhost("localhost");
		pushToCPQ.setPort(standIn.server.getAddress().getPort());
		pushToCPQ.setClientId(clientId);
		pushToCPQ.setUserName("user@example.com");
		pushToCPQ.setAud(server);
		pushToCPQ.setPrivateKeyPath(dir.resolve("key.pem").toString());
		pushToCPQ.setOauthUrl(server + "/services/oauth2/token?assertion=");
		pushToCPQ.setPushUrl(server + path);
		pushToCPQ.setPayload(payload);
		return pushToCPQ;
	}

	@Test
	@Order(1)
	void getJWTWithoutKeyFileIsError() {
		PushToCpqObjectModel pushToCPQ = model(CLIENT_ID, "/m", "{}");
		pushToCPQ.setPrivateKeyPath(dir.resolve("missing.pem").toString());
		assertEquals("ERROR", JWTSignedTokenGen.getJWT(pushToCPQ));
	}

	@Test
	@Order(2)
	void getAuthTokenAfterRefusalGetsIssuedToken() {
		assertEquals("ERROR - Failed to get the OAuth token", PushMilestones.pushToCPQ(model("wrong-client", "/m", "{}")));
		String token = JWTTokenUtils.getAuthToken(model(CLIENT_ID, "/m", "{}"));
		assertTrue(standIn.issued.contains(token), token);
	}

	@Test
	@Order(3)
	void pushMilestonesIsAcknowledgedAndKept() {
		String payload = "{\"milestone\":\"Order Submitted\"}";
		assertEquals("{\"success\":true,\"kept\":1}", PushMilestones.pushToCPQ(model(CLIENT_ID, "/push", payload)));
		assertEquals(List.of(payload), standIn.kept.get("/push"));
	}

	@Test
	@Order(4)
	void retrieveReturnsWhatWasPushed() {
		String payload = "{\"milestone\":\"Order Shipped\"}";
		PushMilestones.pushToCPQ(model(CLIENT_ID, "/get", payload));
		assertEquals("[" + payload + "]", GetFromCPQ.retrieve(model(CLIENT_ID, "/get", null)));
	}

	/** The stand-in forgets its tokens, as a session expires; each job's next call gets a new one. */
	@Test
	@Order(5)
	void expiredTokenIsRenewedAfterRejection() {
		standIn.issued.clear();
		assertTrue(PushMilestones.pushToCPQ(model(CLIENT_ID, "/renew", "{}")).contains("invalid_token"));
		assertEquals("[]", GetFromCPQ.retrieve(model(CLIENT_ID, "/renew", null)));
		standIn.issued.clear();
		assertTrue(GetFromCPQ.retrieve(model(CLIENT_ID, "/renew", null)).contains("invalid_token"));
		assertEquals("{\"success\":true,\"kept\":1}", PushMilestones.pushToCPQ(model(CLIENT_ID, "/renew", "{}")));
	}

	@Test
	@Order(6)
	void restTemplateRefusedTokenGivesEmptyString() {
		PushToCpqObjectModel pushToCPQ = model("wrong-client", "/rest", "{}");
		pushToCPQ.setOauthUrl(server + "/services/oauth2/token");
		assertEquals("", RestTemplateUtils.pushToCPQ(pushToCPQ));
	}

	@Test
	@Order(7)
	void restTemplatePushIsAcknowledgedAndKept() {
		String payload = "{\"milestone\":\"Order Delivered\"}";
		PushToCpqObjectModel pushToCPQ = model(CLIENT_ID, "/rest", payload);
		pushToCPQ.setOauthUrl(server + "/services/oauth2/token");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			assertEquals("{\"success\":true,\"kept\":1}", RestTemplateUtils.pushToCPQ(pushToCPQ));
		} finally {
			System.setOut(out);
		}
		assertEquals(List.of(payload), standIn.kept.get("/rest"));
		for (String token : standIn.issued)
			assertFalse(log.toString().contains(token), "token written to the log");

		// An expired token is rejected once, then the next push gets a new one.
		standIn.issued.clear();
		assertTrue(RestTemplateUtils.pushToCPQ(pushToCPQ).contains("invalid_token"));
		assertEquals("{\"success\":true,\"kept\":2}", RestTemplateUtils.pushToCPQ(pushToCPQ));
	}
}

/*
 * Example caller of the library, run against the stand-in (stubs/CpqStandIn.java): the stand-in
 * is proxy, OAuth endpoint and CPQ service at once, so all of them name http://localhost:PORT.
 *
 * Run: java -cp target/classes:$(cat target/classpath.txt) examples/CpqExample.java PORT CLIENT_ID USER_NAME KEY_PATH
 */
import com.vz.cx.cpq.oauth.token.JWTTokenUtils;
import com.vz.cx.cpq.oauth.token.RestTemplateUtils;
import com.vz.cx.cpq.push.GetFromCPQ;
import com.vz.cx.cpq.push.PushMilestones;
import com.vz.cx.cpq.push.model.PushToCpqObjectModel;

public class CpqExample {

	public static void main(String[] args) {
		String server = "http://localhost:" + args[0];

		PushToCpqObjectModel pushToCPQ = new PushToCpqObjectModel();
		pushToCPQ.setProxyhost("localhost");
		pushToCPQ.setPort(Integer.parseInt(args[0]));
		pushToCPQ.setClientId(args[1]);
		pushToCPQ.setUserName(args[2]);
		pushToCPQ.setPrivateKeyPath(args[3]);
		pushToCPQ.setAud(server);
		// JWTTokenUtils appends the signed JWT to the OAuth URL as it stands.
		pushToCPQ.setOauthUrl(server + "/services/oauth2/token?assertion=");
		pushToCPQ.setPushUrl(server + "/services/apexrest/milestones");
		pushToCPQ.setPayload("{\"orderId\":\"ORD-1001\",\"milestone\":\"Order Submitted\"}");

		System.out.println("Token: " + JWTTokenUtils.getAuthToken(pushToCPQ));
		System.out.println("PushMilestones: " + PushMilestones.pushToCPQ(pushToCPQ));
		System.out.println("GetFromCPQ: " + GetFromCPQ.retrieve(pushToCPQ));

		// RestTemplateUtils adds grant_type and assertion to the OAuth URL as query parameters.
		pushToCPQ.setOauthUrl(server + "/services/oauth2/token");
		pushToCPQ.setPayload("{\"orderId\":\"ORD-1001\",\"milestone\":\"Order Shipped\"}");
		System.out.println("RestTemplateUtils: " + RestTemplateUtils.pushToCPQ(pushToCPQ));
	} // end main

} // end CpqExample

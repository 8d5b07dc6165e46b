package com.vz.cx.jwt;

import com.vz.cx.cpq.push.model.PushToCpqObjectModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * This is the JWT generator class. It builds the signed JWT assertion of the OAuth 2.0 JWT bearer
 * grant (RFC 7523), signed with RS256 using the PKCS#8 PEM private key named in the
 * PushToCpqObjectModel.
 *
 */
public class JWTSignedTokenGen {

	/**
	 * Seconds from now until the JWT expires.
	 */
	private static final long EXPIRY_SECONDS = 180;

	/**
	 * This method generates the signed JWT for the connected app.
	 * Parameters:
	 *       PushToCpqObjectModel
	 * Return:
	 *       String - header.claims.signature, base64url encoded. Return "ERROR" upon failure
	 */
	public static String getJWT(PushToCpqObjectModel pushToCPQ) {
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		long exp = System.currentTimeMillis() / 1000 + EXPIRY_SECONDS;

		String header = "{\"alg\":\"RS256\"}";
		String claims = "{\"iss\":\"" + pushToCPQ.getClientId() + "\",\"sub\":\"" + pushToCPQ.getUserName()
				+ "\",\"aud\":\"" + pushToCPQ.getAud() + "\",\"exp\":" + exp + "}";
		String content = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
				+ encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8));

		try {
			String pem = new String(Files.readAllBytes(Paths.get(pushToCPQ.getPrivateKeyPath())), StandardCharsets.UTF_8);
			String key = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			PrivateKey privateKey = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			signature.update(content.getBytes(StandardCharsets.UTF_8));

			return content + "." + encoder.encodeToString(signature.sign());
		} catch (Exception e) {
			System.out.println("ALERT -->> Unable to sign the JWT.");
			e.printStackTrace();
			return "ERROR";
		} // end try
	} // end getJWT

} // end JWTSignedTokenGen

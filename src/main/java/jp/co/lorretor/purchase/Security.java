/*
 * Verifies a purchase by checking an RSA signature over its signed data with a Base64-encoded
 * public key. The single static method answers false rather than throwing. It logs the reason
 * through logout when input is missing or verification fails.
 */
package jp.co.lorretor.purchase;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the RSA signature of a purchase's signed data against the app's Base64 public key.
 */
public class Security
{
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	public static boolean verifyPurchase(String signedData, String signature, String base64PublicKey)
	{
		// Any null or empty argument is refused before decoding, so an absent key or signature
		// yields false, not an exception.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey))
		{
			logout.out("verifyPurchase: missing data");
			return false;
		}

		try
		{
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));

			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			// The signature is checked against the UTF-8 bytes of signedData, so the data must
			// match byte for byte what was signed.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logout.out("verifyPurchase: " + e);
			return false;
		}
	}
}

import com.raltafen.clm.security.xades.XadesSignatureBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs the SHA-1 digests of files as a XAdES signature with the stand-in CPS card
 * stubs/pki/signer.p12 and prints the signature's XML.
 * Usage: SignDocuments signatureId submissionSetId FILE...
 */
public class SignDocuments {

	public static void main(String[] args) throws Exception {
		KeyStore card = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/pki/signer.p12")) {
			card.load(in, "changeit".toCharArray());
		}
		PrivateKey key = (PrivateKey) card.getKey("signer", "changeit".toCharArray());
		X509Certificate certificate = (X509Certificate) card.getCertificate("signer");

		Map<String, byte[]> references = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			references.put(args[i], MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(args[i]))));
		}
		System.out.println(XadesSignatureBuilder.signXades(new Date(), key, certificate, args[0], args[1], references));
	}
}

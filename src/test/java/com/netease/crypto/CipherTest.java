/*
 * Checks two ciphers against independent results. The RSA transform must match the JDK's unpadded
 * RSA, invert itself with the private exponent, and reject input wider than the modulus. RC4 must
 * give the expected output for a fixed key and text, and a second pass from a fresh init must
 * restore the text. The rsa helper builds a new RsaCipher for each call, so no key state carries
 * over between transforms.
 */
package com.netease.crypto;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Test;

public class CipherTest {
	/**
	 * Runs one raw transform with modulus n and exponent exp, passing len as the input length, and
	 * returns the cipher's output block.
	 */
	private static byte[] rsa(BigInteger n, BigInteger exp, byte[] in, int len) {
		RsaCipher cipher = new RsaCipher();
		cipher.init(new RsaKey(n, exp));
		return cipher.process(in, len);
	}

	@Test
	public void rsaTransformsLikeRsaAndBack() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
		BigInteger e = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
		Cipher jdk = Cipher.getInstance("RSA/ECB/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] block = new byte[128], out;
		Random random = new Random(1);
		do { // a full-width block whose result also has its top bit clear, so both directions take it
			random.nextBytes(block);
			// Clearing the top bit keeps the big-endian value below 2^1023, which is under any
			// 1024-bit modulus, so the JDK accepts the block.
			block[0] &= 0x7f;
			out = rsa(n, e, block, 128);
			assertArrayEquals(jdk.doFinal(block), out);
		} while (out[0] < 0);
		// The private exponent undoes the public one, so transforming the output again must give
		// back the original block.
		assertArrayEquals(block, rsa(n, ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(), out, 128));

		byte[] big = new byte[129];
		// A 129-byte input is wider than the 128-byte modulus and must be refused.
		assertThrows(Exception.class, () -> rsa(n, e, big, 129));
		big[0] = (byte) 0x80;
		// Only the first byte is set, to 0x80, so this full-width block has its top bit set and
		// must be refused.
		assertThrows(Exception.class, () -> rsa(n, e, big, 128));
	}

	@Test
	public void rc4GivesTheKnownStreamAndUndoesIt() {
		Rc4Cipher rc4 = new Rc4Cipher();
		ByteData key = new ByteData("Key".getBytes(US_ASCII));
		byte[] plain = "Plaintext".getBytes(US_ASCII), out = new byte[9], back = new byte[9];
		rc4.init(key);
		rc4.process(plain, 9, out);
		assertEquals("bbf316e8d940af0ad3", HexFormat.of().formatHex(out));
		// Re-initialising restarts the keystream; without it the second pass would combine with
		// later keystream bytes and not restore the text.
		rc4.init(key);
		rc4.process(out, 9, back);
		assertArrayEquals(plain, back);
	}
}

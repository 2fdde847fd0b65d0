/*
 * Hashes the first signing certificate with SHA1 and formats the digest as upper-case hex pairs
 * joined by colons. It then compares that text, ignoring case, with the expected string. Any
 * failure, such as a missing package or no signatures, returns false.
 */
package com.obronex.nhbx.mi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Compares the SHA1 fingerprint of the app's signing certificate ("AA:BB:...") with the one given.
 */
public class SignCheckUtil {
	private Context context;
	private String realCer;

	public SignCheckUtil(Context context, String realCer) {
		this.context = context;
		this.realCer = realCer;
	}

	public boolean check() {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Only signatures[0] is checked; its 20 digest bytes give 40 hex digits plus 19
			// colons, 59 characters.
			byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
			StringBuilder cer = new StringBuilder();
			for (byte b : digest) {
				// A colon goes before every byte except the first.
				cer.append(cer.length() > 0 ? ":" : "").append(String.format("%02X", b));
			}
			return cer.toString().equalsIgnoreCase(realCer);
		} catch (Exception e) {
			return false;
		}
	}
}

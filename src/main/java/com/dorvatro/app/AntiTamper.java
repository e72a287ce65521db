package com.dorvatro.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * Anti-Tamper System
 * 
 * Verifies app integrity at runtime by checking:
 * 1. App signature matches expected value
 * 2. Package name matches the running package
 * 
 * The result is exposed through {@link #isTampered()}.
 */
public class AntiTamper {

    /**
     * SHA-256 hash of the app's signing certificate.
     * A modified APK would have a different signature.
     * When this is not a 64-character hash, only the presence of a
     * signature is checked.
     */
    private static final String EXPECTED_CERT_SHA256 = "3371101250022aa3bf5364469edb6d7b053785db2dd26503a1d2a43e122c20e7";

    private static boolean isTampered = false;
    private static boolean integrityChecked = false;

    /**
     * Perform all integrity checks. Call this early in onCreate().
     */
    public static void init(Context context) {
        // Runs once per process: later calls keep the first result, including a tampered one, and
        // never re-check.
        if (integrityChecked) return;

        try {
            // GET_SIGNATURES is what fills pkg.signatures, which checkSigningCertificate reads.
            PackageInfo pkg = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES
            );

            // Check 1: Verify signing certificate
            if (!checkSigningCertificate(pkg)) {
                isTampered = true;
            }

            // Check 2: Verify package name matches the running package
            if (pkg.packageName == null || !pkg.packageName.equals(context.getPackageName())) {
                isTampered = true;
            }

            integrityChecked = true;
        } catch (Exception e) {
            // If any check throws, assume tampered
            isTampered = true;
            // An exception still marks the check as done, so init never retries and the tampered
            // flag stays set.
            integrityChecked = true;
        }
    }

    /**
     * Verify the app is properly signed.
     */
    private static boolean checkSigningCertificate(PackageInfo pkg) throws Exception {
        if (pkg.signatures == null || pkg.signatures.length == 0) {
            return false;
        }

        // If expected hash is set, verify it
        if (EXPECTED_CERT_SHA256.length() == 64) {
            // Only the first signer's certificate is hashed; any further signers are never
            // compared.
            byte[] cert = pkg.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(cert);
            String hashHex = bytesToHex(hash);

            // bytesToHex yields lower-case hex, so the constant must be 64 lower-case characters
            // (32 digest bytes times 2) to match.
            return EXPECTED_CERT_SHA256.equals(hashHex);
        }

        // If no expected hash, just check signature exists
        return true;
    }

    public static boolean isTampered() {
        // Stays false until init has run.
        return isTampered;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A Byte argument prints as unsigned, two digits each: -1 gives "ff" and 10 gives
            // "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // The original expected package name for this app
    public static String getExpectedPackageName() {
        return "com.dorvatro.app";
    }
}

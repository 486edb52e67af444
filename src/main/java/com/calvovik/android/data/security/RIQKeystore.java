/*
 * Creates a 64-byte random secret once and stores it in the "riq_keys" preferences, encrypted with
 * an RSA key pair that lives in the Android keystore under the "riq_db_key" alias. The decrypted
 * bytes are cached in a static field. getKeyBase64 hands out the secret as the SQLCipher
 * passphrase, and getBodyKey hands out its first 16 bytes for body files. If any step throws, both
 * public methods fall back to a fixed value derived from a string, so they never return null.
 */
package com.calvovik.android.data.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.calvovik.android.data.CrashLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * Generate and access encyrption keys for SQL Lite database and files.
 */
public class RIQKeystore {
    /**
     * Null until the first getKey call succeeds, then kept for the life of the process.
     */
    private static byte[] sEncryptionKey;

    /**
     * Synchronized so that two threads racing on the first call cannot each generate and store a
     * different secret. If getEncryptionKey throws, the field stays null and the next call tries
     * again.
     */
    private static synchronized byte[] getKey(Context context) throws Exception {
        if (sEncryptionKey == null) {
            sEncryptionKey = getEncryptionKey(context);
        }

        return sEncryptionKey;
    }

    /**
     * Get generated key for SQLCipher encryption of Base64 data.
     * @return The default key if an error happened generating/retrieving the key.
     */
    public static synchronized String getKeyBase64(Context context) {
        String answer = null;
        try {
            // With NO_WRAP the 64 bytes become a single 88-character string: 22 groups of 4
            // characters, the last padded with "==".
            answer = Base64.encodeToString(getKey(context), Base64.NO_WRAP);
        } catch (Exception e) {
            CrashLogger.reportException(e);
            // The fallback string becomes the SQLCipher key, so a database created while key
            // loading fails is keyed with it.
            answer = "com.calvovik.android";
        }

        return answer;
    }

    /**
     * Get key for encryption of body files.
     */
    public static synchronized byte[] getBodyKey(Context context) {
        byte[] result = null;
        try {
            // 128 / Byte.SIZE is 16, so the first 16 of the 64 secret bytes are used. In the
            // fallback, the 20-byte string is cut to 16 bytes.
            byte[] key = RIQKeystore.getKey(context);
            // Body files use the first 128 bits of the key.
            result = Arrays.copyOf(key, 128 / Byte.SIZE);
        } catch( Exception e ) {
            // Even in case of an error, a key is needed, so use the default key.
            result = Arrays.copyOf("com.calvovik.android".getBytes(), 128 / Byte.SIZE);
        }
        return result;
    }

    /**
     * Type 1 returns the public key from the alias's certificate and type 2 returns the private
     * key. Any other type throws. The key pair is generated first if the alias is absent.
     */
    private static Key getKeystoreKey(Context context, int type) throws Exception {
        Key key;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before it can be
            // queried.
            keyStore.load(null);

            // The pair is generated only once. Later calls reuse it, which keeps the secret stored
            // in preferences decryptable.
            if (!keyStore.containsAlias("riq_db_key")) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();

                // The 30-year validity window is only used by the spec for older platform
                // versions.
                end.add(Calendar.YEAR, 30);
                AlgorithmParameterSpec spec;
                // From API 23 the spec must declare PKCS1 padding and ECB mode to match the
                // "RSA/ECB/PKCS1Padding" cipher used below. Older versions need a subject, a
                // serial number and validity dates instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    spec = new KeyGenParameterSpec.Builder("riq_db_key",
                            KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB).build();
                } else {
                    spec = new KeyPairGeneratorSpec.Builder(context).setAlias("riq_db_key")
                            .setSubject(new X500Principal("CN=riq_db_key"))
                            .setSerialNumber(BigInteger.TEN).setStartDate(start.getTime())
                            .setEndDate(end.getTime()).build();
                }

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                // The keystore saves the new pair under the alias. The returned pair is ignored
                // and read back from the keystore below.
                kpg.generateKeyPair();
            }

            switch (type) {
                case 1:
                    key = keyStore.getCertificate("riq_db_key").getPublicKey();
                    break;
                case 2:
                    key = keyStore.getKey("riq_db_key", null);
                    break;
                default:
                    throw new NoSuchAlgorithmException("Unsupported type " + type);
            }
        } catch (InvalidAlgorithmParameterException |
                NoSuchProviderException |
                NoSuchAlgorithmException |
                CertificateException |
                IOException |
                KeyStoreException e) {
            // Only the listed exception types are logged. All exceptions reach the callers, which
            // catch them.
            Log.e("RIQKeystore", "Error loading key", e);
            throw e;
        }

        return key;
    }


    private static byte[] getEncryptionKey(Context context) throws Exception
    {
        // The encrypted secret's preference key has the same name as the keystore alias, but it
        // lives in a separate preferences file.
        SharedPreferences prefs = context.getSharedPreferences("riq_keys", Context.MODE_PRIVATE);
        String dbKeyEncoded = prefs.getString("riq_db_key", null);
        byte[] dbKey;

        if (dbKeyEncoded == null) {
            dbKey = new byte[64];

            SecureRandom random = new SecureRandom();
            random.nextBytes(dbKey);

            // Only the RSA-encrypted form is stored. The plain bytes are returned to getKey for
            // caching.
            dbKeyEncoded = Base64.encodeToString(rsaEncrypt(context, dbKey), Base64.NO_WRAP);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("riq_db_key", dbKeyEncoded);
            editor.apply();
        }
        else {
            byte[] dbKeyEncrypted = Base64.decode(dbKeyEncoded,  Base64.NO_WRAP);
            // Needs the same keystore pair that encrypted the secret. If that pair is gone, this
            // throws and the callers use their fallback values.
            dbKey = rsaDecrypt(context, dbKeyEncrypted);
        }

        return dbKey;
    }

    private static byte[] rsaEncrypt(Context context, byte[] secret) throws Exception {
        PublicKey keyPair = (PublicKey) getKeystoreKey(context, 1);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair);

        byte[] result;
        try (ByteArrayOutputStream resultStream = new ByteArrayOutputStream()) {
            // RSA output is produced only when the stream closes and calls doFinal. That is why
            // the byte array is read after the inner try block ends.
            try (CipherOutputStream cipherOutputStream = new CipherOutputStream(resultStream, cipher)) {
                cipherOutputStream.write(secret);
            }

            result = resultStream.toByteArray();
        }

        return result;
    }

    /**
     * Decrypts data with the private key from the Android keystore.
     */
    private static byte[] rsaDecrypt(Context context, byte[] secret) throws Exception {
        PrivateKey privateKey = (PrivateKey) getKeystoreKey(context, 2);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        byte[] result;
        try (CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(secret), cipher)) {
            // The decrypted length is unknown until the stream ends, so bytes are collected one at
            // a time and then copied into an array.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }
            result = new byte[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = values.get(i);
            }
        }

        return result;
    }
}

/*
 * Encrypts files with AES/CBC and reads them back. An encrypted file starts with a fixed 16-byte
 * header, then a random 16-byte IV, then the ciphertext. encryptDataToFile writes that layout from
 * a stream or a string. decryptDataFromFile checks for the header and returns either the raw
 * stream or a decrypting stream. migrateFile converts a plain file in place through a .tmp copy,
 * so an interrupted run can resume.
 */
package com.calvovik.android.data.security

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * BodyFileEncryption - an encrypted file manager utilizing the AES/CBC cipher 
 * for symmetric key encryption
 */
class BodyFileEncryption {

    companion object {
        /**
         * The marker is the bytes 0, 1, …, 15, and a file starting with exactly these counts as
         * encrypted.
         */
        private val HEADER = ByteArray(16, { i -> i.toByte() })
    }

    fun migrateFile(origFile: File, key: ByteArray) {
        val fis = FileInputStream(origFile)
        val header = ByteArray(HEADER.size)
        fis.read(header)
        fis.close()

        val backupFile = File(origFile.parent, origFile.name + ".tmp")
        // Encrypt when the header is absent, or when a leftover .tmp shows that an earlier run
        // stopped after the rename; a headed file with no .tmp is left untouched.
        if (!Arrays.equals(header, HEADER) || backupFile.exists()) {
            //Check to see if this is a crash after the backupFile rename
            if (!backupFile.exists())
                origFile.renameTo(backupFile)

            if (backupFile.exists()) {
                val inputStream = FileInputStream(backupFile)
                // The .tmp copy is the plaintext source, and origFile is overwritten with header,
                // IV and ciphertext.
                inputStream.use { encryptDataToFile(it, origFile, key) }

                // The backup is removed only after encryption finishes, so a crash mid-write still
                // leaves the plaintext for the next run.
                backupFile.delete()
            } else {
                throw IOException("Could not rename file " + origFile.name)
            }
        }
    }

    fun encryptDataToFile(data: InputStream, destinationFile: File, key: ByteArray) {
        val random = SecureRandom()
        val iv = ByteArray(16)
        // Each call draws a fresh IV and stores it in clear after the header, so decryption can
        // recover it.
        random.nextBytes(iv)

        val secretKey = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

        val outFile = FileOutputStream(destinationFile)
        outFile.write(HEADER)
        outFile.write(iv)

        val cipherOutFile = CipherOutputStream(outFile, cipher)
        data.copyTo(cipherOutFile)
        // Closing flushes the final padded block and closes the underlying file.
        cipherOutFile.close()
    }

    fun encryptDataToFile(data: String, destinationFile: File, key: ByteArray) {
        val random = SecureRandom()
        val iv = ByteArray(16)
        random.nextBytes(iv)

        val secretKey = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

        val outFile = FileOutputStream(destinationFile)
        outFile.write(HEADER)
        outFile.write(iv)

        val cipherOutFile = CipherOutputStream(outFile, cipher)
        cipherOutFile.write(data.toByteArray())
        cipherOutFile.close()
    }

    fun decryptDataFromFile(f: File, key: ByteArray): InputStream {
        val secretKey = SecretKeySpec(key, "AES")

        val inFile = PushbackInputStream(FileInputStream(f), HEADER.size)
        val test = ByteArray(HEADER.size)
        val bytesRead = inFile.read(test)
        if (!Arrays.equals(test, HEADER)) {
            // Only the bytes actually read are pushed back, so a plain file shorter than 16 bytes
            // is returned whole, and an empty one (read gives -1) pushes back nothing.
            if (bytesRead > 0)
                inFile.unread(Arrays.copyOf(test, bytesRead))
            return inFile
        }

        // The next 16 bytes are the IV that encryptDataToFile wrote.
        inFile.read(test)
        val ivSpec = IvParameterSpec(test)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

        return CipherInputStream(inFile, cipher)
    }

}

/*
 * Keeps a single device credential encrypted with AES-GCM in an atomically replaced file in the
 * app's no-backup directory. write validates the credential, turns it into two-field JSON,
 * encrypts it and stores header, IV and ciphertext. read reverses those steps and returns null
 * after deleting the file if any step fails. read, write and clear all lock one object shared by
 * every instance.
 */
package com.jalrivex.kairos

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class KeystoreAppDeviceStore(
    context: Context,
    private val keyProvider: () -> SecretKey = ::appDeviceKeystoreKey
) : AppDeviceStore {
    /**
     * noBackupFilesDir keeps the file out of backups. AtomicFile swaps in the new content only at
     * finishWrite, so a failed write leaves the previous file in place.
     */
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE_NAME))

    override fun read(): AppDeviceCredential? {
        // fileLock lives in the companion object, so separate store instances in one process still
        // take turns on the same file.
        synchronized(fileLock) {
            return try {
                val encoded = file.openRead().use(::boundedBytes)
                // Layout: PREFIX, IV, ciphertext followed by the 16-byte GCM tag.
                require(encoded.size >= PREFIX.size + IV_BYTES + 16)
                // The header must match byte for byte, and it must hold the version byte and the
                // IV length that read expects.
                require(encoded.copyOfRange(0, PREFIX.size).contentEquals(PREFIX))
                val iv = encoded.copyOfRange(PREFIX.size, PREFIX.size + IV_BYTES)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // A 128-bit tag is the 16 bytes reserved in the size check above.
                cipher.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(128, iv))
                // The header is authenticated but not encrypted, so any edit to it makes doFinal
                // throw.
                cipher.updateAAD(PREFIX)
                val plain =
                    cipher.doFinal(
                        encoded,
                        PREFIX.size + IV_BYTES,
                        encoded.size - PREFIX.size - IV_BYTES
                    )
                try {
                    val root = JSONObject(String(plain, Charsets.UTF_8))
                    // Only exactly "deviceToken" and "userId" are accepted. An extra or missing
                    // key rejects the file.
                    require(root.length() == 2)
                    val token = root.get("deviceToken")
                    val userId = root.get("userId")
                    require(token is String && userId is String)
                    AppDeviceCredential(token, userId).also { require(valid(it)) }
                } finally {
                    // Only the decrypted byte array is wiped. The String built from it is not.
                    plain.fill(0)
                }
            } catch (_: Exception) {
                // A missing file, a wrong key, a tag mismatch or invalid content all end here. The
                // file is removed so later reads do not keep failing on it.
                file.delete()
                null
            }
        }
    }

    override fun write(value: AppDeviceCredential) {
        synchronized(fileLock) {
            require(valid(value)) { "Не удалось сохранить вход в приложение." }
            try {
                val plain =
                    JSONObject()
                        .put("deviceToken", value.deviceToken)
                        .put("userId", value.userId)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                val encrypted =
                    try {
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        // No IV is passed, so the cipher creates its own. The check below keeps it
                        // at the 12 bytes that read slices out.
                        cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
                        require(cipher.iv.size == IV_BYTES)
                        cipher.updateAAD(PREFIX)
                        PREFIX + cipher.iv + cipher.doFinal(plain)
                    } finally {
                        plain.fill(0)
                    }
                // This stops writes that read's size limit would later reject.
                require(encrypted.size <= MAX_BYTES)
                val output: FileOutputStream = file.startWrite()
                try {
                    output.write(encrypted)
                    file.finishWrite(output)
                } catch (_: Exception) {
                    // failWrite discards the partial write and keeps the old file. The outer catch
                    // then replaces this exception with the messaged one.
                    file.failWrite(output)
                    throw IllegalStateException()
                }
            } catch (_: Exception) {
                throw IllegalStateException("Не удалось сохранить вход в приложение.")
            }
        }
    }

    override fun clear() {
        synchronized(fileLock) { file.delete() }
    }

    // Reads one byte past the limit so oversized files are rejected.
    private fun boundedBytes(input: FileInputStream): ByteArray {
        // One extra slot, for example 16385 bytes: a file of 16385 bytes or more fills the buffer
        // and fails the check below.
        val buffer = ByteArray(MAX_BYTES + 1)
        var total = 0
        while (total < buffer.size) {
            val count = input.read(buffer, total, buffer.size - total)
            if (count < 0) break
            // A zero-byte read just loops again, and end of stream stops the loop.
            if (count != 0) total += count
        }
        require(total <= MAX_BYTES)
        return buffer.copyOf(total)
    }

    companion object {
        const val FILE_NAME = "app-device-session.bin"
        private const val MAX_BYTES = 16 * 1024
        private const val IV_BYTES = 12
        private val PREFIX = byteArrayOf(0x53, 0x47, 0x44, 0x53, 1, IV_BYTES.toByte())
        private val fileLock = Any()
        private val tokenPattern = Regex("[a-f0-9]{64}")

        /**
         * The token must be exactly 64 lowercase hex characters. userId must be 1 to 128 chars,
         * with nothing trim() would strip at either end and no control or format characters.
         */
        private fun valid(value: AppDeviceCredential): Boolean =
            tokenPattern.matches(value.deviceToken) &&
                value.userId.length in 1..128 &&
                value.userId.trim() == value.userId &&
                value.userId.none {
                    Character.getType(it).toByte() == Character.CONTROL ||
                        Character.getType(it).toByte() == Character.FORMAT
                }
    }
}

/*
 * Shared cipher helpers. encrypt and decrypt use the session key and IV held by MainApplication,
 * while RegisterEncrypt takes its own. All three go through cipher, which makes a new AES/CBC
 * Cipher each time. Ciphertext crosses the network as upper-case hex, written by byteArrayToHexStr
 * and read back by hexStrToByteArray. getSingInfo separately reports the signing-certificate
 * digests of any installed package.
 */
package com.galdalio.clash.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.galdalio.clash.app.MainApplication
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding with string keys (the key and iv strings' UTF-8 bytes), and the signing
 * certificate digests of an installed package.
 */
object AESUtil {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /** Upper-case hex digests (algorithm e.g. "SHA256") of the package's signing certificates; null if it isn't installed. */
    @JvmStatic
    fun getSingInfo(context: Context, packageName: String, algorithm: String): Array<String?>? {
        val signatures: Array<Signature>? = try {
            val pm = context.packageManager
            // From Android P both flags are asked for. signingInfo is preferred, and the legacy
            // signatures are the fallback when it gives none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
                )
                val signingInfo = info.signingInfo
                val signers = when {
                    signingInfo == null -> null
                    // With several signers the current set is used; with one, its rotation
                    // history, which includes past certificates.
                    signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                    else -> signingInfo.signingCertificateHistory
                }
                @Suppress("DEPRECATION")
                if (signers.isNullOrEmpty()) info.signatures else signers
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        // An unknown algorithm name throws NoSuchAlgorithmException. digest resets md after each
        // certificate.
        val md = MessageDigest.getInstance(algorithm)
        return (signatures ?: emptyArray()).map { byteArrayToHexStr(md.digest(it.toByteArray())) }.toTypedArray()
    }

    /** Encrypts with MainApplication's KEY2/IV2; null in gives null. */
    @JvmStatic
    fun encrypt(s: String?): ByteArray? {
        if (s == null) {
            return null
        }
        return cipher(Cipher.ENCRYPT_MODE, MainApplication.getKEY2(), MainApplication.getIV2())
            .doFinal(s.toByteArray(Charsets.UTF_8))
    }

    /** Decrypts hex text encrypted with MainApplication's KEY2/IV2. */
    @JvmStatic
    fun decrypt(hex: String): String {
        // Whitespace around the hex is trimmed. A wrong key or corrupted text fails the padding
        // check and throws.
        val bytes = cipher(Cipher.DECRYPT_MODE, MainApplication.getKEY2(), MainApplication.getIV2())
            .doFinal(hexStrToByteArray(hex.trim()))
        return String(bytes, Charsets.UTF_8)
    }

    /** Upper-case hex without separators; "" for null. */
    @JvmStatic
    fun byteArrayToHexStr(bytes: ByteArray?): String {
        if (bytes == null) {
            return ""
        }
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Each byte gives two digits, high nibble first. For example, -91 (0xA5): shr 4 gives
            // -6, which masks to 10 = 'A', and the low nibble 5 gives '5'.
            sb.append(HEX[(b.toInt() shr 4) and 0x0f]).append(HEX[b.toInt() and 0x0f])
        }
        return sb.toString()
    }

    /** Encrypts the register JSON with the register key and iv. */
    @JvmStatic
    fun RegisterEncrypt(json: String, key: String, iv: String): ByteArray {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(json.toByteArray(Charsets.UTF_8))
    }

    private const val HEX = "0123456789ABCDEF"

    private fun hexStrToByteArray(hex: String): ByteArray {
        // An odd trailing digit is dropped, and a non-hex pair throws NumberFormatException. For
        // example, "A5" parses to 165, which toByte wraps to -91.
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    private fun cipher(mode: Int, key: String, iv: String): Cipher {
        // A fresh Cipher per call, since Cipher objects hold state and are not thread-safe.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key and IV are the strings' UTF-8 bytes. AES needs a 16-, 24- or 32-byte key and a
        // 16-byte IV, or init throws.
        cipher.init(
            mode,
            SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        )
        return cipher
    }
}

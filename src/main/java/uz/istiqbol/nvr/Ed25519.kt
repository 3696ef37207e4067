package uz.istiqbol.nvr

import org.bouncycastle.math.ec.rfc8032.Ed25519 as Rfc8032

// RFC 8032 signature check by BouncyCastle; a key or signature of the wrong size is false, not a throw.
object Ed25519 {
    fun verify(key: ByteArray, msg: ByteArray, sig: ByteArray): Boolean =
        key.size == Rfc8032.PUBLIC_KEY_SIZE && sig.size == Rfc8032.SIGNATURE_SIZE &&
            Rfc8032.verify(sig, 0, key, 0, msg, 0, msg.size)
}

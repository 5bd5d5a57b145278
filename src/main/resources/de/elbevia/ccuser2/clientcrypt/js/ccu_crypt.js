/*
 * ccu_crypt.js - client side password encryption of the user management.
 *
 * ccuEncrypt(password, modulusHex, exponentHex) encrypts "\t$xQ" + password (UTF-8) with the
 * RSA public key given as hex modulus and hex exponent, padded after PKCS#1 v1.5 (block type 2),
 * and returns "\t$wQ" followed by the Base64 of the cipher text. The server reads this back with
 * the private key of the same key pair.
 *
 * Plain browser script; needs BigInt, TextEncoder and crypto.getRandomValues.
 */
(function (global) {
    "use strict";

    var WAS_ENCRYPTED_PREFIX = "\t$xQ";
    var IS_ENCRYPTED_PREFIX = "\t$wQ";

    function hexToBigInt(hex) {
        return BigInt("0x" + String(hex).replace(/^0x/i, ""));
    }

    function bytesToBigInt(bytes) {
        var hex = "";
        for (var i = 0; i < bytes.length; i++) {
            hex += (bytes[i] < 16 ? "0" : "") + bytes[i].toString(16);
        }
        return BigInt("0x" + (hex || "0"));
    }

    function bigIntToBytes(value, length) {
        var bytes = new Uint8Array(length);
        for (var i = length - 1; i >= 0; i--) {
            bytes[i] = Number(value & 0xffn);
            value >>= 8n;
        }
        return bytes;
    }

    function modPow(base, exponent, modulus) {
        var result = 1n;
        base %= modulus;
        while (exponent > 0n) {
            if (exponent & 1n) {
                result = (result * base) % modulus;
            }
            base = (base * base) % modulus;
            exponent >>= 1n;
        }
        return result;
    }

    function randomNonZeroBytes(count) {
        var bytes = new Uint8Array(count);
        var one = new Uint8Array(1);
        global.crypto.getRandomValues(bytes);
        for (var i = 0; i < count; i++) {
            while (bytes[i] === 0) {
                global.crypto.getRandomValues(one);
                bytes[i] = one[0];
            }
        }
        return bytes;
    }

    function toBase64(bytes) {
        var binary = "";
        for (var i = 0; i < bytes.length; i++) {
            binary += String.fromCharCode(bytes[i]);
        }
        return global.btoa(binary);
    }

    function ccuEncrypt(password, modulusHex, exponentHex) {
        var n = hexToBigInt(modulusHex);
        var e = hexToBigInt(exponentHex);
        var k = Math.ceil(n.toString(16).length / 2);
        var message = new TextEncoder().encode(WAS_ENCRYPTED_PREFIX + password);
        if (message.length > k - 11) {
            throw new Error("ccuEncrypt: password too long for the key");
        }
        // EM = 0x00 || 0x02 || PS (non-zero random, at least 8 bytes) || 0x00 || M
        var em = new Uint8Array(k);
        em[1] = 2;
        em.set(randomNonZeroBytes(k - 3 - message.length), 2);
        em.set(message, k - message.length);
        var c = modPow(bytesToBigInt(em), e, n);
        return IS_ENCRYPTED_PREFIX + toBase64(bigIntToBytes(c, k));
    }

    global.ccuEncrypt = ccuEncrypt;
})(typeof window !== "undefined" ? window : globalThis);

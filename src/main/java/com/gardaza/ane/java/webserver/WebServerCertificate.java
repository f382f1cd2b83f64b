/*
 * Holds a PKCS#12 keystore, encoded as base64 text, together with the password that opens it.
 * WebServerManager decodes the text into bytes, loads them as a PKCS12 KeyStore and passes its
 * keys to a KeyManagerFactory whenever a server is started with TLS. Nothing here is computed at
 * run time, so every TLS server built from it presents the same key and certificate chain stored
 * in these bytes.
 */
package com.gardaza.ane.java.webserver;

final class WebServerCertificate {
    /**
     * Private and empty so the class cannot be instantiated; it only holds the two constants, and
     * the final modifier keeps it from being extended.
     */
    private WebServerCertificate() {
    }

    /**
     * Used twice by buildSslContext: once to check and open the store in KeyStore.load, and again
     * to recover the private key in KeyManagerFactory.init. The store's integrity password and its
     * key entry password must therefore both be this value; a mismatch in either step makes start
     * fail and return false.
     */
    static final String PASSWORD = "CommonANE_LocalWebServer_2026";
    /**
     * Every piece is a literal, so the compiler joins them into one constant string; the breaks
     * between pieces carry no meaning. The result must stay valid base64 of a complete PKCS#12
     * file, since one changed or lost character makes either decoding or KeyStore.load throw, and
     * the TLS start then fails. Replacing the certificate means re-encoding the whole new file
     * here and changing the password alongside it.
     */
    static final String PKCS12_BASE64 =
            "MIIK/gIBAzCCCqgGCSqGSIb3DQEHAaCCCpkEggqVMIIKkTCCBcgGCSqGSIb3DQEHAaCCBbkEggW1MIIF" +
            "sTCCBa0GCyqGSIb3DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFCa1" +
            "uNCs9phlGdYt6iC1QXfzjmdkAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQ4c3YTuhf" +
            "GQFVC+YCAa73NgSCBNC2cC1ZDVdbigB5yIj4HXP+5DJILL0tf+cF+MqbDhwYYKECiHgja97ZTZYeDPdT" +
            "c/kA8Wt1Tk1Gu2MNnCVOgdE7Stt5sXrg+EcrD0s40R6t/VHkqwSsWVvgwg9P8m+wW/X1OtrlvJ3T5r6U" +
            "ysQg47S7i0iTINEuqVzJouPv7MyjgeRsM7umqWzrI2NyNoQVO5V8HhzqxYacQqpROA1L/cMdsTq5HLEo" +
            "KLf4osjstHVLy+r9Rw5LM64VeriXt/B/L8gPJjROx03zqzBtijhzPdIEu7Voxi95JIbJoMfm+M6UqM0g" +
            "o6s6IV1Y+Dc+UVuK3HkL6SIQzIuxX/Vl5bJM1Lsni20MAna2sDkK/H3EEB6oCsPHUu22LJoNyge+MXdY" +
            "7ROeWd0/AfLQVGRk0doCGMi1FYJCx1MVOG0EY8P1oyxpmSNEQejG/xUQnF9jMFQcUcAAFOZKo2k71gLM" +
            "JVGJxoNKJYCdZmo8yMLc+ZCeohW409C/m60eQiL2u48L+LCLx6FVPOu0CFeX6q4JMb1okLjta6XbS2/9" +
            "/0qkE9OeoFvnRaLCH9QWUxdkzaZMUv4dMAUnYJecmRMwxp7tRsNEaFW/FxXi6gj0U4mWfwMDSVDwDpyT" +
            "6htlb6YeU3qHTv4tuKDYfynuuhJQK+GxlXuYQubEqzx5yGT6XXZYMSy9zXjcYbqUwOnG0CCAfsWbT1Gr" +
            "yXShE1AUQmzLW9JqxmvD3TmRB96MJYmCxxwJ5USn2ax+rbKcGmz1cXWx7goHJn+QK2gay5CnOeywHlpl" +
            "o1h+G+L7RNLR42iQCkZ5BJL5el8TXlBtL7fxQXaHeUz9bo7Dtajcg6CDnxMAUBjStmdAFL8zAflpCadY" +
            "OKfYvkze+XiuatU5gUmODxQMmnR3OjKLpgvKjNyKT3HsOlDjw3j5FGtM5Nj0wKDxc46wsIfvBC84j+X" +
            "SqBo/SKw7nNzC6+p477PEd8y4RSQl84X9UF45W2LEbbzzZTEDB3AIyDV/mRIj+TZjty5DM76xe2JQ0OS" +
            "d0j8XDCzlI+pEyCKqrmJm8i/PzVTKqDXQ/5NphIJIHmTvS8ggzvTjlT94POUA6pd7WKz5qGGTp+0LkQn" +
            "TTLTAOpkgBRKNdOigdmjvki7pwjr0uy6Dil2Lz7Z2LYIN84isokPWMOtefqAj3ywijwtu1ld0AdKaU3v" +
            "7Xd7aicu9goyk01v+0DWkZF7CBkQiH+0xqKUCzHV03xpGSwktvZu8od8QzRyeMLWco7VkSC8EosUfKg3" +
            "SgbWTsevbyHdjPVSThiflmjiOFRydU8pUxt/73u/ReDySc8nT+LXuoTu6nN0qm1DmitMW72vKaAJMIRU" +
            "x5vjsxxZ/CmrTwKiBlOhORA5dsHdifbVRQX5mI5oniX2Ln/nXYZkiMUkd+F2yPAikmoo91GcXVf6YbtJ" +
            "g5RDLiOBMkQeWYBhVm9fvY78FHQkSUGvtlLQefWHvQ4iq4EoARPbpDFd6cBfK8cyaqC0LU944DIEOTkD" +
            "czt5bK8133hbxBilMWKPi/R8ZgYnSs4QGJ0PRpLuY/JqzYxRMctHQ6C1ctkUPWBo0+XdKmV8wnYugEGs" +
            "r3tsIEJg1hhdZ7kRcKiCaeC1JAfUlS8GIgKyHoUn9crLGlep2w7zMQhE9w9kzfzFaMDUGCSqGSIb3DQEJ" +
            "FDEoHiYAYwBvAG0AbQBvAG4AYQBuAGUALQBsAG8AYwBhAGwAaABvAHMAdDAhBgkqhkiG9w0BCRUxFAQS" +
            "VGltZSAxNzg5NTMxNzExODA2MIIEwQYJKoZIhvcNAQcGoIIEsjCCBK4CAQAwggSnBgkqhkiG9w0BBwEw" +
            "ZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFHHKCLvfuMtlCLeaGoNkot40yu8MAgInEAIBIDAM" +
            "BggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQ5LusYY+jpkKqGqIShudkzYCCBDBZP4AdBbknoYjbBSS+" +
            "LLrkWbqZjKT5SfB+1PR5ITSfGEV5m0fH8/E6/Wy85UTjpWlOA+9fpQMXkK0Q1eIfj3Rb3pdAb+g2rxHb" +
            "oJWKvUlAK56Ta4St5kQ4KnK1uqAWLfhZRpGfp+58YHmjXUZ6HGCB/z574DqtMd5uSlMZaYn/8k2wihwY" +
            "f437On/m5eGcSe7AbfzzKlJoxaBTmodNKx+mnpqO4h1LwOOTUq6w1dFza9yIbzJEFIhVXBepVG0w07hS" +
            "DfhMnSGKl08yuPao5pTcNPegs63/N4qb8fBgC59xLvigUVlgxlRHv8GsLFK6/TC5mWQZhJ0OQgEFSqLE" +
            "qJDZeo0Z9pQIJlF6LdYu0P0G2tKTbyIYQqJ3AwPMmJkgNjawoFR7vDzAVJmAH1ikDIWOT7Uk67r5XD6Q" +
            "ld3JiyyrDcE8/IF5faa9XrbcVvNZgtRypEuviP0unb4dkoaSs3x6tzpZ0t67XIyY1JNaRr/TKzBGX+qj" +
            "DOr+VJ/lpN3pBaXLEAo9f/COro8T2ZBlhP89ypQNEXEsVNHnl/RevG1WYbN0q1LzZLLq578SF64BXP7N" +
            "PkMghi2zGVmt9+dlsUMmP06PdHDo6+cHXodI7LyjbqOCKOlnyMxEl2y5ShAwvbrqXiPyH4/LI4gDmDMS" +
            "NjONJidsKSK2Q447bFqCa4kRz+eVUcSEAHlxXjIdMkudga9p1zIHTO++CrX4/QskHt1gHcGd8XPRZkbv" +
            "2KwXjdsANZdedBdGkZqqlX3GR+b+xy3iOjSJVIN1TRnnPrlAE2mAQah5I2/svhhL7gDkrU4L9IdE4fiI" +
            "qo0GpRcV+3HMZRPJllMiGp8IZ/wTpLre1NPY38mxdWcEI0XLzH76CvNuH4+eqKam4mZWXqH9Fp0sx92C" +
            "ad19ZhamvKz9TUDJb9hztIyx9X63RxSBQlNHv7uTviRUP7UcRnbampIVZDhjF97NOgyjIlrYWiWDm5Ci" +
            "SrDI5ahJI89/F5NP++T2FJseVznkH77yp/6byr5jSbQK/N0Msl6lnem9rB92hQSHj/cCAPsBtnb0M0fu" +
            "/4tyflP/mXcJJW2Lo44qghuyydy8VUMq/TOQ/S5VaPdsG6Bd893OtX9x2C2THCYReFXjfRmF5bMWVXmx" +
            "jE9t5HOjvXhCgGOJC2qupmhMvJqplfk2irywX+pBdhLYghXKUKAEzWmLTTEvjpXcatx1SVGQsWQS/ee+" +
            "kVJyCetSmbg5rBDzx+wI5lDr029KJkRtbI9B+p+AXTb5lN5QPf/dRF5oBEcbNPNaO/G5YRhZ4fhsGISA" +
            "5eTxYjBN9gQ0EaXxh9ibVhQDfu/sxxy0qeBBkmSRnezZOh5PNTry656Yly7Ab94ggPQaTLjcBj5TYyNq" +
            "z4dGr8BQRX/F41wRfbQBbeEzbvLwV2YI1uoZ8pPD4NaY0QIUm4EeME0wMTANBglghkgBZQMEAgEFAAQg" +
            "GjAwZe53+dGbrDOY3RdImMbEqjNwQAU1ar1hyOIYEkUEFLIh47mM9OD+8dyShQ4LtYFTrtdYAgInEA==";
}

package com.example.tiviplex

/**
 * Zentrale Lizenz-Konstanten.
 */
object LicenseConfig {
    /**
     * Compile-time constant, so Kotlin inlines it at use sites; changing it needs all callers
     * recompiled.
     */
    const val DEV_UNLOCK_ALL = false

    /** HTTPS-Endpunkt des Lizenz-Backends. */
    const val SERVER_URL = "https://vendor.example"

    /** Public Key (Base64, SPKI) zur Prüfung von Lizenz-Signaturen. */
    const val PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEvDCPqU3WHw8/Pu8L5INbjNsv1/FxfQQ056g21onbFedyW3NL0rHmVNI28SQnHRmI9yt8qy9Mf+bat7+wKIsVFw=="

    /** Erlaubter APK-Signatur-Cert-Hash (SHA-256, hex). */
    const val SIGNING_CERT_SHA256 = ""

    /** Preistext für den Einmalkauf. */
    const val PRICE_TEXT = "Einmalkauf: 7,99 € für 1 Gerät oder 29,99 € für bis zu 5 Geräte"

    /** Trial-Länge in Tagen. */
    const val TRIAL_DAYS = 14

    /** Kaufseite. */
    const val BUY_URL = "https://vendor.example"

    /** Link zu Impressum/Datenschutz/Support. */
    const val LEGAL_URL = ""
}

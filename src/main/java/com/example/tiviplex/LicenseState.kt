package com.example.tiviplex

/**
 * Lizenzstatus des Profils.
 */
enum class LicenseState {
    /** Testzeitraum. */
    TRIAL,
    /** Freischaltung durch Kauf. */
    PREMIUM,
    /** Kostenlose Nutzung. */
    FREE,
}

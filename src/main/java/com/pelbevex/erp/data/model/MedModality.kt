package com.pelbevex.erp.data.model

/**
 * Fiche d'une modalité d'imagerie médicale (référence de contenu).
 */
data class MedModality(
    val code: String,          // code court de la modalité
    val name: String,          // nom long
    val group: String,         // groupe de la modalité
    val energy: String,        // source d'énergie
    val ionizing: Boolean,
    val typicalDose: String,
    val duration: String,      // durée typique d'acquisition
    val principle: String,
    val uses: List<String>,    // applications cliniques phares
    val strengths: String,     // forces / apport diagnostique
    val limits: String,        // limites / inconvénients
    val preparation: String,   // préparation du patient
    val safety: String,        // sécurité / radioprotection
    val exams: List<String>    // examens types (référence)
)

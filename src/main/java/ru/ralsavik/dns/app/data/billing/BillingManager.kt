package ru.ralsavik.dns.app.data.billing

/**
 * Identifier of the premium AI services subscription.
 */
const val SUBSCRIPTION_AI_SERVICES = "ai_services_premium"

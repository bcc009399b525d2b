package cc.slo.quest.wheel

const val HTTPS_PREFIX = "https://"
const val DOMAIN_SUFFIX = "spinhost.example/"
const val SLOT_CODE = "Q6WqTJ"

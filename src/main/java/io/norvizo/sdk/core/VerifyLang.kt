package io.norvizo.sdk.core

/**
 * Verification language
 *
 * @property code language code passed to the verification page, e.g. "fr"
 */
enum class VerifyLang(val code: String) {
    ENGLISH("en"),
    FRENCH("fr"),
    GERMAN("de"),
    SPANISH("es"),
    ITALIAN("it"),
    JAPANESE("jp"),
    KOREAN("ko"),
    PORTUGUESE("pt"),
    ROMANIAN("ro"),
    RUSSIAN("ru"),
    TURKISH("tr"),
    VIETNAMESE("vi"),
    CHINESE("zh-CN"),
    CHINESE_TRADITIONAL("zh-TW");

    /**
     * Looks a language up by its code.
     */
    companion object {
        /**
         * Throws NoSuchElementException when no entry has the exact code, e.g. "zh" matches
         * neither Chinese entry.
         */
        fun from(code: String) = entries.first { it.code == code }
    }
}

package com.dalrinex.common

/** The settings that the hook reads through ConfigProvider, each with its default. */
enum class ConfigKey(val key: String, val default: Any) {
    API_KEY("api_key", ""),
    BASE_URL("base_url", "https://api.openai.com/v1/"),
    MODEL("model", "gpt-4o-mini"),
    STREAM("stream", true);

    companion object {
        /**
         * Declaration order sets the order of fields on the settings screen.
         */
        val all = entries
    }
}

/*
 * Turns a start URL, or the fixed local asset host, into scheme/host/port rules, then checks
 * origin strings against them and renders them as origin patterns. The same toOrigin parsing
 * lowercases the scheme and host, strips trailing dots, converts hosts to Punycode and fills in
 * default ports for both the start URL and every checked origin, so both sides are compared in one
 * form.
 */
package com.lorradex.kaijubreach

import java.net.IDN

/**
 * Canonical, narrow set of browser origins the wrapped site may control.
 */
class TrustedOrigins private constructor(
    private val rules: List<Rule>,
) {
    data class Rule(
        val scheme: String,
        val host: String,
        val port: Int,
        val subdomains: Boolean,
    )

    data class Origin(
        val scheme: String,
        val host: String,
        val port: Int,
    )

    /** Origin patterns for document-start script rules. */
    fun documentStartRules(): Set<String> = rules.flatMap { rule ->
        val port = if (rule.port == defaultPort(rule.scheme)) "" else ":${rule.port}"
        val origin = "${rule.scheme}://${rule.host}$port"
        if (rule.subdomains) listOf(origin, "${rule.scheme}://*.${rule.host}$port") else listOf(origin)
    }.toSet()

    fun isEmpty(): Boolean = rules.isEmpty()

    /**
     * A null, unparsable or non-http(s) origin gives false. The port must match exactly, and a
     * subdomain match needs a dot boundary, so "evilexample.com" never matches the rule host
     * "example.com".
     */
    fun matches(rawOrigin: String?): Boolean {
        val requested = rawOrigin.toOrigin() ?: return false
        return rules.any { rule ->
            rule.scheme == requested.scheme &&
                rule.port == requested.port &&
                (
                    requested.host == rule.host ||
                        (rule.subdomains && requested.host.endsWith(".${rule.host}"))
                    )
        }
    }

    companion object {
        const val LOCAL_HOST = "appassets.androidplatform.net"

        /**
         * Captures scheme, host and optional port while skipping optional userinfo.
         */
        private val ORIGIN_PATTERN = Regex(
            """^([a-zA-Z][a-zA-Z0-9+.-]*)://(?:[^/?#@]*@)?(\[[^\]]+\]|[^/?#:]+)(?::(\d+))?""",
        )

        fun forUrl(startUrl: String): TrustedOrigins {
            // A start URL that cannot be parsed yields no rules, so isEmpty is true and matches is
            // false for every input.
            val origin = startUrl.trim().toOrigin() ?: return TrustedOrigins(emptyList())
            val host = origin.host
            // A dotted host that is neither a bracketed literal nor a dotted IPv4 address
            val isDomain = host.contains('.') && !host.startsWith("[") && host.any { !it.isDigit() && it != '.' }
            val baseHost = if (isDomain && host.startsWith("www.") && host.count { it == '.' } >= 2) {
                host.removePrefix("www.")
            } else {
                host
            }
            val httpsPort = if (origin.scheme == "https") origin.port else 443
            return TrustedOrigins(
                buildList {
                    add(Rule("https", baseHost, httpsPort, subdomains = isDomain))
                    if (origin.scheme == "http") {
                        add(Rule("http", baseHost, origin.port, subdomains = isDomain))
                    }
                },
            )
        }

        fun local(): TrustedOrigins = TrustedOrigins(
            listOf(Rule("https", LOCAL_HOST, 443, subdomains = false)),
        )

        private fun defaultPort(scheme: String): Int = if (scheme == "http") 80 else 443

        private fun String?.toOrigin(): Origin? {
            if (this == null) return null
            // The pattern is anchored only at the start, so any path, query or fragment after the
            // port is ignored.
            val match = ORIGIN_PATTERN.find(this) ?: return null
            val scheme = match.groupValues[1].lowercase()
            if (scheme != "http" && scheme != "https") return null
            val host = match.groupValues[2]
                .lowercase()
                .trimEnd('.')
            if (host.isEmpty()) return null
            // Convert internationalized domains to their Punycode form; bracketed IP literals
            // are kept as they are.
            val asciiHost = if (host.startsWith("[")) {
                host
            } else {
                try {
                    // An invalid label makes IDN throw IllegalArgumentException, and the whole
                    // origin is then rejected.
                    IDN.toASCII(host).lowercase()
                } catch (e: IllegalArgumentException) {
                    return null
                }
            }
            val portText = match.groupValues[3].ifEmpty { null }
            return Origin(scheme, asciiHost, portText?.toIntOrNull() ?: defaultPort(scheme))
        }
    }
}

package com.a42r.scooterparking.data

/**
 * Known scooter brands, matched by operator name.
 */
object BrandRegistry {
    val known: List<Brand> = listOf(
        Brand("Lime", listOf("lime", "li.me"), "support@li.me", "https://www.li.me/contact", 0xFF1DB954),
        Brand("Neuron", listOf("neuron", "neuron mobility", "neuronmobility"), "support@neuronmobility.com", "https://rideneuron.com", 0xFFF57C00),
        Brand("Beam", listOf("beam", "beam mobility", "ridebeam"), "support@ridebeam.com", "https://beammobility.com", 0xFF7B1FA2),
        Brand("Bird", listOf("bird", "bird.co"), "support@bird.co", null, 0xFF212121),
        Brand("Voi", listOf("voi", "voi technology", "voiapp"), "support@voiapp.com", null, 0xFFE53935),
        Brand("Tier", listOf("tier", "tier mobility", "dott"), "support@tier.app", null, 0xFF00897B),
        Brand("Spin", listOf("spin", "spin.app"), "support@spin.app", null, 0xFFFF5722),
        Brand("Cirrus", listOf("cirrus"), "support@cirrusscooters.com", null, 0xFF1E88E5),
    )

    /** Returns a known brand matching the given operator text, case-insensitive. */
    fun match(text: String?): Brand? {
        // Null, empty or whitespace text never matches a brand.
        if (text.isNullOrBlank()) return null
        val lower = text.lowercase()
        // First match wins, so list order matters: aliases are substrings, so "lime" also matches
        // "Limes Co", and "tier" matches any name that contains it.
        return known.firstOrNull { brand ->
            brand.name.lowercase() == lower || brand.aliases.any { lower.contains(it) }
        }
    }

    /** Stable palette for operators we don't recognise. */
    private val customPalette = listOf(
        0xFF5C6BC0, 0xFF26A69A, 0xFF8D6E63, 0xFFAB47BC, 0xFF78909C, 0xFFEF6C00,
    )

    /**
     * Returns a [Brand] for any operator name. Known brands keep their own
     * aliases, channel and colour; unknown operators get a stable colour from
     * the palette, picked by the name's hash.
     */
    fun operator(name: String, email: String): Brand {
        // The operator's own name is still used for the returned Brand, even when it matches a
        // known brand under another name.
        val known = match(name)
        val aliases = listOf(name.lowercase()) + (known?.aliases ?: emptyList())
        val channel = known?.channelUrl
        val color = known?.color
            ?: customPalette[Math.floorMod(name.lowercase().hashCode(), customPalette.size)]
        return Brand(name, aliases, email, channel, color)
    }
}

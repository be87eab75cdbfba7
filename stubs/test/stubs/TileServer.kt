// Stand-in for the OpenStreetMap tile server (tile.openstreetmap.org, used by domain/StaticMapRenderer
// and domain/OsmTileCache), which can't be reached here. GET /{z}/{x}/{y}.png on 127.0.0.1:18083
// answers one 256x256 solid-colour PNG and counts the requests. Used only by the tests and the start
// (README).
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class TileServer : StubServer(18083) {

    private var served = 0

    /** Tiles served since the last reset. */
    val count: Int get() = synchronized(this) { served }

    override fun reset() = synchronized(this) {
        super.reset()
        served = 0
    }

    override fun errorBody(status: Int, message: String) = message

    override fun handle(r: StubRequest): StubReply {
        if (r.method != "GET" || !TILE.matches(r.path)) error(404, "Not Found")
        // Every valid path gets the same blank tile, whatever z, x and y are.
        served++
        return StubReply(200, PNG, "image/png")
    }

    companion object {
        /** The colour of every tile (OSM's land colour). */
        const val COLOUR = 0xF2EFE9
        private val TILE = Regex("^/\\d{1,2}/\\d+/\\d+\\.png$")

        val PNG: ByteArray by lazy {
            System.setProperty("java.awt.headless", "true")
            val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 256) for (x in 0 until 256) img.setRGB(x, y, COLOUR)
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}

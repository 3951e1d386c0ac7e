// Stand-in for the Overpass API server, which can't be reached here. It answers the app's query form,
// /api/interpreter?data=node(S,W,N,E)[amenity=drinking_water];out; with OSM XML of the nodes of a local
// OSM XML file that lie in the box and carry amenity=drinking_water. It listens on 127.0.0.1 and is reached
// as the JVM's http proxy (http.proxyHost, http.proxyPort), so the request line holds the absolute URL.
package overpass

import java.io.Closeable
import java.io.File
import java.io.StringWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element
import kotlin.concurrent.thread

class OverpassServer(dataFile: File = File("stubs/overpass/fountains.osm"), port: Int = 0) : Closeable {
    private val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile)
        .documentElement.getElementsByTagName("node").let { list -> (0 until list.length).map { list.item(it) as Element } }
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "overpass") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                client.use {
                    val reader = it.getInputStream().bufferedReader()
                    val target = reader.readLine()?.split(" ")?.getOrNull(1).orEmpty()
                    while (!reader.readLine().isNullOrEmpty()) continue
                    val answer = answer(target)
                    val body = (answer ?: "bad query").toByteArray()
                    it.getOutputStream().write(("HTTP/1.0 ${if (answer == null) "400 Bad Request" else "200 OK"}\r\n" +
                        "Content-Type: ${if (answer == null) "text/plain" else "application/osm3s+xml"}\r\n" +
                        "Content-Length: ${body.size}\r\n\r\n").toByteArray() + body)
                }
            }
        }
    }

    /** Points the JVM's http proxy, and with it every java.net.URL download, at this server. */
    fun useAsHttpProxy() {
        System.setProperty("http.proxyHost", socket.inetAddress.hostAddress)
        System.setProperty("http.proxyPort", port.toString())
    }

    /** The OSM XML answer to a request target, or null when it is not the query form this server knows. */
    private fun answer(target: String): String? {
        if (!target.substringBefore('?').endsWith("/api/interpreter")) return null
        val query = URLDecoder.decode(target.substringAfter("data=", ""), "UTF-8")
        val match = Regex("""node\(([^,]+),([^,]+),([^,]+),([^)]+)\)\[amenity=drinking_water];out;""").matchEntire(query) ?: return null
        val (south, west, north, east) = match.groupValues.drop(1).map { it.trim().toDoubleOrNull() ?: return null }
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val osm = document.createElement("osm").also { it.setAttribute("version", "0.6"); document.appendChild(it) }
        nodes.filter { node ->
            node.getAttribute("lat").toDouble() in south..north && node.getAttribute("lon").toDouble() in west..east &&
                node.getElementsByTagName("tag").let { tags ->
                    (0 until tags.length).map { tags.item(it) as Element }.any { it.getAttribute("k") == "amenity" && it.getAttribute("v") == "drinking_water" }
                }
        }.forEach { osm.appendChild(document.importNode(it, true)) }
        return StringWriter().also { TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(it)) }.toString()
    }

    override fun close() = socket.close()
}

/*
 * Stand-in for the video site that the app searches and plays from, which can't be had here: a
 * small catalogue on the JDK's HTTP server, listening on a loopback port picked at start. Every
 * answer is built from the catalogue: the search page (GET or POST), detail pages with source tabs
 * and episode groups, play pages (a video tag for one source, an iframe for the other) and a
 * few-byte video file. Built with the tests only.
 */
package com.solletor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubSite(private val keywordParam: String = "keyboard") : AutoCloseable {

    class Title(val id: Int, val name: String, val category: String, val date: String, val sources: List<String>)

    val catalogue = listOf(
        Title(1, "Star Voyage", "Sci-Fi", "2024-01-02", listOf("Line A", "Line B")),
        Title(2, "Star Return", "Sci-Fi", "2024-03-04", listOf("Line A", "Line B")),
        Title(3, "Sea Tale", "Drama", "2023-05-06", emptyList())
    )
    private val episodes = listOf("EP1", "EP2")

    /** Method and parameters of the last search request. */
    @Volatile var lastSearch: Pair<String, Map<String, String>>? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/search.php") { ex ->
            val raw = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ex.requestURI.rawQuery
            val params = parseForm(raw.orEmpty())
            lastSearch = ex.requestMethod to params
            val keyword = params[keywordParam].orEmpty()
            val items = catalogue.filter { it.name.contains(keyword, ignoreCase = true) }.joinToString("") { t ->
                // the second title gives absolute links, the others relative ones
                val prefix = if (t.id == 2) "http://${ex.requestHeaders.getFirst("Host")}" else ""
                """<li class="post"><div class="thumbnail"><a href="$prefix/detail/${t.id}.html" title="${t.name}"><img src="$prefix/cover/${t.id}.jpg"></a></div>""" +
                    """<h3>${t.name}</h3><div class="info_category"><a>${t.category}</a></div><span class="info_date">${t.date}</span></li>"""
            }
            respond(ex, "<html><body><ul>$items</ul></body></html>")
        }
        server.createContext("/detail/") { ex ->
            val title = catalogue.find { ex.requestURI.path == "/detail/${it.id}.html" }
            when {
                title == null -> respond(ex, "not found", 404)
                // no sources: the detail page is itself a play page
                title.sources.isEmpty() -> respond(ex, playPage(ex, title.id, 0, 1))
                else -> respond(ex, "<html><body><h1>${title.name}</h1><div class=\"playfrom\">" +
                    title.sources.joinToString("") { "<a>$it</a>" } + "</div>" +
                    title.sources.indices.joinToString("") { s ->
                        "<div class=\"playlist\"><ul>" + episodes.withIndex().joinToString("") { (e, name) ->
                            "<li><a class=\"lBtn\" href=\"/play/${title.id}-$s-${e + 1}.html\">$name</a></li>"
                        } + "</ul></div>"
                    } + "</body></html>")
            }
        }
        server.createContext("/play/") { ex ->
            val (id, source, episode) = ex.requestURI.path.removePrefix("/play/").removeSuffix(".html").split("-").map { it.toInt() }
            respond(ex, playPage(ex, id, source, episode))
        }
        server.createContext("/embed/") { ex ->
            val name = ex.requestURI.path.removePrefix("/embed/").removeSuffix(".html")
            respond(ex, "<html><body><video src=\"${host(ex)}/video/$name.mp4\" controls></video></body></html>")
        }
        server.createContext("/video/") { ex ->
            val bytes = ex.requestURI.path.toByteArray()
            ex.responseHeaders.add("Content-Type", "video/mp4")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun playPage(ex: HttpExchange, id: Int, source: Int, episode: Int): String {
        val player = if (source == 0) "<video controls><source src=\"${host(ex)}/video/$id-$episode.mp4\"></video>"
        else "<div class=\"video\"><iframe src=\"${host(ex)}/embed/$id-$episode.html\"></iframe></div>"
        return "<html><body>$player</body></html>"
    }

    private fun host(ex: HttpExchange) = "http://${ex.requestHeaders.getFirst("Host")}"

    private fun parseForm(raw: String): Map<String, String> = raw.split("&").filter { it.isNotEmpty() }.associate {
        val parts = it.split("=", limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }

    private fun respond(ex: HttpExchange, html: String, status: Int = 200) {
        val bytes = html.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

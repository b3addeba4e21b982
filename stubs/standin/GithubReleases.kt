// Stand-in for the GitHub releases API, which runs and tests can't reach: it serves a folder
// holding one subfolder per release tag, each with that release's asset files, read anew at every
// request. Releases are listed newest (most recently modified) first.
// Start: mvn -q compile exec:java -Dexec.mainClass=standin.GithubReleasesKt -Dexec.args="FOLDER [PORT]"
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class GithubReleases(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use(::respond) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun releases() = root.listFiles(File::isDirectory).orEmpty()
        .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })

    /**
     * A release here carries only tag_name and its assets' name and browser_download_url, whereas
     * GitHub's release objects carry many more fields.
     */
    private fun release(tag: File) = buildJsonObject {
        put("tag_name", tag.name)
        putJsonArray("assets") {
            tag.listFiles(File::isFile).orEmpty().sortedBy { it.name }.forEach { asset ->
                addJsonObject {
                    put("name", asset.name)
                    put("browser_download_url", "$url/download/${tag.name}/${asset.name}")
                }
            }
        }
    }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = when {
            // Every release comes back in one response and query parameters such as per_page and
            // page are ignored, whereas GitHub pages this list, 30 per page by default.
            path.matches(Regex("/repos/[^/]+/[^/]+/releases/?")) -> JsonArray(releases().map(::release)).toString()
            // This returns the newest folder whatever it holds, whereas GitHub's latest release
            // skips drafts and prereleases.
            path.matches(Regex("/repos/[^/]+/[^/]+/releases/latest")) -> releases().firstOrNull()?.let(::release)?.toString()
            else -> null
        }?.toByteArray() ?: File(root, path.removePrefix("/download/"))
            .takeIf { path.startsWith("/download/") && it.isFile && it.canonicalPath.startsWith(root.canonicalPath) }
            ?.readBytes()
        if (body == null) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val server = GithubReleases(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080).start()
    println("GitHub releases stand-in at ${server.url}, serving ${File(args[0]).absolutePath}")
}

// Stand-in for the Supabase backend's PostgREST, which cannot be had here: an HTTP server on this
// machine that answers /rest/v1/<table> for what the app sends (select with a column list, eq, in,
// gte, lte, order, limit; insert; update; delete) by running parameterised SQL on a real
// PostgreSQL database that holds src/main/sql/schema.sql. PostgreSQL itself builds the JSON, so
// rows and timestamps come back as PostgREST gives them.
// Run: java -cp <test class path> stubs.PostgrestStub <port> <jdbc url>
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.sql.Connection
import java.sql.SQLException
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object PostgrestStub {
    private var server: HttpServer? = null
    /**
     * Only eq, gte, lte and in are understood; any other PostgREST operator, such as neq, like or
     * is, gives a 400 here instead of a result.
     */
    private val operators = mapOf("eq" to "=", "gte" to ">=", "lte" to "<=")
    private val notFilters = setOf("select", "order", "limit")

    /** Values go as untyped parameters, so PostgreSQL reads each one as its column's type. */
    fun connect(dbUrl: String): Connection {
        val props = Properties().apply { setProperty("stringtype", "unspecified") }
        val conn = org.postgresql.Driver().connect(dbUrl, props) ?: error("not a PostgreSQL URL: $dbUrl")
        conn.createStatement().use { it.execute("SET TIME ZONE 'UTC'") }
        return conn
    }

    fun start(port: Int, dbUrl: String) {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/rest/v1/") { exchange -> exchange.use { handle(it, dbUrl) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @JvmStatic
    fun main(args: Array<String>) = start(args[0].toInt(), args[1])

    private fun handle(exchange: HttpExchange, dbUrl: String) {
        val table = quote(exchange.requestURI.path.removePrefix("/rest/v1/"))
        val params = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map {
            val (key, value) = it.split("=", limit = 2) + ""
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val returning = exchange.requestHeaders["Prefer"].orEmpty().any { "return=representation" in it }
        val body = exchange.requestBody.readBytes().decodeToString()
        val response = try {
            val args = mutableListOf<String>()
            // Only plain column names are taken. PostgREST's embedded resources, renaming and
            // casts in select would be quoted as one odd column name and fail.
            val cols = params.firstOrNull { it.first == "select" }?.second?.split(",")?.joinToString(",") { if (it == "*") it else quote(it) } ?: "*"
            val sql = when (exchange.requestMethod) {
                "GET" -> "SELECT $cols FROM $table${where(params, args)}${orderAndLimit(params, args)}"
                "POST" -> {
                    val rows = Json.parseToJsonElement(body).let { if (it is JsonArray) it else JsonArray(listOf(it)) }
                    val names = rows.flatMap { it.jsonObject.keys }.distinct().joinToString(",") { quote(it) }
                    args += rows.toString()
                    "INSERT INTO $table ($names) SELECT $names FROM json_populate_recordset(null::$table, ?::json) RETURNING $cols"
                }
                "PATCH" -> {
                    val names = Json.parseToJsonElement(body).jsonObject.keys.joinToString(",") { quote(it) }
                    args += body
                    "UPDATE $table SET ($names) = (SELECT $names FROM json_populate_record(null::$table, ?::json))${where(params, args)} RETURNING $cols"
                }
                "DELETE" -> "DELETE FROM $table${where(params, args)} RETURNING $cols"
                else -> throw IllegalArgumentException("method ${exchange.requestMethod} not supported")
            }
            val json = connect(dbUrl).use { conn ->
                conn.prepareStatement("WITH r AS ($sql) SELECT coalesce(json_agg(r), '[]')::text FROM r").use { st ->
                    args.forEachIndexed { i, value -> st.setString(i + 1, value) }
                    st.executeQuery().use { it.next(); it.getString(1) }
                }
            }
            val shown = returning || exchange.requestMethod == "GET"
            (if (exchange.requestMethod == "POST") 201 else if (shown) 200 else 204) to if (shown) json else ""
        } catch (e: SQLException) {
            // Every database error gives 400, where PostgREST answers, for example, a unique
            // violation (23505) with 409. details and hint are always null here, while PostgREST
            // passes on the database's.
            400 to errorBody(e.sqlState, e.message)
        } catch (e: IllegalArgumentException) {
            400 to errorBody("PGRST100", e.message)
        }
        val bytes = response.second.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(response.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun where(params: List<Pair<String, String>>, args: MutableList<String>): String {
        // and=(col.op.value,...) holds filters of one column that the client cannot send apart
        val filters = params.filter { it.first !in notFilters }.flatMap { (key, value) ->
            if (key == "and") items(value).map { it.substringBefore(".") to it.substringAfter(".") } else listOf(key to value)
        }
        val conditions = filters.map { (column, filter) ->
            val (op, value) = filter.split(".", limit = 2) + ""
            when {
                op == "in" -> {
                    val values = items(value).map(::unescape)
                    args += values
                    "${quote(column)} IN (${values.joinToString(",") { "?" }})"
                }
                op in operators -> {
                    args += unescape(value)
                    "${quote(column)} ${operators.getValue(op)} ?"
                }
                else -> throw IllegalArgumentException("filter $filter on $column not supported")
            }
        }
        return if (conditions.isEmpty()) "" else " WHERE " + conditions.joinToString(" AND ")
    }

    /** The items of "(a,b,...)", where an item in double quotes may hold commas. */
    private fun items(list: String) =
        Regex("(?:\"(?:[^\"\\\\]|\\\\.)*\"|[^,])+").findAll(list.removeSurrounding("(", ")")).map { it.value }.toList()

    private fun orderAndLimit(params: List<Pair<String, String>>, args: MutableList<String>): String {
        val order = params.firstOrNull { it.first == "order" }?.second?.split(",")?.joinToString(",") { term ->
            val parts = term.split(".")
            quote(parts[0]) + when { "desc" in parts -> " DESC" else -> " ASC" } +
                when { "nullsfirst" in parts -> " NULLS FIRST" "nullslast" in parts -> " NULLS LAST" else -> "" }
        }
        val limit = params.firstOrNull { it.first == "limit" }?.second
        if (limit != null) args += limit
        return (if (order != null) " ORDER BY $order" else "") + (if (limit != null) " LIMIT ?" else "")
    }

    /** A filter value in double quotes, as the client sends one holding , . : ( ), loses them. */
    private fun unescape(value: String): String =
        if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value.substring(1, value.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        } else value

    private fun quote(identifier: String) = "\"" + identifier.replace("\"", "\"\"") + "\""

    private fun errorBody(code: String?, message: String?): String = buildJsonObject {
        put("code", code)
        put("message", message)
        put("details", null as String?)
        put("hint", null as String?)
    }.toString()
}

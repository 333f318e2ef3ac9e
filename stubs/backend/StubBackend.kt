// Stand-in for the app's HTTP backend, which can't be had here: a small in-memory server that
// answers the endpoints of com.example.apihealthapp.api.ApiService that the app's screens call.
// State is seeded from seed.json and every reply is computed from the request and that state.
package stubs.backend

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// State records. Every parameter has a default so Gson can build them from seed.json, whose keys
// are the snake_case forms of these names (nombreCompleto <-> nombre_completo).

data class User(
    val id: Int = 0, var username: String = "", var password: String = "", var email: String = "",
    var role: String = "general", var nombreCompleto: String = "", var rut: String = "",
    var telefonoPrincipal: String = "", var direccionEnvio: String = "", var paisOrigen: String = "",
    var region: String = "", var fechaNacimiento: String = "", var sexo: String = "", var profesion: String = "",
    var sobreMi: String = "", var telefonoPublico: String = "", var emailPublico: String = "",
    var avatarPath: String? = null, var selectedBadge: String = "", var chatRulesAccepted: Int = 0,
    var banned: Boolean = false, val createdAt: String = "",
)

data class Follow(val followerId: Int = 0, val followedId: Int = 0)

data class PrivateMessage(
    val id: Int = 0, val senderId: Int = 0, val receiverId: Int = 0, val messageText: String = "",
    val createdAt: String = "", var isRead: Boolean = false,
)

data class ChatMessage(
    val id: Int = 0, val userId: Int = 0, val username: String = "", val messageContent: String = "", val createdAt: String = "",
)

data class Post(
    val id: Int = 0, val userId: Int = 0, val title: String = "", val content: String = "",
    val category: String = "general", val createdAt: String = "", val imagePath: String? = null,
)

data class Reaction(val userId: Int = 0, val postId: Int = 0, var type: String = "like")

data class Comment(val id: Int = 0, val postId: Int = 0, val userId: Int = 0, val comment: String = "", val createdAt: String = "")

data class Article(
    val id: Int = 0, val title: String = "", val author: String = "", val introduction: String = "",
    val content: String = "", val cardImagePath: String? = null, val createdAt: String = "",
)

data class MaiaEntry(val text: String = "", val isSentByUser: Boolean = false)

private data class Seed(
    val users: List<User> = emptyList(),
    val follows: List<Follow> = emptyList(),
    val privateMessages: List<PrivateMessage> = emptyList(),
    val chatMessages: List<ChatMessage> = emptyList(),
    val posts: List<Post> = emptyList(),
    val reactions: List<Reaction> = emptyList(),
    val comments: List<Comment> = emptyList(),
    val articles: List<Article> = emptyList(),
    val maiaHistory: Map<Int, List<MaiaEntry>> = emptyMap(),
)

/** A refusal: answered as HTTP [code] with {"status":"error","message":...}. */
class ApiError(val code: Int, message: String) : Exception(message)

/** One parsed request: query, form, multipart text parts and top-level JSON values, as strings. */
class Req(val params: Map<String, String>, val files: Map<String, ByteArray>) {
    fun str(name: String): String = params[name] ?: ""

    fun intOrNull(name: String): Int? {
        val raw = params[name]?.trim() ?: return null
        return raw.toIntOrNull() ?: raw.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toInt()
    }

    fun int(name: String): Int = intOrNull(name) ?: throw ApiError(400, "Falta el parámetro numérico '$name'")
}

class StubBackend(seedFile: File = File("stubs/backend/seed.json")) {

    /** Every request handler runs while holding this lock; tests may take it too. */
    val lock = Any()

    val users = mutableListOf<User>()
    val follows = mutableListOf<Follow>()
    val privateMessages = mutableListOf<PrivateMessage>()
    val chatMessages = mutableListOf<ChatMessage>()
    val posts = mutableListOf<Post>()
    val reactions = mutableListOf<Reaction>()
    val comments = mutableListOf<Comment>()
    val articles = mutableListOf<Article>()
    /** user id -> that user's conversation with Maia, in order. */
    val maiaHistory = mutableMapOf<Int, MutableList<MaiaEntry>>()
    /** Uploaded files (avatars, article images): stored path -> bytes. */
    val uploads = mutableMapOf<String, ByteArray>()

    private var lastUserId = 0
    private var lastMessageId = 0
    private var lastChatId = 0
    private var lastCommentId = 0
    private var lastArticleId = 0
    private var avatarCount = 0

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    init {
        val seedGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        val seed = seedGson.fromJson(seedFile.readText(Charsets.UTF_8), Seed::class.java)
        users += seed.users
        follows += seed.follows
        privateMessages += seed.privateMessages
        chatMessages += seed.chatMessages
        posts += seed.posts
        reactions += seed.reactions
        comments += seed.comments
        articles += seed.articles
        seed.maiaHistory.forEach { (uid, list) -> maiaHistory[uid] = list.toMutableList() }
        lastUserId = users.maxOfOrNull { it.id } ?: 0
        lastMessageId = privateMessages.maxOfOrNull { it.id } ?: 0
        lastChatId = chatMessages.maxOfOrNull { it.id } ?: 0
        lastCommentId = comments.maxOfOrNull { it.id } ?: 0
        lastArticleId = articles.maxOfOrNull { it.id } ?: 0
    }

    // --- Server lifecycle ---

    val port: Int get() = server?.address?.port ?: error("StubBackend no está iniciado")

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): StubBackend {
        check(server == null) { "StubBackend ya está iniciado" }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private val routes: Map<String, (Req) -> JsonObject> = mapOf(
        "POST api_login" to ::login,
        "POST login_google.php" to ::loginGoogle,
        "POST register_google_complete.php" to ::registerGoogleComplete,
        "GET api_get_inbox.php" to ::inbox,
        "POST api_mark_read.php" to ::markRead,
        "POST api_send_private_message.php" to ::sendPrivateMessage,
        "GET api_get_conversation.php" to ::conversation,
        "POST api_delete_conversation.php" to ::deleteConversation,
        "GET api_check_unread.php" to ::checkUnread,
        "GET api_get_profile.php" to ::profile,
        "POST api_update_profile.php" to ::updateProfile,
        "POST api_accept_rules.php" to ::acceptRules,
        "GET get_followers.php" to ::followers,
        "GET get_chat_messages" to ::chatMessagesSince,
        "POST sendchatmessage" to ::sendChatMessage,
        "GET api_get_maia_history" to ::maiaHistoryOf,
        "POST maia_api" to ::chatMaia,
        "GET api_get_education.php" to ::education,
        "POST api_create_education.php" to ::createEducation,
        "GET api_get_forum" to ::forum,
        "POST api_forum_reaction" to ::forumReaction,
        "POST api_delete_post" to ::deletePost,
        "GET api_get_post_comments" to ::postComments,
        "POST api_forum_comment" to ::forumComment,
        "GET api_admin_get_users" to ::adminUsers,
        "POST api_admin_update_role" to ::adminUpdateRole,
        "POST api_admin_delete_user" to ::adminDeleteUser,
        "POST api_admin_clear_chat" to ::adminClearChat,
    )

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val path = ex.requestURI.path.trimStart('/')
            val req = parseRequest(ex)
            val route = routes["${ex.requestMethod} $path"]
            if (route == null) {
                val known = routes.keys.any { it.substringAfter(' ') == path }
                throw if (known) ApiError(405, "Método ${ex.requestMethod} no permitido en /$path")
                else ApiError(404, "Ruta no encontrada: /$path")
            }
            200 to synchronized(lock) { route(req) }
        } catch (e: ApiError) {
            e.code to errorBody(e.message ?: "Error")
        } catch (e: Exception) {
            500 to errorBody("Error interno: ${e.message}")
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseRequest(ex: HttpExchange): Req {
        val body = ex.requestBody.use { it.readBytes() }
        val params = mutableMapOf<String, String>()
        val files = mutableMapOf<String, ByteArray>()
        ex.requestURI.rawQuery?.let { params += decodeForm(it) }
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        try {
            when {
                type.startsWith("multipart/form-data", ignoreCase = true) -> readMultipart(body, type, params, files)
                type.contains("json", ignoreCase = true) || body.toString(Charsets.UTF_8).trimStart().startsWith("{") -> {
                    val text = body.toString(Charsets.UTF_8)
                    val json = if (text.isBlank()) JsonObject() else JsonParser.parseString(text)
                    if (!json.isJsonObject) throw ApiError(400, "Se esperaba un objeto JSON")
                    for ((k, v) in json.asJsonObject.entrySet()) {
                        if (v.isJsonPrimitive) params[k] = v.asString else if (!v.isJsonNull) params[k] = v.toString()
                    }
                }
                body.isNotEmpty() -> params += decodeForm(body.toString(Charsets.UTF_8))
            }
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError(400, "Cuerpo de la petición inválido: ${e.message}")
        }
        return Req(params, files)
    }

    private fun decodeForm(raw: String): Map<String, String> = try {
        raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val i = pair.indexOf('=')
            val key = if (i < 0) pair else pair.substring(0, i)
            val value = if (i < 0) "" else pair.substring(i + 1)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
    } catch (e: IllegalArgumentException) {
        throw ApiError(400, "Codificación de formulario inválida")
    }

    private fun readMultipart(body: ByteArray, type: String, params: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        MultipartReader(body.toResponseBody(type.toMediaType())).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: continue
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val bytes = part.body.readByteArray()
                if (disposition.contains("filename=")) files[name] = bytes else params[name] = bytes.toString(Charsets.UTF_8)
            }
        }
    }

    // --- Helpers ---

    private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /** A JSON object from name/value pairs; a null value is written as JSON null. */
    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        for ((name, value) in fields) when (value) {
            null -> add(name, JsonNull.INSTANCE)
            is String -> addProperty(name, value)
            is Number -> addProperty(name, value)
            is Boolean -> addProperty(name, value)
            is JsonElement -> add(name, value)
            is List<*> -> add(name, JsonArray().apply { value.forEach { add(it as JsonElement) } })
            else -> addProperty(name, value.toString())
        }
    }

    private fun ok(vararg fields: Pair<String, Any?>) = obj("status" to "success", *fields)

    private fun errorBody(message: String) = obj("status" to "error", "message" to message)

    private fun userOrNull(id: Int?): User? = users.find { it.id == id }

    private fun user(id: Int, what: String = "Usuario"): User = userOrNull(id) ?: throw ApiError(404, "$what no encontrado")

    private fun post(id: Int): Post = posts.find { it.id == id } ?: throw ApiError(404, "Publicación no encontrada")

    private fun requireAdminRole(role: String) {
        if (role != "admin") throw ApiError(403, "Acceso denegado: se requiere rol de administrador")
    }

    private val byDate = compareBy<PrivateMessage>({ it.createdAt }, { it.id })

    // --- Login and registration ---

    private fun login(r: Req): JsonObject {
        val u = users.find { it.username == r.str("username") && it.password == r.str("password") }
            ?: throw ApiError(401, "Usuario o contraseña incorrectos")
        return ok("id" to u.id, "role" to u.role, "username" to u.username)
    }

    private fun loginGoogle(r: Req): JsonObject {
        val email = r.str("email").trim()
        if (email.isEmpty()) throw ApiError(400, "Falta el correo electrónico")
        val u = users.find { it.email.equals(email, ignoreCase = true) }
            ?: return obj("status" to "needs_registration", "email" to email, "nombre" to r.str("nombre"))
        return ok("id" to u.id, "role" to u.role, "username" to u.username)
    }

    private fun registerGoogleComplete(r: Req): JsonObject {
        // The app reads the message of these refusals only from a 2xx body, hence HTTP 200.
        val email = r.str("email").trim()
        val username = r.str("username").trim()
        if (r.str("terminos") != "1") throw ApiError(200, "Debes aceptar los términos y condiciones")
        if (email.isEmpty() || username.isEmpty()) throw ApiError(200, "El correo y el nombre de usuario son obligatorios")
        if (users.any { it.username.equals(username, ignoreCase = true) }) throw ApiError(200, "El nombre de usuario ya existe")
        if (users.any { it.email.equals(email, ignoreCase = true) }) throw ApiError(200, "El correo ya está registrado")
        val u = User(
            id = ++lastUserId, username = username, email = email, role = "general",
            nombreCompleto = r.str("nombre").trim(), rut = r.str("rut").trim(),
            direccionEnvio = r.str("direccion").trim(), chatRulesAccepted = 0, createdAt = now(),
        )
        users += u
        return ok("id" to u.id, "username" to u.username, "role" to u.role)
    }

    // --- Private messages ---

    private fun inbox(r: Req): JsonObject {
        val me = r.int("user_id")
        val latest = privateMessages.filter { it.receiverId == me }
            .groupBy { it.senderId }.values
            .map { it.maxWith(byDate) }
            .sortedWith(byDate.reversed())
        return ok("messages" to latest.map { m ->
            val sender = userOrNull(m.senderId)
            obj(
                "id" to m.id, "sender_id" to m.senderId,
                "sender_name" to (sender?.username ?: "Usuario desconocido"), "sender_avatar" to sender?.avatarPath,
                "message_text" to m.messageText, "created_at" to m.createdAt, "is_read" to m.isRead,
            )
        })
    }

    private fun markRead(r: Req): JsonObject {
        val target = privateMessages.find { it.id == r.int("message_id") } ?: throw ApiError(404, "Mensaje no encontrado")
        // Reading a message reads the whole chat up to it: every earlier one from the same sender.
        val marked = privateMessages.filter {
            it.senderId == target.senderId && it.receiverId == target.receiverId && !it.isRead && byDate.compare(it, target) <= 0
        }
        marked.forEach { it.isRead = true }
        return ok("message_id" to target.id, "marked" to marked.size)
    }

    private fun sendPrivateMessage(r: Req): JsonObject {
        val sender = user(r.int("sender_id"), "Remitente")
        if (sender.banned) throw ApiError(403, "Tu cuenta está suspendida y no puede enviar mensajes")
        val receiver = user(r.int("receiver_id"), "Destinatario")
        val text = r.str("message")
        if (text.isBlank()) throw ApiError(400, "El mensaje no puede estar vacío")
        val m = PrivateMessage(++lastMessageId, sender.id, receiver.id, text, now(), isRead = false)
        privateMessages += m
        return ok("id" to m.id, "created_at" to m.createdAt)
    }

    private fun between(m: PrivateMessage, a: Int, b: Int) =
        (m.senderId == a && m.receiverId == b) || (m.senderId == b && m.receiverId == a)

    private fun conversation(r: Req): JsonObject {
        val me = r.int("my_id")
        val other = r.int("other_id")
        val history = privateMessages.filter { between(it, me, other) }.sortedWith(byDate)
        return ok("history" to history.map { m ->
            obj(
                "id" to m.id, "sender_id" to m.senderId, "receiver_id" to m.receiverId,
                "message_text" to m.messageText, "created_at" to m.createdAt,
            )
        })
    }

    private fun deleteConversation(r: Req): JsonObject {
        val me = r.int("my_id")
        val other = r.int("other_id")
        val before = privateMessages.size
        privateMessages.removeAll { between(it, me, other) }
        return ok("deleted" to before - privateMessages.size)
    }

    private fun checkUnread(r: Req): JsonObject {
        val me = r.int("user_id")
        return ok("unread_count" to privateMessages.count { it.receiverId == me && !it.isRead })
    }

    // --- Profiles and followers ---

    private fun profile(r: Req): JsonObject {
        val u = user(r.int("user_id"))
        val viewer = r.intOrNull("viewer_id")
        return ok("user" to obj(
            "id" to u.id, "username" to u.username, "email" to u.email, "role" to u.role,
            "nombre_completo" to u.nombreCompleto, "rut" to u.rut, "telefono_principal" to u.telefonoPrincipal,
            "direccion_envio" to u.direccionEnvio, "pais_origen" to u.paisOrigen, "region" to u.region,
            "fecha_nacimiento" to u.fechaNacimiento, "sexo" to u.sexo, "profesion" to u.profesion,
            "sobre_mi" to u.sobreMi, "telefono_publico" to u.telefonoPublico, "email_publico" to u.emailPublico,
            "avatar_path" to u.avatarPath, "selected_badge" to u.selectedBadge,
            "chat_rules_accepted" to u.chatRulesAccepted, "created_at" to u.createdAt,
            "followers_count" to follows.count { it.followedId == u.id },
            "following_count" to follows.count { it.followerId == u.id },
            "is_following" to (viewer != null && follows.any { it.followerId == viewer && it.followedId == u.id }),
        ))
    }

    private fun updateProfile(r: Req): JsonObject {
        val u = user(r.int("user_id"))
        val nombre = r.str("nombre_completo").trim()
        val direccion = r.str("direccion").trim()
        if (nombre.isEmpty() || direccion.isEmpty()) throw ApiError(400, "El nombre completo y la dirección son obligatorios")
        u.nombreCompleto = nombre
        u.telefonoPrincipal = r.str("telefono").trim()
        u.direccionEnvio = direccion
        u.paisOrigen = r.str("pais").trim()
        u.region = r.str("region").trim()
        u.fechaNacimiento = r.str("fecha_nacimiento").trim()
        u.sexo = r.str("sexo").trim()
        u.profesion = r.str("profesion").trim()
        u.sobreMi = r.str("sobre_mi").trim()
        u.telefonoPublico = r.str("telefono_publico").trim()
        u.emailPublico = r.str("email_publico").trim()
        r.files["avatar"]?.let { bytes ->
            val path = "uploads/avatars/user_${u.id}_${++avatarCount}.jpg"
            uploads[path] = bytes
            u.avatarPath = path
        }
        return ok("avatar_path" to u.avatarPath)
    }

    private fun acceptRules(r: Req): JsonObject {
        val u = user(r.int("user_id"))
        u.chatRulesAccepted = 1
        return ok("chat_rules_accepted" to u.chatRulesAccepted)
    }

    private fun followers(r: Req): JsonObject {
        val u = user(r.int("user_id"))
        val list = follows.filter { it.followedId == u.id }.mapNotNull { userOrNull(it.followerId) }.sortedBy { it.id }
        return ok("followers" to list.map { f ->
            obj(
                "id" to f.id, "username" to f.username, "nombre_completo" to f.nombreCompleto,
                "pais_origen" to f.paisOrigen, "avatar_path" to f.avatarPath,
            )
        })
    }

    // --- Live chat ---

    private fun chatMessagesSince(r: Req): JsonObject {
        val lastId = r.intOrNull("last_id") ?: 0
        val list = chatMessages.filter { it.id > lastId }.sortedBy { it.id }
        return ok("messages" to list.map { m ->
            obj(
                "id" to m.id, "user_id" to m.userId, "username" to m.username, "message_content" to m.messageContent,
                "avatar_path" to userOrNull(m.userId)?.avatarPath, "created_at" to m.createdAt,
            )
        })
    }

    private fun sendChatMessage(r: Req): JsonObject {
        val uid = r.int("user_id")
        val u = userOrNull(uid)
        if (u?.banned == true) throw ApiError(403, "Tu cuenta está suspendida y no puede escribir en el chat")
        val text = r.str("message")
        if (text.isBlank()) throw ApiError(400, "El mensaje no puede estar vacío")
        val name = u?.username ?: r.str("username").ifBlank { "Anónimo" }
        val m = ChatMessage(++lastChatId, uid, name, text, now())
        chatMessages += m
        return ok("id" to m.id, "created_at" to m.createdAt)
    }

    // --- Maia, the assistant ---

    private fun maiaHistoryOf(r: Req): JsonObject {
        val list = maiaHistory[r.int("user_id")].orEmpty()
        return ok("messages" to list.map { obj("text" to it.text, "isSentByUser" to it.isSentByUser) })
    }

    private fun chatMaia(r: Req): JsonObject {
        val uid = r.intOrNull("user_id") ?: 0
        val message = r.str("message").trim()
        if (message.isEmpty()) throw ApiError(400, "El mensaje para Maia está vacío")
        val reply = maiaReply(message)
        val history = maiaHistory.getOrPut(uid) { mutableListOf() }
        history += MaiaEntry(message, true)
        history += MaiaEntry(reply, false)
        return ok("reply" to reply)
    }

    /** The one plain part of the stand-in: a reply built from the message and a keyword tip. */
    private fun maiaReply(message: String): String {
        val m = message.lowercase()
        val tip = when {
            "varroa" in m -> "Para la varroa, mide la infestación con el frasco de alcohol y trata con ácido oxálico cuando no haya alzas melarias."
            "miel" in m -> "Cosecha la miel cuando al menos el 80% de los marcos estén operculados; así tendrá la humedad correcta."
            "reina" in m -> "Si en una semana no ves huevos ni larvas jóvenes, revisa si la colmena perdió a su reina."
            "enjambre" in m -> "Para evitar enjambrazones, agrega alzas a tiempo y revisa las celdas reales cada 7 a 10 días."
            else -> "Un consejo general: revisa tus colmenas cada 7 a 10 días en temporada y anota lo que observas."
        }
        return "Maia: recibí tu mensaje \"$message\". $tip"
    }

    // --- Education ---

    private fun education(r: Req): JsonObject {
        val list = articles.sortedWith(compareByDescending<Article> { it.createdAt }.thenByDescending { it.id })
        return ok("articles" to list.map { a ->
            obj(
                "id" to a.id, "title" to a.title, "author" to a.author, "introduction" to a.introduction,
                "content" to a.content, "card_image_path" to a.cardImagePath, "created_at" to a.createdAt,
            )
        })
    }

    private fun createEducation(r: Req): JsonObject {
        val u = userOrNull(r.intOrNull("user_id"))
        if (u?.role != "admin") throw ApiError(403, "Solo un administrador puede publicar contenido educativo")
        val title = r.str("title").trim()
        val content = r.str("content").trim()
        if (title.isEmpty() || content.isEmpty()) throw ApiError(400, "El título y el contenido son obligatorios")
        val id = ++lastArticleId
        val image = r.files["image"]?.let { bytes -> "uploads/edu/edu_$id.jpg".also { uploads[it] = bytes } }
        val a = Article(id, title, r.str("author").trim().ifEmpty { u.username }, r.str("introduction").trim(), content, image, now())
        articles += a
        return ok("id" to a.id, "card_image_path" to a.cardImagePath)
    }

    // --- Forum ---

    private fun likes(postId: Int) = reactions.count { it.postId == postId && it.type == "like" }

    private fun dislikes(postId: Int) = reactions.count { it.postId == postId && it.type == "dislike" }

    private fun forum(r: Req): JsonObject {
        val category = r.str("category").trim()
        val viewer = r.intOrNull("user_id") ?: 0
        val list = posts.filter { category.isEmpty() || it.category == category }
            .sortedWith(compareByDescending<Post> { it.createdAt }.thenByDescending { it.id })
        return ok("posts" to list.map { p ->
            val author = userOrNull(p.userId)
            val mine = reactions.find { it.postId == p.id && it.userId == viewer }?.type
            obj(
                "id" to p.id, "user_id" to p.userId, "title" to p.title, "content" to p.content,
                "category" to p.category, "username" to (author?.username ?: "Usuario eliminado"),
                "created_at" to p.createdAt, "image_path" to p.imagePath, "user_avatar" to author?.avatarPath,
                "likes" to likes(p.id), "dislikes" to dislikes(p.id), "comments_count" to comments.count { it.postId == p.id },
                "is_liked" to (mine == "like"), "is_disliked" to (mine == "dislike"),
                "selected_badge" to (author?.selectedBadge ?: ""),
            )
        })
    }

    private fun forumReaction(r: Req): JsonObject {
        val type = r.str("type")
        if (type != "like" && type != "dislike") throw ApiError(400, "Tipo de reacción no válido: '$type'")
        val p = post(r.int("post_id"))
        val u = user(r.int("user_id"))
        // Same toggle as the app's buttons: the same type again clears, the other type replaces.
        val existing = reactions.find { it.postId == p.id && it.userId == u.id }
        when {
            existing == null -> reactions += Reaction(u.id, p.id, type)
            existing.type == type -> reactions.remove(existing)
            else -> existing.type = type
        }
        val mine = reactions.find { it.postId == p.id && it.userId == u.id }?.type
        return ok("likes" to likes(p.id), "dislikes" to dislikes(p.id), "is_liked" to (mine == "like"), "is_disliked" to (mine == "dislike"))
    }

    private fun deletePost(r: Req): JsonObject {
        requireAdminRole(userOrNull(r.intOrNull("user_id"))?.role ?: "")
        val p = post(r.int("post_id"))
        posts.remove(p)
        reactions.removeAll { it.postId == p.id }
        comments.removeAll { it.postId == p.id }
        return ok("post_id" to p.id)
    }

    private fun commentJson(c: Comment) = obj(
        "id" to c.id, "post_id" to c.postId, "user_id" to c.userId,
        "username" to (userOrNull(c.userId)?.username ?: "Usuario eliminado"),
        "comment" to c.comment, "created_at" to c.createdAt,
    )

    private fun postComments(r: Req): JsonObject {
        val p = post(r.int("post_id"))
        val list = comments.filter { it.postId == p.id }.sortedWith(compareBy({ it.createdAt }, { it.id }))
        return ok("comments" to list.map(::commentJson))
    }

    private fun forumComment(r: Req): JsonObject {
        val text = r.str("comment").trim()
        if (text.isEmpty()) throw ApiError(400, "El comentario no puede estar vacío")
        val p = post(r.int("post_id"))
        val u = user(r.int("user_id"))
        val c = Comment(++lastCommentId, p.id, u.id, text, now())
        comments += c
        return ok("id" to c.id, "comment_data" to commentJson(c))
    }

    // --- Administration (the app sends its own role; only "admin" is let through) ---

    private fun adminUsers(r: Req): JsonObject {
        requireAdminRole(r.str("role"))
        return ok("users" to users.sortedBy { it.id }.map { u ->
            obj("id" to u.id, "username" to u.username, "email" to u.email, "role" to u.role, "created_at" to u.createdAt)
        })
    }

    private fun adminUpdateRole(r: Req): JsonObject {
        requireAdminRole(r.str("admin_role"))
        val newRole = r.str("new_role")
        if (newRole !in setOf("admin", "general", "apicultor", "profesional")) throw ApiError(400, "Rol no válido: '$newRole'")
        val u = user(r.int("target_user_id"))
        u.role = newRole
        return ok("id" to u.id, "role" to u.role)
    }

    private fun adminDeleteUser(r: Req): JsonObject {
        requireAdminRole(r.str("admin_role"))
        val u = user(r.int("target_user_id"))
        val ownPosts = posts.filter { it.userId == u.id }.map { it.id }.toSet()
        users.remove(u)
        privateMessages.removeAll { it.senderId == u.id || it.receiverId == u.id }
        follows.removeAll { it.followerId == u.id || it.followedId == u.id }
        chatMessages.removeAll { it.userId == u.id }
        posts.removeAll { it.id in ownPosts }
        reactions.removeAll { it.userId == u.id || it.postId in ownPosts }
        comments.removeAll { it.userId == u.id || it.postId in ownPosts }
        maiaHistory.remove(u.id)
        return ok("deleted_user_id" to u.id)
    }

    private fun adminClearChat(r: Req): JsonObject {
        requireAdminRole(r.str("admin_role"))
        val removed = chatMessages.size
        chatMessages.clear()
        return ok("deleted" to removed)
    }
}

/** Runs the stand-in on its own: args[0] = port (default 8080), args[1] = seed file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val seed = File(args.getOrNull(1) ?: "stubs/backend/seed.json")
    val backend = StubBackend(seed).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    println("StubBackend escuchando en ${backend.baseUrl}")
}

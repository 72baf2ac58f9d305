/*
 * Accepts HTTP proxy clients on a fixed local port and, for each connection, sends the traffic
 * either through a remote HTTP proxy or straight to the target, as the PAC check on the host
 * decides. start() opens the listening socket and launches an accept loop in a shared IO scope.
 * Each client gets its own coroutine, which parses the request line and headers and then takes
 * either the CONNECT tunnel path or the plain HTTP path. Both paths end by copying bytes both ways
 * with relay() until a side closes or times out. The isRunning flag is read by the accept loop and
 * every relay loop, so stop() ends all of them.
 */
package ru.ralsavik.dns.app.vpn

import android.net.VpnService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.network.PacParser
import timber.log.Timber

/**
 * LocalHttpProxyServer - Local HTTP proxy для маршрутизации трафика.
 * 
 * Слушает на локальном адресе (порт 18118) и направляет трафик либо на удалённый прокси,
 * либо напрямую в зависимости от PAC-правил.
 */
class LocalHttpProxyServer(
    private val vpnService: VpnService,
    private val remoteProxyHost: String,
    private val remoteProxyPort: Int,
    private var pacPatterns: List<Regex>
) {

    companion object {
        private const val TAG = "LocalHttpProxy"
        /**
         * Fixed listening port, also reported by getLocalPort(); if it is already bound, start()
         * fails and returns false.
         */
        private const val LOCAL_PORT = 18118
        /**
         * Milliseconds allowed for connect() to the remote proxy or the target.
         */
        private const val CONNECT_TIMEOUT = 15000
        /**
         * Read timeout in milliseconds on outgoing sockets; a target-to-client relay that gets no
         * data for 30 s gets a timeout exception, which ends that direction.
         */
        private const val READ_TIMEOUT = 30000
        /**
         * Read timeout in milliseconds on client sockets, so an idle client-to-target relay ends
         * after 60 s.
         */
        private const val SO_TIMEOUT = 60000
        /**
         * Bytes read per relay iteration; each chunk is written and flushed at once.
         */
        private const val BUFFER_SIZE = 16384
    }

    /**
     * Null before start() and after stop(); the accept loop breaks when it sees null here.
     */
    private var serverSocket: ServerSocket? = null
    private val isRunning = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the accept loop or other
     * clients.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Returns true when already running or when the socket opens. Returns false only when opening
     * the socket throws, and then isRunning stays false.
     */
    fun start(): Boolean {
        if (isRunning.get()) {
            Timber.w("$TAG: Сервер уже запущен")
            return true
        }

        return try {
            // Backlog of 50 pending connections.
            serverSocket = ServerSocket(LOCAL_PORT, 50, InetAddress.getByName(""))
            // Set before launching the loop, because acceptConnections() exits at once while the
            // flag is false.
            isRunning.set(true)
            Timber.i("$TAG: Локальный прокси запущен (${pacPatterns.size} правил)")
            scope.launch { acceptConnections() }
            true
        } catch (e: Exception) {
            Timber.e(e, "$TAG: ❌ Ошибка запуска")
            false
        }
    }

    fun stop() {
        if (!isRunning.get()) {
            Timber.d("$TAG: Сервер уже остановлен")
            return
        }

        // Clearing the flag first makes the accept and relay loops exit on their next check. It
        // also stops the accept loop from logging the exception that closing the socket causes.
        isRunning.set(false)
        // Отменяются только дочерние задачи: scope остаётся рабочим, и новый start()
        // снова принимает соединения
        scope.coroutineContext.cancelChildren()
        // A blocked accept() does not react to coroutine cancellation; closing the socket makes it
        // throw, so the loop wakes up and sees the cleared flag.
        try { serverSocket?.close() } catch (e: Exception) { Timber.w(e, "$TAG: Ошибка закрытия серверного сокета") }
        serverSocket = null
        Timber.i("$TAG: Локальный прокси остановлен")
    }

    /**
     * Runs until stop(); accept errors while running are logged, and the loop goes on to the next
     * connection.
     */
    private suspend fun acceptConnections() = withContext(Dispatchers.IO) {
        while (isRunning.get()) {
            try {
                val clientSocket = serverSocket?.accept() ?: break
                // Each client runs in its own child coroutine, so a slow connection does not hold
                // up accepting others.
                scope.launch { handleClient(clientSocket) }
            } catch (e: Exception) {
                if (isRunning.get()) {
                    Timber.e(e, "$TAG: Ошибка приёма соединения")
                }
            }
        }
    }

    /**
     * Reads one request head and dispatches it; any exception closes the client socket. Malformed
     * input gets a 400 and a close, and end of stream before the request line only closes.
     */
    private suspend fun handleClient(clientSocket: Socket) = withContext(Dispatchers.IO) {
        try {
            clientSocket.soTimeout = SO_TIMEOUT
            // TCP keep-alive для длинных соединений
            clientSocket.keepAlive = true
            clientSocket.tcpNoDelay = true

            // Заголовки читаются побайтно из этого же потока, поэтому байты после них
            // (тело запроса, начало TLS) остаются в нём и уходят при пересылке.
            val input = clientSocket.getInputStream().buffered()
            val output = clientSocket.getOutputStream()
            
            // Читаем первую строку запроса
            val requestLine = readLine(input) ?: run {
                clientSocket.close()
                return@withContext
            }
            
            // Парсим запрос
            val parts = requestLine.split(" ")
            if (parts.size < 2) {
                sendError(output, "400 Bad Request")
                clientSocket.close()
                return@withContext
            }
            
            val method = parts[0]
            val url = parts[1]
            
            // Читаем заголовки
            val headers = LinkedHashMap<String, String>()
            var line: String?
            while (readLine(input).also { line = it } != null && line!!.isNotBlank()) {
                val colonIndex = line!!.indexOf(':')
                if (colonIndex > 0) {
                    val key = line!!.substring(0, colonIndex).trim().lowercase()
                    val value = line!!.substring(colonIndex + 1).trim()
                    headers[key] = value
                }
            }
            
            // Извлекаем хост из URL или заголовка Host
            val host = extractHost(url, headers) ?: run {
                sendError(output, "400 Bad Request: No Host")
                clientSocket.close()
                return@withContext
            }
            
            // Проверяем, нужно ли через прокси
            val useProxy = PacParser.shouldProxy(host, pacPatterns)
            
            if (method == "CONNECT") {
                // HTTPS туннель - CONNECT метод
                handleConnect(clientSocket, url, useProxy, input, output)
            } else {
                // HTTP запрос - пересылаем
                handleHttpRequest(clientSocket, requestLine, headers, useProxy, input, output)
            }
            
        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка обработки клиента")
            try { clientSocket.close() } catch (e: Exception) { }
        }
    }

    private fun extractHost(url: String, headers: Map<String, String>): String? {
        // Сначала берём хост из заголовка Host.
        val hostFromHeader = headers["host"]?.takeIf { it.isNotBlank() }
        if (hostFromHeader != null) {
            return hostFromHeader.split(":")[0]
        }
        
        // Если URL — полный HTTP URL (не CONNECT)
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                val start = url.indexOf("://") + 3
                // indexOf gives -1 when no path follows, and then everything after the scheme is
                // the host part.
                val end = url.indexOf('/', start)
                val hostPart = if (end > 0) url.substring(start, end) else url.substring(start)
                return hostPart.split(":")[0]
            } catch (e: Exception) {
                Timber.w(e, "$TAG: Ошибка парсинга URL: $url")
            }
        }
        
        // Последнее — если URL содержит host:port напрямую (CONNECT-путь без заголовка)
        return url.split(":")[0]
    }

    private suspend fun handleConnect(
        clientSocket: Socket,
        targetHostPort: String,
        useProxy: Boolean,
        clientInput: InputStream,
        clientOutput: OutputStream
    ) = withContext(Dispatchers.IO) {
        // The port defaults to 443 when it is missing or not a number: "a.b" gives (a.b, 443),
        // "a.b:8443" gives (a.b, 8443).
        val (targetHost, targetPort) = targetHostPort.split(":").let {
            it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 443)
        }
        
        val targetSocket = Socket()
        try {
            var targetInput: InputStream? = null
            // Stays null on the direct path, where relay reads the socket stream itself.
            if (useProxy) {
                // Подключаемся к удалённому HTTP-прокси
                targetSocket.keepAlive = true
                targetSocket.tcpNoDelay = true
                targetSocket.soTimeout = READ_TIMEOUT
                // protect() до connect()
                vpnService.protect(targetSocket)
                targetSocket.connect(InetSocketAddress(remoteProxyHost, remoteProxyPort), CONNECT_TIMEOUT)
                
                // Отправляем CONNECT к удалённому прокси
                val connectRequest = "CONNECT $targetHost:$targetPort HTTP/1.1\r\nHost: $targetHost:$targetPort\r\n\r\n"
                targetSocket.getOutputStream().write(connectRequest.toByteArray())
                targetSocket.getOutputStream().flush()

                // Читаем ответ прокси (ожидаем HTTP 200 Connection Established)
                val proxyInput = targetSocket.getInputStream().buffered()
                targetInput = proxyInput
                val firstLine = readLine(proxyInput)
                
                // Any first line containing 200 counts as success; otherwise the thrown exception
                // reaches the outer catch, which sends 502 to the client.
                if (firstLine == null || !firstLine.contains("200")) {
                    targetSocket.close()
                    throw IOException("Прокси отклонил: $firstLine")
                }
                // Дочитываем остальные заголовки ответа прокси (до пустой строки)
                while (readLine(proxyInput)?.isNotBlank() == true) { /* skip headers */ }
            } else {
                // Прямое подключение к целевому серверу
                targetSocket.keepAlive = true
                targetSocket.tcpNoDelay = true
                targetSocket.soTimeout = READ_TIMEOUT
                vpnService.protect(targetSocket)
                targetSocket.connect(InetSocketAddress(targetHost, targetPort), CONNECT_TIMEOUT)
            }
            
            // Отправляем 200 клиенту
            clientOutput.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            clientOutput.flush()
            
            // Начинаем пересылку данных
            val clientToTarget = async { relay(clientInput, targetSocket.getOutputStream(), "Client->Target", targetHost) }
            val targetToClient = async { relay(targetInput ?: targetSocket.getInputStream(), clientSocket.getOutputStream(), "Target->Client", targetHost) }

            try { awaitAll(clientToTarget, targetToClient) } catch (e: Exception) { /* closed */ }

            // Runs after both relays finish; each socket has its own try, so a failure on the
            // target does not skip closing the client.
            try {
                targetSocket.shutdownInput()
                targetSocket.shutdownOutput()
                targetSocket.close()
            } catch (e: Exception) { }
            try {
                clientSocket.shutdownInput()
                clientSocket.shutdownOutput()
                clientSocket.close()
            } catch (e: Exception) { }
        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка CONNECT к $targetHost")
            try {
                targetSocket.close()
                sendError(clientOutput, "502 Bad Gateway")
                clientSocket.close()
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Connects either to the remote proxy or to the Host header's host and port (80 by default),
     * sends the parsed head again, then relays raw bytes both ways. After the head nothing is
     * parsed, so a body and any later requests on the same client connection go to the same
     * target.
     */
    private suspend fun handleHttpRequest(
        clientSocket: Socket,
        requestLine: String,
        headers: Map<String, String>,
        useProxy: Boolean,
        clientInput: InputStream,
        clientOutput: OutputStream
    ) = withContext(Dispatchers.IO) {
        val targetSocket = Socket()
        try {
            val host = headers["host"]?.split(":")?.get(0) ?: run {
                sendError(clientOutput, "400 Bad Request: No Host")
                clientSocket.close()
                return@withContext
            }
            val port = headers["host"]?.split(":")?.getOrNull(1)?.toIntOrNull() ?: 80
            
            if (useProxy) {
                // keepAlive для HTTP-соединений (аналогично CONNECT)
                targetSocket.keepAlive = true
                targetSocket.tcpNoDelay = true
                targetSocket.soTimeout = READ_TIMEOUT
                vpnService.protect(targetSocket)
                targetSocket.connect(InetSocketAddress(remoteProxyHost, remoteProxyPort), CONNECT_TIMEOUT)
            } else {
                targetSocket.keepAlive = true
                targetSocket.tcpNoDelay = true
                targetSocket.soTimeout = READ_TIMEOUT
                vpnService.protect(targetSocket)
                targetSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT)
            }
            
            // Пересылаем оригинальный запрос
            val targetOutput = targetSocket.getOutputStream()
            // The original request line is sent unchanged to whichever endpoint was chosen.
            targetOutput.write((requestLine + "\r\n").toByteArray())
            // Header names go out lowercased, as stored.
            for ((key, value) in headers) {
                targetOutput.write("$key: $value\r\n".toByteArray())
            }
            targetOutput.write("\r\n".toByteArray())
            targetOutput.flush()
            
            // Пересылаем ответ обратно клиенту
            val clientToTarget = async { relay(clientInput, targetOutput, "Client->Target", host) }
            val targetToClient = async { relay(targetSocket.getInputStream(), clientOutput, "Target->Client", host) }

            try { awaitAll(clientToTarget, targetToClient) } catch (e: Exception) { /* closed */ }

            try {
                targetSocket.close()
                clientSocket.close()
            } catch (e: Exception) { }
        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка HTTP-запроса")
            try {
                targetSocket.close()
                sendError(clientOutput, "502 Bad Gateway")
                clientSocket.close()
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Copies until end of stream, until any read or write exception (socket timeouts included), or
     * until isRunning turns false between reads. Exceptions end the copy silently and do not reach
     * the caller.
     */
    private suspend fun relay(input: InputStream, output: OutputStream, direction: String, host: String) =
        withContext(Dispatchers.IO) {
            val buffer = ByteArray(BUFFER_SIZE)
            try {
                while (isRunning.get()) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead == -1) break
                    output.write(buffer, 0, bytesRead)
                    output.flush()
                }
            } catch (e: Exception) {
            }
        }

    /**
     * Читает из потока строку до LF по одному байту, так что следующие байты остаются в потоке;
     * CR в конце отбрасывается. Возвращает null, если поток закончился до первого байта.
     */
    private fun readLine(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) {
                // Bytes read before end of stream with no LF after them are still returned as a
                // last line.
                if (bytes.size() == 0) return null
                break
            }
            if (b == '\n'.code) break
            bytes.write(b)
        }
        // ISO-8859-1 maps each byte to one char, so no input fails to decode.
        return bytes.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
    }

    private fun sendError(output: OutputStream, error: String) {
        try {
            // The status text goes straight into the status line; Content-Length 0 and Connection:
            // close tell the client that no body follows.
            val response = "HTTP/1.1 $error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            output.write(response.toByteArray())
            output.flush()
        } catch (ignored: Exception) {}
    }

    private fun sendBlockedResponse(output: OutputStream) {
        val response = "HTTP/1.1 403 Blocked by Ralsavik DNS\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        try {
            output.write(response.toByteArray())
            output.flush()
        } catch (ignored: Exception) {}
    }

    /**
     * Always the fixed constant, whether or not the server is running.
     */
    fun getLocalPort() = LOCAL_PORT

    fun updatePacPatterns(newPatterns: List<Regex>) {
        // Only connections whose PAC check runs after this assignment use the new list;
        // connections already routed keep their choice.
        this.pacPatterns = newPatterns
        Timber.i("$TAG: PAC-паттерны обновлены: ${newPatterns.size} правил")
    }
}

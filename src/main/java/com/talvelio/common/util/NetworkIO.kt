/*
 * Runs one HTTP request with retries, either on a new thread or on the calling thread. It can send
 * a JSON body or a multipart upload of a file or stream, and can read the response into memory or
 * into a file. Settings live in the constructor properties: Create builds the runner closure and
 * Start runs it. Each attempt opens a fresh connection, merges the user base headers with
 * AddHeader headers, writes the body, reads the response, runs onPostProcessTask and then checks
 * the status code; any exception moves on to the next attempt. Progress and the final result go to
 * onProgress and onFinish, which are posted to the main looper when the object was built on the
 * main thread.
 */
package com.talvelio.common.util

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.URLUtil
import com.exception.ELog
import com.exception.EelException
import com.manage.UserAccountManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Holds every setting for one request; onCreateJson, onCreateFile and onPostProcessTask run on the
 * thread that runs the runner, while onProgress and onFinish go through handler when it exists.
 */
class NetworkIO(
    private val jobTitle: String,
    private val api: String,
    private val method: String,
    var returnType: Int = RETURN_NONE,
    var outputFilePath: String? = File(ZApplication.appContext.filesDir, "temp").absolutePath,
    var retryCount: Int = 1,
    var timeout: Int = 12000,
    var verbose: Boolean = true,
    var getParameters: Map<String, Any>? = null,
    var file: File? = null,
    var json: JSONObject? = null,
    var stream: Pair<InputStream, String>? = null,
    var onCreateJson: (() -> JSONObject?)? = null,
    var onCreateFile: (() -> File)? = null,
    var onPostProcessTask: ((ByteArray) -> Unit)? = null,
    var onProgress: ((Int, Int, String?) -> Unit)? = null,
    var onFinish: ((Boolean, ByteArray) -> Unit)? = null,
    private val headers: MutableMap<String, String> = HashMap()
)
{
    /**
     * RETURN_NONE skips reading the response, RETURN_BYTE_ARRAY passes the body to the callbacks,
     * and RETURN_FILE writes the body to outputFilePath and passes that path's bytes instead.
     */
    companion object
    {
        val RETURN_NONE = 0
        val RETURN_BYTE_ARRAY = 1
        val RETURN_FILE = 2
    }

    /**
     * A header added here replaces a user base header of the same name, because the right side of
     * the map plus wins on duplicate keys.
     */
    fun AddHeader(key: String, value: String)
    {
        this.headers[key] = value
    }

    /**
     * Set both together for RETURN_FILE, since the runner dereferences outputFilePath with a
     * non-null assertion.
     */
    fun SetReturnType(returnType: Int, filePath: String)
    {
        this.returnType = returnType
        this.outputFilePath = filePath
    }

    /**
     * Assigned by Create, which Start always calls first.
     */
    private lateinit var runner: () -> Unit
    /**
     * Exists only when the object is built on the main thread, and that also decides whether Start
     * spawns a worker thread.
     */
    private val handler = if (Looper.myLooper() == Looper.getMainLooper()) Handler() else null
    /**
     * Chooses http in the GetApiUrl call and in log lines; a failed attempt that will be retried
     * sets it back to false.
     */
    private var useHttp = false

    /**
     * Posting keeps the callback on the main looper when a handler exists; otherwise it runs
     * inline on the current thread.
     */
    private fun RunOnProgress(i: Int, j: Int, s: String?)
    {
        if (onProgress != null)
        {
            if (handler != null)
                handler.post { onProgress?.invoke(i, j, s) }
            else
                onProgress?.invoke(i, j, s)
        }
    }

    /**
     * With no onFinish, a failure is only logged and a success passes silently.
     */
    private fun RunOnFinish(stat: Boolean, rs: ByteArray)
    {
        if (onFinish != null)
        {
            if (handler != null)
                handler.post { onFinish?.invoke(stat, rs) }
            else
                onFinish?.invoke(stat, rs)
        }
        else if (!stat)
            ELog.Log("*** no onFinish supported and io failed on $jobTitle ***")
    }

    /**
     * Returns the started thread so the caller can join or interrupt it; the interrupt checks in
     * the runner turn an interrupt into a failed attempt. Without a handler the runner blocks the
     * caller and null is returned.
     */
    fun Start(useDaemonMode: Boolean = false): Thread?
    {
        this.Create()
        return if (handler != null)
        {
            val t = Thread { this.runner() }
            t.isDaemon = useDaemonMode
            t.start()
            t
        } else
        {
            if (useDaemonMode)
            {
                assert(false)
            }
            this.runner()
            null
        }
    }

    /**
     * The closure reads the properties when it runs, not when it is built, so settings changed
     * between Create and the run still take effect.
     */
    fun Create()
    {
        this.runner = {
            var readbytes = "nothing recived from server on $jobTitle".toByteArray()
            var stat = false

            // retryCount is re-read each round because an EOF error may raise it
            var retry = 1
            while (retry <= retryCount)
            {
                // Reset on each attempt so text from a failed earlier attempt is not passed on as
                // the result.
                readbytes = "nothing recived from server on $jobTitle".toByteArray()
                stat = false
                var urlConnection: HttpURLConnection? = null
                var input: InputStream? = null
                var fileOutputResult: File? = null
                var outputStreamResult: FileOutputStream? = null
                var dib: ByteArrayOutputStream? = null //data in byte
                val protocolName = if (useHttp) "http" else "https"
                try
                {
                    if (ZActivity.GetNetworkStat(ZApplication.appContext))
                    {
                        // A full valid URL is used as given; anything else is handed to
                        // ZApplication.GetApiUrl together with useHttp.
                        var url = if (!URLUtil.isValidUrl(api)) ZApplication.GetApiUrl(api, useHttp) else api
                        getParameters?.let {
                            if (it.isNotEmpty())
                            {
                                val builtUri = Uri.parse(url).buildUpon()
                                // For example, id to "5" and tag to listOf("a", "b") append
                                // id=5&tag[]=a&tag[]=b; a value that is neither a String nor a
                                // List of Strings throws on the cast and fails the attempt.
                                for ((key, value) in it)
                                {
                                    if (value is String)
                                        builtUri.appendQueryParameter(key, value)
                                    else
                                        for (item in value as List<*>)
                                            builtUri.appendQueryParameter("$key[]", item as String)
                                }
                                url = builtUri.build().toString()
                            }
                        }
                        val urlInfo = URL(url)
                        urlConnection = urlInfo.openConnection() as HttpURLConnection
                        urlConnection.requestMethod = method
                        urlConnection.useCaches = false
                        urlConnection.connectTimeout = timeout
                        urlConnection.readTimeout = timeout

                        val userBaseHeaders = UserAccountManager.GetUserBaseHeaders()
                        //adding user header
                        val mergedHeaders = userBaseHeaders+headers
                        mergedHeaders.forEach {
                            urlConnection.setRequestProperty(it.key, it.value)
                        }
                        // The response is opened only when something will be read from it.
                        urlConnection.doInput = returnType > RETURN_NONE

                        try
                        {
                            // These builders run again on every attempt, so each retry gets a
                            // freshly built body or file.
                            if (onCreateJson != null)
                                json = onCreateJson?.invoke()

                            if (onCreateFile != null)
                                this.file = onCreateFile?.invoke()

                            // A stream is read into memory once, so that its length is known and
                            // every attempt sends it whole from its start.
                            if (stream != null && stream!!.first !is ByteArrayInputStream)
                                stream = Pair(stream!!.first.use { it.readBytes() }.inputStream(), stream!!.second)
                            stream?.first?.reset()
                        }
                        catch (e: Exception)
                        {
                            ELog.Log("*** network io on pre process task error ***")
                            ELog.Log(EelException.GetErrorInfo(e))
                            throw e
                        }

                        // An empty JSON object counts as no body, and a non-empty JSON body takes
                        // precedence over file and stream.
                        if ((json == null || json!!.length() == 0) && file == null && stream == null) //nothing to send
                            urlConnection.setRequestProperty("Connection", "Close")
                        else
                        {
                            urlConnection.doOutput = true
                            var dos: DataOutputStream? = null
                            if (json != null && json!!.length() != 0)
                            {
                                urlConnection.setRequestProperty("Content-Type", "application/json")
                                urlConnection.setRequestProperty("Connection", "Close")
                                dos = DataOutputStream(urlConnection.outputStream)
                                dos.write(json!!.toString().toByteArray(charset("UTF-8")))
                            }
                            else //we need to send binary
                            {
                                urlConnection.setRequestProperty("Connection", "Keep-Alive")
                                urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data")
                                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*********")

                                // A stream upload is named from the pair's second value, so a pair
                                // with "jpg" is sent as temp.jpg.
                                val fileName = if (stream != null) "temp.${stream!!.second}" else file!!.name
                                val head = StringBuilder()
                                head.append("--*********\r\n")
                                head.append("Content-Disposition: form-data; name=\"uploadedFile\";filename=\"${fileName}\"\r\n")
                                head.append("\r\n")

                                val tail = StringBuilder()
                                tail.append("\r\n")
                                tail.append("--*********--\r\n")

                                // The first two attempts declare an exact length made of head plus
                                // tail plus the remaining body bytes; from the third attempt on,
                                // the body is sent in 1024-byte chunks instead.
                                if (retry <= 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                    urlConnection.setFixedLengthStreamingMode(head.length+tail.length+(stream?.first?.available()?:file!!.length().toInt()))
                                else
                                    urlConnection.setChunkedStreamingMode(1024)

                                dos = DataOutputStream(urlConnection.outputStream)
                                dos.writeBytes(head.toString())

                                val rs = stream?.first?:FileInputStream(file!!)
                                input = rs

                                // For a 2500-byte ByteArrayInputStream, the reads return 1024,
                                // 1024 and then 452 bytes, and progress is reported as 1024, 2048
                                // and 2500 of 2500, because progress is the total minus the bytes
                                // still available; the last read asks for zero bytes, returns 0
                                // and ends the loop.
                                var bufferSize = Math.min(rs.available(), 1024)
                                val buffer = ByteArray(bufferSize)
                                val fileSize = rs.available()
                                var length = rs.read(buffer, 0, bufferSize)
                                while (length > 0)
                                {
                                    if (Thread.interrupted())
                                        throw Exception("interrupted")
                                    dos.write(buffer, 0, length)
                                    val r = rs.available()
                                    bufferSize = Math.min(r, 1024)
                                    length = rs.read(buffer, 0, bufferSize)
                                    val progress = fileSize - r
                                    RunOnProgress(progress, fileSize, null)
                                }
                                dos.writeBytes(tail.toString())
                            }
                            dos?.flush()
                            dos?.close()
                        }

                        // Gives an interrupt one more chance to stop the job between upload and
                        // download.
                        if (Thread.interrupted())
                            throw Exception("interrupted")

                        if (returnType > RETURN_NONE)
                        {
                            // Here contentLength is -1 when the server sends no length, so callers
                            // may receive -1 as the maximum.
                            val progressMax = if (onProgress != null) urlConnection.contentLength else 0
                            var progress = 0

                            val igs = urlConnection.inputStream
                            // The body is unzipped here only when the server marks it as gzip.
                            val gis = if ("gzip" == urlConnection.contentEncoding)
                                    GZIPInputStream(igs)
                            else
                                igs

                            val buffer = ByteArray(10240);

                            if (returnType == RETURN_BYTE_ARRAY)
                                dib = ByteArrayOutputStream()

                            if (returnType == RETURN_FILE)
                            {
                                // The result bytes become the file path before reading starts; if
                                // the attempt fails, the partial file is deleted after the finally
                                // block.
                                fileOutputResult = File(outputFilePath!!)
                                outputStreamResult = FileOutputStream(fileOutputResult)
                                readbytes = fileOutputResult.absolutePath.toByteArray()
                            }

                            while (true)
                            {
                                when
                                {
                                    Thread.interrupted() -> throw Exception("interrupted")
                                }

                                // A return of -1 at end of stream, or 0, ends the read and fixes
                                // the result for RETURN_BYTE_ARRAY.
                                val l = gis.read(buffer)
                                if (l <= 0)
                                {
                                    readbytes = when (returnType)
                                    {
                                        RETURN_BYTE_ARRAY ->
                                        {
                                            dib!!.toByteArray()
                                        }
                                        else ->
                                        {
                                            readbytes
                                        }
                                    }
                                    break
                                }

                                dib?.write(buffer, 0, l)
                                outputStreamResult?.write(buffer, 0, l)
                                progress += l
                                // Download progress is reported only when no file was uploaded, so
                                // upload and download counts are never mixed for a file upload.
                                if (file == null)
                                    RunOnProgress(progress, progressMax, null)
                            }
                        }

                        try
                        {
                            // Runs before the status check, so it also sees error bodies; if it
                            // throws, the attempt fails and is retried like any other error.
                            onPostProcessTask?.invoke(readbytes)
                        }
                        catch (e: Exception)
                        {
                            ELog.Log("*** network io on post process error ***")
                            ELog.Log(EelException.GetErrorInfo(e))
                            throw e
                        }

                        // An error status fails the attempt also when no body was read.
                        if (urlConnection.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                            throw IOException("response " + urlConnection.responseCode)
                        // Reached only when every earlier step finished and the status was below
                        // 400.
                        stat = true
                        val statusLine = "network io successful %s job %s response %d\n"
                        ELog.Log(String.format(Locale.ENGLISH, statusLine, protocolName, jobTitle, urlConnection.responseCode))
                    }
                    else
                    {
                        throw RuntimeException("no network connection - stat")
                    }
                }
                catch (e: Exception)
                {
                    // An EOF on a job with a single try raises the limit to 3; the loop condition
                    // rereads retryCount, so attempts 2 and 3 follow.
                    if (e is EOFException && retryCount == 1)
                        retryCount = 3

                    // Only the last attempt puts the exception class name into the result that
                    // onFinish receives with false.
                    if (retry == retryCount)
                    {
                        readbytes = e.javaClass.name.toByteArray()
                        ELog.Log("***doing network io error on $protocolName job ${jobTitle} ***\n")
                        if (verbose)
                        {
                            ELog.Log(readbytes.toString(Charsets.UTF_8))
                            ELog.Log(EelException.GetErrorInfo(e))
                        }
                    }
                    else
                    {
                        // The next attempt builds its URL with https.
                        useHttp = false
                        ELog.Log(String.format("***doing network io error on %s job %s retry: %d ***\n", protocolName, jobTitle, retry))
                        if (verbose)
                        {
                            ELog.Log(readbytes.toString(Charsets.UTF_8))
                            ELog.Log(EelException.GetErrorInfo(e))
                        }
                    }
                }
                finally
                {
                    // Runs after every attempt; closing a ByteArrayInputStream has no effect, so
                    // the buffered upload stream can still be reset and sent again.
                    urlConnection?.disconnect()
                    try
                    {
                        outputStreamResult?.close()
                        input?.close()
                    } catch (e: IOException)
                    {
                    }
                }

                // Removes any partial download left by a failed attempt, so on failure no output
                // file is kept at outputFilePath.
                fileOutputResult?.let {
                    if (!stat && it.exists())
                        it.delete()
                }

                // A success ends the loop at once; otherwise the next attempt starts with the
                // counter raised by one.
                if (stat)
                    break
                retry++
            }

            RunOnFinish(stat, readbytes)
        }
    }
}

/*
 * Wraps a shared OkHttp client for form posts, multipart uploads, deletes, GETs, HEAD requests and
 * file downloads, all run synchronously so each call blocks the calling thread. The request
 * helpers build headers and bodies, and most calls then go through executeRequest. Text GETs go
 * through openStream, which records the response's Content-Encoding in a per-thread slot that
 * getAsString reads to choose gzip or plain decoding. Downloads stream through copyWithProgress,
 * which holds a static lock so only one copy runs at a time. A static cancel flag lets
 * cancelDownload and prepareDownload stop the running copy between chunks.
 */
package com.obvotra.components.network;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.obvotra.components.activities.ComponentsApplication;
import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpUtils {

    /**
     * copyWithProgress returns SUCCESSFUL, FAIL or CANCEL, and downloadFile passes that on or
     * replaces it with FAIL when an exception is thrown.
     */
    public static enum DownloadResult {
        SUCCESSFUL, FAIL, CANCEL, UNDEFINED
    }

    /**
     * Only used as the content type of the empty body sent when a form post or delete has no
     * parameter list.
     */
    public static final MediaType MEDIA_TYPE_MARKDOWN
            = MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * Set by cancelDownload and read between chunks by copyWithProgress, always under cancelLock.
     * It is cleared when a copy sees it, after each downloadFile that opts in, and by
     * prepareDownload.
     */
    private static boolean cancelRequested = false;

    private static final Object cancelLock = new Object();
    /**
     * Held for the whole copy loop in copyWithProgress, so copies from different threads run one
     * after another, and prepareDownload can wait on it until a running copy has finished.
     */
    private static final Object downloadLock = new Object();

    /**
     * A null map yields a bare builder; each entry is added with addHeader and written to the
     * debug log, values included.
     */
    private static Request.Builder buildRequestBuilder(Map<String, String> headers) {
        Request.Builder requestBuilder = new Request.Builder();

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                AppUtils.logDebug("HttpUtils", entry.getKey() + ": " + entry.getValue());
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return requestBuilder;
    }

    /**
     * OkHttp needs a non-null body for a POST, so a null list still produces an empty body rather
     * than none. Pairs with a null name or value are dropped without a log: [(a,1),(b,null)] sends
     * only a=1.
     */
    private static RequestBody buildFormBody(
            List<NameValuePair> mlNameValuePairs) {
        RequestBody body;
        if (mlNameValuePairs != null) {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            for (NameValuePair pair : mlNameValuePairs) {
                if (pair.getName() != null && pair.getValue() != null) {
                    formBodyBuilder.add(pair.getName(), pair.getValue());
                }
            }

            body = formBodyBuilder.build();
        } else {
            body = RequestBody.create(MEDIA_TYPE_MARKDOWN, "");
        }
        return body;
    }

    /**
     * Returns null when there is no listener, so the caller must use the unwrapped body in that
     * case. Example: 512 of 2048 bytes gives 25.0. An unknown total (-1) reports no progress.
     */
    private static ProgressRequestBody wrapWithProgress(
            final ProgressListener progress_listener, MultipartBody.Builder mpBuilder) {

        final ProgressRequestBody countingBody;

        if (progress_listener != null) {
            countingBody = new ProgressRequestBody(
                    mpBuilder.build(),
                    new ProgressRequestBody.Listener() {
                        @Override
                        public void onProgress(long bytesWritten, long contentLength) {
                            if (contentLength > 0) {
                                float percentage = 100f * bytesWritten / contentLength;

                                progress_listener.onProgress(percentage, true);
                            }
                        }
                    }
            );
        } else {
            countingBody = null;
        }

        return countingBody;
    }

    private static MultipartBody.Builder buildMultipartBody(List<NameValuePair> MLNameValuePairs) {
        MultipartBody.Builder mpBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (MLNameValuePairs != null) {
            for (int i = 0; i < MLNameValuePairs.size(); i++) {
                String param_name = MLNameValuePairs.get(i).getName();
                String param_value = MLNameValuePairs.get(i).getValue();
                if (param_name.equalsIgnoreCase("file")
                        || param_name.equalsIgnoreCase("image")
                        || param_name.equalsIgnoreCase("picture[file]")
                        || param_name.equalsIgnoreCase("user[image]")) {
                    // The file is read when the request body is written, not here; the image size
                    // lookup only feeds the debug log.
                    mpBuilder.addFormDataPart(param_name, param_value, RequestBody.create(MediaType.parse("image/*"), new File(param_value)));
                    Point image_size = ImageUtils.getImageSize(param_value);
                    if (image_size != null) {
                        AppUtils.logDebug("post", "image size w=" + image_size.x + " h=" + image_size.y);
                    }
                } else if (param_name.equalsIgnoreCase("video")) {
                    mpBuilder.addFormDataPart(param_name, param_value, RequestBody.create(MediaType.parse("video/*"), new File(param_value)));
                    AppUtils.logDebug("post", "video added to post " + param_value);
                    LogDialog.appendLog("video added to post " + param_value);
                } else if (param_name.equalsIgnoreCase("mask")) {
                    mpBuilder.addFormDataPart(param_name, param_value, RequestBody.create(MediaType.parse("image/png"), new File(param_value)));
                } else {
                    if (param_value != null) {
                        mpBuilder.addFormDataPart(param_name, param_value);
                        AppUtils.logDebug("post", "param_name: " + param_name + ", param_value: " + param_value);
                    } else {
                        AppUtils.logError("post", "empty param name: " + param_name + " value: " + param_value);
                    }
                }
            }
        }
        return mpBuilder;
    }

    /**
     * Returns null only when the call throws IOException. A response for which isSuccessful() is false is
     * logged as unexpected but still returned.
     */
    private static Response executeRequest(
            String tag, Request request, boolean follow_redirects) {

        OkHttpClient client = ComponentsApplication.getHttpClient(follow_redirects);

        Response response = null;
        try {
            AppUtils.logDebug("HttpUtils", tag + " " + request.url());
            AppUtils.logDebug("HttpUtils", "Method " + request.method());

            // execute() returns once the response headers arrive; the body is left unread and open
            // for whoever receives the response.
            response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                AppUtils.logError("HttpUtils", "Unexpected code " + response);
            }
            AppUtils.logDebug("HttpUtils", tag + " headers: " +
                    response.headers().toString());
            AppUtils.logDebug("HttpUtils", tag + " code: " + response.code());
            AppUtils.logDebug("HttpUtils", tag + " response: " + response.toString());

        } catch (IOException e) {
            AppUtils.logError("HttpUtils", "Error in " + tag + ", code: " + response);
            AppUtils.printStackTrace(e);
        }

        return response;
    }

    /**
     * The parameters travel as form fields in the DELETE request's body, not in the URL, and
     * redirects are followed.
     */
    public static HttpResponse delete(String delete_url,
                                                 List<NameValuePair> mlNameValuePairs,
                                                 Map<String, String> headers) {
        AppUtils.logDebug("server", "delete: " + delete_url);

        RequestBody formBody = buildFormBody(mlNameValuePairs);

        Request request = buildRequestBuilder(headers)
                .url(delete_url)
                .delete(formBody)
                .build();

        Response response = executeRequest("Delete", request, true);

        return new OkHttpResponse(response);
    }

    /**
     * Sends an empty url-encoded POST and follows redirects.
     */
    public static HttpResponse post(String post_url) {
        return postUrlEncoded(post_url, null, null, true);
    }

    public static HttpResponse post(String post_url, List<NameValuePair> mlNameValuePairs) {
        return post(post_url, mlNameValuePairs, null);
    }

    public static HttpResponse post(String post_url, List<NameValuePair> mlNameValuePairs,
                                    ProgressListener progress_listener) {
        return post(post_url, mlNameValuePairs, progress_listener, null);
    }

    public static HttpResponse post(String post_url, List<NameValuePair> mlNameValuePairs,
                                    ProgressListener progress_listener,
                                    Map<String, String> headers) {
        return post(post_url, mlNameValuePairs, progress_listener, headers, true, true);
    }

    /**
     * Always url-encoded, even with parameters, and redirects are not followed.
     */
    public static HttpResponse postSimple(String post_url, List<NameValuePair> mlNameValuePairs) {
        return post(post_url, mlNameValuePairs, null, null, false, false);
    }

    /**
     * Returns null without sending anything when AppConfig.apiLevel is 8 or lower. Multipart is
     * chosen only when multipart_only is true and the list is non-null. postSimple passes false
     * and so sends a form body, and a null list with multipart_only true also falls back to
     * url-encoded.
     */
    public static HttpResponse post(String post_url, List<NameValuePair> mlNameValuePairs,
                               final ProgressListener progress_listener,
                               Map<String, String> headers,
                               boolean multipart_only,
                               boolean follow_redirect) {
        HttpResponse mlResponse = null;

        if (AppConfig.apiLevel > 8) {
            if (multipart_only && mlNameValuePairs != null) {
                mlResponse = postMultipart(post_url, mlNameValuePairs, progress_listener, headers, follow_redirect);
            } else {
                mlResponse = postUrlEncoded(post_url, mlNameValuePairs, headers, follow_redirect);
            }
        }
        return mlResponse;
    }

    private static HttpResponse postUrlEncoded(String post_url,
                                          List<NameValuePair> mlNameValuePairs,
                                          Map<String, String> headers,
                                          boolean follow_redirect) {
        AppUtils.logDebug("server", "postOkhttp: " + post_url);

        RequestBody formBody = buildFormBody(mlNameValuePairs);

        Request request = buildRequestBuilder(headers)
                .url(post_url)
                .post(formBody)
                .build();

        Response response = executeRequest("Post", request, follow_redirect);

        return new OkHttpResponse(response);
    }

    /**
     * When progress_listener is null, wrapWithProgress returns null and a plain build of the same
     * builder is sent instead.
     */
    private static HttpResponse postMultipart(
            String post_url, List<NameValuePair> mlNameValuePairs,
            final ProgressListener progress_listener, Map<String, String> headers,
            boolean follow_redirect) {

        AppUtils.logDebug("server", "postMultipart: " + post_url);

        MultipartBody.Builder mpBuilder = buildMultipartBody(mlNameValuePairs);

        ProgressRequestBody countingBody = wrapWithProgress(progress_listener, mpBuilder);

        // Cache-Control: no-cache is appended after the caller's headers, so it is sent in
        // addition to any they set.
        Request request = buildRequestBuilder(headers)
                .url(post_url)
                .post(progress_listener == null ? mpBuilder.build() : countingBody)
                .addHeader("Cache-Control", "no-cache")
                .build();
        AppUtils.logInfo("HttpUtils", "Request headers: " + request.headers().toString());

        Response response = executeRequest("Post", request, follow_redirect);

        return new OkHttpResponse(response);
    }

    /**
     * Sends Accept-Encoding: gzip and returns the body as text, or "" on any failure, through
     * getAsString.
     */
    public static String get(String get_url) {
        return getAsString(get_url, null);
    }

    /**
     * Unlike get(String), no Accept-Encoding is added and the body is not read. The response is
     * wrapped whatever its status, and a null is wrapped if the call threw IOException.
     */
    public static HttpResponse get(String get_url, LinkedHashMap<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        builder.url(get_url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = builder.build();

        OkHttpClient client = ComponentsApplication.getHttpClient(true);

        AppUtils.logInfo("HttpUtils", "GET " + request.url());

        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new OkHttpResponse(response);
    }

    /**
     * Returns "" when AppConfig.apiLevel is 8 or lower, when the request fails, or on any
     * exception. contentEncoding is per thread: openStream writes it and this method reads it
     * right after, on the same thread, so concurrent calls cannot overwrite each other's value.
     */
    public static String getAsString(String get_url, LinkedHashMap<String, String> headers) {
        String response = "";
        try {
            contentEncoding.set("");
            InputStream is = null;
            // Both branches request gzip; they differ only in whether the caller's headers are
            // added.
            if (AppConfig.apiLevel > 8 && headers == null) {
                is = openStream(get_url, true);
            } else if (AppConfig.apiLevel > 8 && headers != null) {
                is = openStream(get_url, true, headers);
            }
            // Because Accept-Encoding is set by hand, OkHttp leaves a gzip body compressed, so it
            // has to be decoded here when the server reports gzip.
            String encoding = contentEncoding.get();
            // openStream gives null for an unsuccessful response or an IOException, and is also
            // stays null when apiLevel is 8 or lower.
            if (is == null) {
                response = "";
            } else if (encoding != null && encoding.equals("gzip")) {
                AppUtils.logDebug("HttpUtils", "Decoding gzip stream of " + get_url);
                response = readGzipString(is);
                contentEncoding.set("");
            } else {
                AppUtils.logDebug("HttpUtils", "Decoding byte stream of " + get_url);
                response = readString(is);
            }
        } catch (Exception e) {
            AppUtils.logErrorWithThrowable("HttpUtils", "Unexpected error in GET " + get_url, e);
        }
        return response;
    }

    /**
     * Written by openStream, and reset to "" by getAsString before each request and after a gzip
     * read. Kept per thread, because getAsString runs on several threads at once.
     */
    private static final ThreadLocal<String> contentEncoding = new ThreadLocal<>();

    private static InputStream openStream(String get_url, boolean gzip_encode) {
        return openStream(get_url, gzip_encode, null);
    }

    /**
     * Returns null when isSuccessful() is false or on IOException. The returned stream stays open, and the
     * caller must close it. contentEncoding is recorded only when gzip was requested.
     */
    private static InputStream openStream(String get_url, boolean gzip_encode, LinkedHashMap<String, String> headers) {
        InputStream is = null;
        try {
            Request.Builder builder = new Request.Builder()
                    .url(get_url);

            if (gzip_encode) {
                builder.addHeader("Accept-Encoding", "gzip");
            }

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            Request request = builder.build();
            OkHttpClient client = ComponentsApplication.getHttpClient(true);

            AppUtils.logInfo("HttpUtils", "GET " + request.url());
            Response response = client.newCall(request).execute();

            // The body is closed on failure so the connection is released; the caller then only
            // sees null.
            if (!response.isSuccessful()) {
                AppUtils.logError("HttpUtils", "Unexpected response code " + response + " for " + get_url);
                response.body().close();
            } else {
                AppUtils.logInfo("HttpUtils", "Post headers: " + response.headers().toString());
                is = response.body().byteStream();

                // Content-Encoding may be absent, which stores null; getAsString treats null like
                // any value other than gzip.
                if (gzip_encode) {
                    contentEncoding.set(response.header("Content-Encoding"));
                } else {
                    contentEncoding.set("");
                }
            }
        } catch (IOException e) {
            AppUtils.logErrorWithThrowable("HttpUtils", "Error getting GET inputstream", e);
        }
        return is;
    }

    /**
     * readLine drops line terminators, so lines are joined with nothing between them: a body of
     * "a\nb" returns "ab". Bytes are decoded with the platform default charset, and closing r also
     * closes the response stream. On an IOException or OutOfMemoryError midway, the text read so
     * far is returned.
     */
    private static String readString(InputStream byteStream) {
        StringBuilder sb = new StringBuilder();

        InputStreamReader streamReader = new InputStreamReader(byteStream);

        final int BUFFER_SIZE = 8 * 1024;
        BufferedReader r = new BufferedReader(streamReader, BUFFER_SIZE);

        try {
            String line;

            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (OutOfMemoryError | IOException e) {
            AppUtils.logError("HttpUtils", "Error in reading r");
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                AppUtils.logError("HttpUtils", "Error in closing r");
            }
        }
        String response = "";
        try {
            response = sb.toString();
            AppUtils.logInfo("HttpUtils", "Response " + response);
        } catch (OutOfMemoryError e) {
            AppUtils.logError("HttpUtils", "Error converting to String");
        }
        return response;
    }

    /**
     * Joins lines the same way as readString, but through a GZIPInputStream. Input that is not
     * valid gzip throws IOException from the constructor or a read, which is logged and leaves
     * whatever was read so far, often "".
     */
    private static String readGzipString(InputStream byteStream) {
        StringBuilder sb = new StringBuilder();

        BufferedReader r = null;
        try {
            String line;

            InputStreamReader streamReader = new InputStreamReader(new GZIPInputStream(byteStream));

            r = new BufferedReader(streamReader);

            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (OutOfMemoryError | IOException e) {
            AppUtils.logError("HttpUtils", "Error in reading r");
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {
                AppUtils.logError("HttpUtils", "Error in closing r");
            }
        }
        String response = sb.toString();
        AppUtils.logInfo("HttpUtils", "Response " + response);
        return response;
    }

    /**
     * Copies in to out in chunks of up to buffer_size bytes. It returns SUCCESSFUL at end of
     * stream, FAIL at once for a null stream, or CANCEL when the shared flag is seen. Neither
     * stream is closed here, and an IOException from read or write reaches the caller.
     */
    public static DownloadResult copyWithProgress(Context c,
                                                    InputStream in,
                                                    OutputStream out,
                                                    int buffer_size,
                                                    final TransferListener callback,
                                                    boolean touchStaticVariables)
            throws IOException {

        final byte[] buffer = new byte[buffer_size];
        int read;
        int acum_bytes = 0;

        DownloadResult result = DownloadResult.SUCCESSFUL;

        if (in == null) {
            return DownloadResult.FAIL;
        }

        //Read bytes from the input stream and write them to the output stream
        AppUtils.logDebug("HttpUtils", "Try to downloadFile");
        synchronized (downloadLock) {
            AppUtils.logDebug("HttpUtils", "Pass downloadFile");
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                acum_bytes += read;
                // onStart receives the running total once per chunk, posted to the main thread.
                // With a 2048-byte buffer and a 5000-byte body that is 2048, 4096, 5000, though a
                // read may return fewer bytes. It is only called when both c and callback are set.
                final int finalAcum = acum_bytes;
                if (c != null && callback != null) {
                    runOnMainThread(c, new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart(finalAcum);
                        }
                    });
                }

                // The flag is checked only after a chunk is written, so a cancel takes effect at
                // the next chunk boundary, and clearing it means one cancel stops one copy. With
                // touchStaticVariables false the flag is neither read nor cleared.
                if (touchStaticVariables) {
                    synchronized (cancelLock) {
                        if (cancelRequested) {
                            AppUtils.logDebug("HttpUtils", "cancel download");
                            cancelRequested = false;
                            result = DownloadResult.CANCEL;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends a HEAD request and follows redirects. Returns the headers, or null when the call threw
     * IOException. The status is not checked, so an error response's headers come back too.
     */
    public static Headers fetchHeaders(String url) {

        Request request = new Request.Builder()
                .url(url)
                .head()
                .build();

        Response response = executeRequest("downloadHeader", request, true);

        return response != null ? response.headers() : null;
    }

    public static long getContentLength(String url) {
        Headers head_data = fetchHeaders(url);

        return parseContentLength(head_data);
    }

    /**
     * Returns -2 when headers exist but Content-Length is missing or not a number, since parseLong
     * throws NumberFormatException for both. Otherwise it returns the parsed size: "2048" gives
     * 2048.
     */
    private static long parseContentLength(Headers head_data) {
        // if the header data is not available, we can't know the size of the file
        // so we return -1

        long length = -1;

        if (head_data != null) {
            AppUtils.logDebug("getLengthFromHeader", "length: " + head_data.get("Content-Length"));

            length = -2;

            try {
                length = Long.parseLong(head_data.get("Content-Length"));
            } catch(NumberFormatException e) {
                // if the header is not in the format we expect, we can't know the size
                // of the file
            }
        }

        return length;
    }

    /**
     * Affects only a copy running with touchStaticVariables true, at its next chunk. If none is
     * running, the flag stays set and cancels the next such copy after its first chunk, unless
     * prepareDownload or a finishing downloadFile clears it first.
     */
    public static void cancelDownload() {
        synchronized (cancelLock) {
            cancelRequested = true;
        }
    }

    /**
     * Order matters: raising the flag first stops a running copy at its next chunk, and taking
     * downloadLock then waits until that copy has returned. Only then is the flag cleared, so the
     * caller's next download is not cancelled. Taking cancelLock inside downloadLock follows the
     * same nesting as copyWithProgress.
     */
    public static void prepareDownload() {
        AppUtils.logDebug("HttpUtils", "Try to initDownloadFile");
        cancelDownload();

        synchronized (downloadLock) {
            AppUtils.logDebug("HttpUtils", "Pass initDownloadFile");

            synchronized (cancelLock) {
                cancelRequested = false;
            }
        }
    }

    /**
     * Passes no context or callback, so no progress is reported; any result other than SUCCESSFUL,
     * CANCEL included, gives false.
     */
    public static boolean downloadFile(String url, String filename) {
        return downloadFile(null, url, filename, null) == DownloadResult.SUCCESSFUL;
    }

    public static boolean downloadFile(String url, String filename, boolean touchStaticVariables) {
        return downloadFile(null, url, filename, null, touchStaticVariables) == DownloadResult.SUCCESSFUL;
    }

    public static DownloadResult downloadFile(Context c, String url, String filename, TransferListener callback) {
        return downloadFile(c, url, filename, callback, true);
    }

    /**
     * The local file is created before the copy, so it exists even when the stream could not be
     * opened, and any result other than SUCCESSFUL deletes it. When apiLevel is 8 or lower or the
     * GET fails, in stays null and copyWithProgress returns FAIL.
     */
    public static DownloadResult downloadFile(Context c, String url, String filename, TransferListener callback, boolean touchStaticVariables) {
        DownloadResult result;

        File localFile = null;
        InputStream in = null;
        FileOutputStream fos = null;

        try {
            if (AppConfig.apiLevel>8) {
                in = openStream(url, false);
            }

            localFile = new File(filename);
            fos = new FileOutputStream(localFile);

            result = copyWithProgress(c, in, fos, 2048, callback, touchStaticVariables);

            // The finally block repeats these closes for the exception paths.
            fos.flush();
            fos.close();

            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            AppUtils.logErrorWithThrowable("HttpUtils", "IO Exception " +
                    filename + " url " + url, e);
            result = DownloadResult.FAIL;
        } catch (Exception e) {
            AppUtils.logErrorWithThrowable("HttpUtils", "Exception " +
                    filename + " url " + url, e);
            result = DownloadResult.FAIL;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                AppUtils.logError("HttpUtils", "Error in closing fos");
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                AppUtils.logError("HttpUtils", "Error in closing in");
            }
        }

        // delete file if not downloaded in full
        if (result != DownloadResult.SUCCESSFUL && localFile != null) {
            AppUtils.logDebug("HttpUtils", "delete corrupt file");
            localFile.delete();
        }

        // Clears a cancel that arrived after the copy's last check, so it does not carry over to
        // the next download.
        if (touchStaticVariables) {
            synchronized (cancelLock) {
                cancelRequested = false;
            }
        }

        return result;
    }

    /**
     * Posts rather than runs, so the callback runs later on the main looper and does not hold up
     * the copy loop; with a null context nothing is posted.
     */
    private static void runOnMainThread(Context c, Runnable runnable) {
        if (c != null) {
            Handler h = new Handler(c.getMainLooper());
            h.post(runnable);
        }
    }
}

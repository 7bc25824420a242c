/*
 * Sends sync payloads over HTTP with a BHttpClient and returns the server's reply as a byte array.
 * The constructor builds the client once, with an optional proxy, timeouts, cookie support and a
 * retry handler. Each send() chooses PUT, POST or GET, sets headers, runs the request, turns
 * non-2xx status codes into SyncException values and reads the body into mBuffer, which
 * getResult() returns. The class is its own redirect handler and response interceptor: the handler
 * refuses to follow redirects and the interceptor stores the Location header in mRedirectUrl, so
 * send() can raise HttpRedirectException. _post holds the running request so that
 * closeHttpConnection() can abort it.
 */
package com.dalvato.sync.client.connection.android;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.HttpRedirectException;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.BHttpClient;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;
import com.dalvato.utils.ITransportParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * To send the data with HTTP.
 */
public class BHttpConnection extends BConnectionManager implements RedirectHandler, HttpResponseInterceptor {

    // Http client
    private BHttpClient mClient;
    // Current Http Request
    private HttpRequestBase _post;

    // Http package elements
    private int _packageCount; private int _packagePos;
    /**
     * Set by parse() and read back through getOffset(), getSize(), getPacketCount() and
     * getPacketPos().
     */
    private int _offset; private int _size;

    // result
    private byte[] mBuffer;
    // Redirect Url if any
    private String mRedirectUrl;

    /**
     * Header that process() reads on 301, 302 and 307 responses to capture the redirect target.
     */
    private final static String REDIRECT_HEADER = "Location";



    /**
     * To create a BHttpConnection.
     *
     * @param syncInfosImpl sync parameters
     * @param buffer the result buffer
     * @param syncEvent the event to be called
     */
    public BHttpConnection(final BSyncInfos syncInfosImpl, final byte[] buffer, final ISyncEvent syncEvent, final ITransportParams transportParams) {
        // _syncInfos, _httpParams, _syncEvent and _stop used in this class are inherited fields,
        // not declared here.
        super(syncInfosImpl, syncEvent, transportParams);

            // send() reuses this buffer when it is large enough for a response of known length,
            // and replaces it otherwise.
            mBuffer = buffer;
            HttpParams httpParams = new BasicHttpParams();

            if (_syncInfos != null) {
                // A proxy is used only off Wi-Fi and only when the sync HTTP params exist and
                // enable proxy management; the host and port come from the system default proxy.
                if (!_syncInfos.isWifi() && _syncInfos.getHttpParams() != null  && _syncInfos.getHttpParams().isProxyManagementEnabled()) {
                    final String proxyHost = Proxy.getDefaultHost();
                    final int proxyport = Proxy.getDefaultPort();
                    // Both a non-empty host and a positive port are needed; otherwise the client
                    // connects directly.
                    if (!TextUtils.isEmpty(proxyHost) && proxyport > 0) {
                        if (AppConfig.DEBUG) {
                            AndroidDBLogger.debug("BHttpConnection use proxy : " + proxyHost + " proxy port " + proxyport);
                        }
                        HttpHost proxy = new HttpHost(proxyHost, proxyport);
                        httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                    }
                }
                // The same _httpParams timeout serves as both the connect limit and the socket
                // read limit.
                HttpConnectionParams.setConnectionTimeout(httpParams, _httpParams.getConnectionTimeout());
                HttpConnectionParams.setSoTimeout(httpParams, _httpParams.getConnectionTimeout());
            } else {
                // Without sync infos, both limits default to 60000 ms, one minute.
                HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
                HttpConnectionParams.setSoTimeout(httpParams, 60000);
            }
            if (_syncInfos!=null) {
                boolean areCookiesNeeded = false;
                if (_syncInfos.getHttpParams() != null) {
                    // Cookies stay off unless HTTP params exist and enable them.
                    areCookiesNeeded = _syncInfos.getHttpParams().areCookiesEnabled();
                }
                mClient = new BHttpClient((Context)_syncInfos.getContext(), areCookiesNeeded, httpParams);
            } else {
                mClient = new BHttpClient(null, false, httpParams);
            }


            // Failed requests are retried up to 5 times on I/O errors, but a request that was
            // already fully sent is not retried.
            mClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
    }

    /**
     * Get result.
     *
     * @return the result
     */
    @Override
    public byte[] getResult() {
        // When send() reused a larger buffer, only the first bytes up to its return value are from
        // the last response; with a 4096-byte buffer and a 1000-byte reply, bytes 1000 and later
        // are stale.
        return mBuffer;
    }

    /**
     * Close HTTP connection.
     */
    @Override
    public void closeHttpConnection() {
        // Aborts the request in flight, which makes execution in send() fail with
        // CONNECTION_ERROR; between calls _post is null because send() clears it in its finally
        // block.
        if (_post != null) {
            _post.abort();
        }
    }

    /**
     * Add a HTTP header field.
     *
     * @param name Name of the field
     * @param value Value of the field
     */
    @Override
    protected void addHTTPHeaderField(final Object connection, final String name, final String value) {
        // The connection must be an HttpRequestBase; setHeader replaces any earlier header with
        // the same name.
        HttpRequestBase conn = (HttpRequestBase) connection;
        conn.setHeader(name, value);
    }

    /**
     * Send data.
     *
     * @param data Data to post
     * @return Size received
     * @throws IOException In case of I/O problem
     * @throws SyncException In case of sync exception
     */
    @Override
    protected int send(final String url, final byte[] data) throws IOException, SyncException {

        InputStream inputStream = null;
        int size = 0;
        int bytesRead = 0;
        try {
            // A stop request before sending returns 0 without contacting the server.
            if (_stop) {
                return 0;
            }

            int dataSize = 0;
            int httpResponseCode = -1;

            // Null and empty data both count as a zero-length body.
            if (data != null && data.length > 0) {
                dataSize = data.length;
            }
            
                // Forced PUT wins, then POST when there is a body or POST is forced, else GET; 10
                // bytes with no flags give POST, empty data with no flags gives GET.
                if (_httpParams != null && _httpParams.getForcePUT()) {
                    _post = new HttpPut(url);
                } else if (dataSize > 0 || (_httpParams != null && _httpParams.getForcePOST())) {
                    _post = new HttpPost(url);
                } else {
                    dataSize = 0;
                    _post = new HttpGet(url);
                }


                if (_syncInfos != null) {
                    if (_syncInfos.getHttpParams() != null) {
                        // A per-request read timeout overrides the client one; when sync infos
                        // exist but have no HTTP params, the client-level timeout stays.
                        _post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT , new Integer(_syncInfos.getHttpParams().getConnectionTimeout()));
                    }
                } else {
                    _post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,  60000);
                }
            // Headers get the real body size; _sizeSent adds up the bytes sent across calls.
            setHTTPHeaderFields(_post, dataSize);
            _sizeSent += dataSize;
            if (dataSize > 0) {
                // An entity is attached only for a non-empty body, and a non-empty body always
                // picks PUT or POST, so the cast below holds.
                HttpEntity entity = new ByteArrayEntity(data);
                ((HttpEntityEnclosingRequestBase)_post).setEntity(entity);
            }

            HttpResponse httpResponse;
            try {
                // Cleared before each request so a Location from an earlier response is never
                // reused; process() fills it during execution.
                mRedirectUrl = null;
                mClient.addResponseInterceptor(this);
                mClient.setRedirectHandler(this);

                // Any failure here, including an abort from closeHttpConnection(), is rethrown as
                // CONNECTION_ERROR.
                httpResponse = mClient.executeWithCookies(_post);
            } catch (Exception ex) {
                // cannot connect to the server
                if (AppConfig.DEBUG) {
                                    AndroidDBLogger.error(ex);
                }
                throw new SyncException(SyncException.CONNECTION_ERROR, ex.toString());
            }

            // A stop during the request returns 0 without reading the body; the finally block
            // still closes the stream and clears _post.
            if (_stop) {
                return 0;
            }

            final StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine != null) {
                // The code is stored in _httpParams before the checks below, so callers can read
                // it even when an exception follows.
                httpResponseCode = statusLine.getStatusCode();

                if (AppConfig.DEBUG) {
                                    AndroidDBLogger.debug("Response code has been get = " + httpResponseCode);
                }
                if (_httpParams != null) {
                    _httpParams.setResponseCode(httpResponseCode);
                }
                // Non-2xx responses abort the request, then map as: 301/302/307 with a captured
                // URL to HttpRedirectException, 401 to UNAUTHORIZED, 403 to FORBIDDEN, others to
                // CONNECTION_ERROR; a 302 without Location gives CONNECTION_ERROR "Http retcode :
                // 302".
                if ((httpResponseCode < 200) || (httpResponseCode >= 300)) {
                    _post.abort();
                    if (AppConfig.DEBUG) {
                                         AndroidDBLogger.debug("Http retcode : " + httpResponseCode);
                    }
                    if (mRedirectUrl != null && (httpResponseCode == 307 || httpResponseCode == 302 || httpResponseCode == 301)) {
                        throw new HttpRedirectException(SyncException.HTTP_REDIRECT, mRedirectUrl);
                    }
                    // authentication exception
                    if (httpResponseCode == 401) {
                        throw new SyncException(SyncException.UNAUTHORIZED);
                    } else if (httpResponseCode == 403) {
                        throw new SyncException(SyncException.FORBIDDEN);
                    }
                    throw new SyncException(SyncException.CONNECTION_ERROR,  "Http retcode : " + httpResponseCode);
                }
            }

            if (_syncEvent != null) {
                // Fired on the first response that gets past the status checks; nulling _syncEvent
                // keeps later sends on this instance from firing it again.
                _syncEvent.event(CLIENTENUM.SyncState.AUTHENTICATING, 0, null);
                _syncEvent = null; // only first transfer generate this event
            }

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                inputStream = entity.getContent();
                // The entity reports -1 when the length is unknown.
                size = (int) entity.getContentLength();
            } else {
                                if (AppConfig.DEBUG) {
                                 AndroidDBLogger.debug("httpResponse has no entity");
                }
            }
            if (size == -1) {
                // Falls back to a custom "contentSize" header; a non-numeric value throws
                // NumberFormatException, which the Throwable catch turns into CONNECTION_ERROR.
                Header contentSizeHeader = httpResponse.getFirstHeader("contentSize");

                if (contentSizeHeader != null) {
                    final String tempSize = contentSizeHeader.getValue();

                    if (tempSize != null) {
                        size = Integer.parseInt(tempSize);
                    }
                }
            }

            if (size > 0) {
                int countRead = 0;
                // With a null or too-small buffer a fresh array is read; otherwise the existing
                // buffer is filled in place, so a 4096-byte buffer and size 1000 fill bytes 0 to
                // 999.
                if (mBuffer == null || mBuffer.length < size) {
                        mBuffer = readFully(inputStream, size);
                        bytesRead = mBuffer.length;
                } else {
                    // Stops at end of stream (-1) or when size bytes are in; reads of zero bytes
                    // just loop again.
                    while ((bytesRead != size) && (countRead != -1)) {
                        countRead = inputStream.read(mBuffer, bytesRead, size - bytesRead);
                        if (countRead > 0) {
                            bytesRead += countRead;
                        }
                    }
                }
                // Counts the announced size, which can exceed bytesRead when the stream ends
                // early.
                _sizeReceived += size;
            } else  {
                if (inputStream != null) {
                    // Unknown length: the body is decoded with the default charset and re-encoded.
                    // bytesRead is set to the length of the re-encoded body.
                    InputStreamReader reader = new InputStreamReader(inputStream);
                    StringBuffer tbuffer = new StringBuffer();
                    char[] buf = new char[1024];
                    try {
                        for (;;) {
                            int rsz = reader.read(buf);
                            if (rsz < 0) {
                                break;
                            }
                            tbuffer.append(buf, 0, rsz);
                        }
                    } finally {
                        reader.close();
                    }
                    // This replaces mBuffer, so the constructor's buffer is no longer used after a
                    // reply of unknown length.
                    mBuffer = tbuffer.toString().getBytes();
                    size = mBuffer.length;
                    bytesRead = size;
                }
                // An empty reply fails unless _httpParams allows empty responses, in which case
                // send() returns 0.
                if (size <= 0) {
                    if (AppConfig.DEBUG) {
                                         AndroidDBLogger.debug("We receive no data");
                    }
                    if (_httpParams == null || !_httpParams.allowsEmptyResponse()) {
                        throw new SyncException(SyncException.CONNECTION_ERROR, "No data");
                    }
                }
            }
            if (inputStream != null) {
                inputStream.close();
            }

        } catch (SyncException e) {
            // Rethrown as-is so the codes chosen above are not rewrapped by the catches below.
            throw e;
        } catch (final IOException e) {
            if (AppConfig.DEBUG) {
                                 AndroidDBLogger.debug("IOException : ");
                                 AndroidDBLogger.debug(e);
            }
            // I/O failures while reading become CONNECTION_NO_RETRY, unlike the CONNECTION_ERROR
            // used when the request itself fails.
            throw new SyncException(SyncException.CONNECTION_NO_RETRY, e.toString());
        } catch (Throwable e) {
            if (AppConfig.DEBUG) {
                                 AndroidDBLogger.debug("UnknownException : ");
                                 AndroidDBLogger.debug(e);
            }
            // Anything else, such as a bad contentSize value, becomes CONNECTION_ERROR.
            throw new SyncException(SyncException.CONNECTION_ERROR, e.toString());
        } finally {
            if (AppConfig.DEBUG) {
                             AndroidDBLogger.debug("BMidpConnectionManager.send(): size received = " + size + ", bytesRead = " + bytesRead);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    if (AppConfig.DEBUG) {
                                         AndroidDBLogger.debug("IOException on inputStream.close() : ");
                                         AndroidDBLogger.debug(e);
                    }
                }
            }
            // Cleared on every exit so closeHttpConnection() has nothing to abort between sends.
            _post = null;
        }
        // The number of valid bytes at the start of getResult().
        return bytesRead;
    }

    /**
     * Read at most size bytes from the stream, growing the result as data arrives.
     *
     * @param in The stream to read
     * @param size The announced number of bytes
     * @return The bytes read
     * @throws IOException In case of I/O problem
     */
    private static byte[] readFully(final InputStream in, final int size) throws IOException {
        // Reads chunks of at most 8192 bytes, capped at what remains, and stops early at end of
        // stream; size 20000 reads 8192, 8192 then 3608. The initial capacity of min(size, 8192)
        // avoids allocating a large announced size up front.
        final byte[] chunk = new byte[8192];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * To get offset.
     *
     * @return The offset
     */
    protected int getOffset() {
        return _offset;
    }

    /**
     * To get size.
     *
     * @return The size
     */
    protected int getSize() {
        return _size;
    }

    /**
     * To get packet count.
     *
     * @return The packet count
     */
    protected int getPacketCount() {
        return _packageCount;
    }

    /**
     * To get packet position.
     *
     * @return The packet position
     */
    protected int getPacketPos() {
        return _packagePos;
    }

    /**
     * Parse packet structure.
     *
     * @param packageHeader Package header
     */
    private void parse(final String packageHeader) {
        // Expects four comma-separated integers: count, position, offset, size; "3,1,0,512" gives
        // count 3, position 1, offset 0, size 512. Any other field count sets all four to -1, and
        // a non-numeric field throws NumberFormatException.
        String[] temps = BUtils.split(packageHeader, ',', false);

        if (temps != null && temps.length == 4) {
            _packageCount = Integer.parseInt(temps[0]);
            _packagePos = Integer.parseInt(temps[1]);
            _offset = Integer.parseInt(temps[2]);
            _size = Integer.parseInt(temps[3]);
        } else {
            _packageCount = -1;
            _packagePos = -1;
            _offset = -1;
            _size = -1;
        }
    }

    // Redirect
    public URI getLocationURI(final HttpResponse response, final HttpContext context) throws ProtocolException {
        // Together with isRedirectRequested() returning false, the client never follows a redirect
        // itself.
        if (AppConfig.VERBOSE) {
                         BSyncDBLogger.debug("BHttpConnection getLocationURI return null");
        }
        return null;
    }

    /**
     * Returning false hands every 3xx response back to send(), which reads the target captured by
     * process().
     */
    public boolean isRedirectRequested(final HttpResponse response,	final HttpContext context) {
        if (AppConfig.VERBOSE) {
            BSyncDBLogger.debug("BHttpConnection isRedirectRequested return false");
        }
        return false;
    }

    /**
     * Runs on each response before send() sees it, and records the Location for 301, 302 and 307.
     */
    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        if (AppConfig.VERBOSE) {
                         BSyncDBLogger.debug("BHttpConnection process response");
        }
        // The response must have a status line here, or this call fails.
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode == 307 || responseCode == 302 || responseCode == 301) {
            if (AppConfig.DEBUG) {
                         BSyncDBLogger.debug("BHttpConnection process redirect response");
            }
            Header header = response.getFirstHeader(REDIRECT_HEADER);
            // A redirect without Location leaves mRedirectUrl null, as send() clears it first.
            if (header != null) {
                    mRedirectUrl = header.getValue();
                    if (AppConfig.DEBUG) {
                                 BSyncDBLogger.debug("BHttpConnection process redirect url is " + mRedirectUrl);
                    }
            }
        }

    }

}

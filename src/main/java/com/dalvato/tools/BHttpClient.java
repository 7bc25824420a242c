/*
 * Extends the Apache HTTP client so its cookie store survives restarts: cookies are saved to a
 * private app file and loaded back later. When cookies are enabled, the constructors load the
 * saved cookies. executeWithCookies rewrites the file after any response that carries a Set-Cookie
 * header, and removeAllCookies clears the store and rewrites the file. Cookies pass through a
 * small wrapper that writes each field by hand and rebuilds a cookie on read. With a null context,
 * both loading and saving do nothing.
 */
package com.dalvato.tools;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;

public class BHttpClient extends DefaultHttpClient {
    /**
     * Name of the private file in the app's files directory that holds the saved cookie list.
     */
    public static final String FILENAME_COOKIE_STORE = "cookiestore";

    private static final String TAG = "BHttpClient - ";

    /**
     * Used only to open the cookie file; when null, loading and saving silently do nothing.
     */
    private Context mContext;
    /**
     * Set once in the constructor. When false, the constructor skips loading and
     * executeWithCookies skips saving, but removeAllCookies and the public save and load methods
     * still touch the file.
     */
    private boolean mCookiesEnabled;

    /**
     * Wraps one cookie for Java serialization; its custom writeObject and readObject fix the
     * stream layout, so the two must keep the same field order.
     */
    private class SerializableCookie implements Serializable {
        private static final long serialVersionUID = 1559103655681236818L;

        private Cookie mCookie;

        public SerializableCookie(Cookie a_Cookie) {
            mCookie = a_Cookie;
        }

        public Cookie getCookie() {
            return mCookie;
        }

        /**
         * Writes name, value, version, domain, path, expiry date, comment and secure flag in that
         * order. readObject reads them back in exactly this order, so adding or reordering a field
         * breaks files that were already saved.
         */
        private void writeObject(ObjectOutputStream a_Out) throws IOException {
            a_Out.writeObject(mCookie.getName());
            a_Out.writeObject(mCookie.getValue());
            a_Out.writeInt(mCookie.getVersion());
            a_Out.writeObject(mCookie.getDomain());
            a_Out.writeObject(mCookie.getPath());
            a_Out.writeObject(mCookie.getExpiryDate());
            a_Out.writeObject(mCookie.getComment());
            a_Out.writeBoolean(mCookie.isSecure());
        }

        private void readObject(ObjectInputStream a_In) throws ClassNotFoundException, IOException {
            // The two readObject calls in the argument list run left to right, so the first string
            // becomes the name and the second the value, matching the write order.
            BasicClientCookie cookie = new BasicClientCookie((String) a_In.readObject(), (String) a_In.readObject());
            cookie.setVersion(a_In.readInt());
            cookie.setDomain((String) a_In.readObject());
            cookie.setPath((String) a_In.readObject());
            cookie.setExpiryDate((Date) a_In.readObject());
            cookie.setComment((String) a_In.readObject());
            cookie.setSecure(a_In.readBoolean());

            // Always yields a BasicClientCookie, whatever cookie type was written; fields not
            // written above, such as ports or the comment URL, are not restored.
            mCookie = cookie;
        }
    }

    /**
     * Loads saved cookies right after the base client is built, so the first request can already
     * send them.
     */
    public BHttpClient(Context a_Context, boolean a_CookiesEnabled) {
        super();
        mContext = a_Context;
        mCookiesEnabled = a_CookiesEnabled;
        if (mCookiesEnabled) {
            deserializeCookies();
        }
    }

    /**
     * Same as the other constructor, but passes the given HTTP parameters to the base client.
     */
    public BHttpClient(Context a_Context, boolean a_CookiesEnabled, HttpParams a_HttpParams) {
        super(a_HttpParams);
        mContext = a_Context;
        mCookiesEnabled = a_CookiesEnabled;
        if (mCookiesEnabled) {
            deserializeCookies();
        }
    }

    /**
     * Runs the request through the base client, whose cookie handling has already put any new
     * cookies in the store by the time the response returns. The file is rewritten only if at
     * least one Set-Cookie header is present; a response with zero such headers leaves the file as
     * it was. Plain execute() calls never save.
     */
    public HttpResponse executeWithCookies(HttpUriRequest a_Request) throws ClientProtocolException, IOException {
        HttpResponse response = super.execute(a_Request);
        if (mCookiesEnabled) {
            Header[] headers = response.getHeaders("Set-Cookie");
            if ((headers != null) && (headers.length > 0)) {
                serializeCookies();
            }
        }
        return response;
    }

    /**
     * Linear scan of the in-memory store by exact, case-sensitive name. Returns true on the first
     * match, regardless of domain or path.
     */
    public boolean hasCookie(String a_Name) {
        boolean found = false;
        List<Cookie> cookies = getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(a_Name)) {
                found = true;
                break;
            }
        }
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "hasCookie " + a_Name + ": " + found);
        }
        return found;
    }

    /**
     * Clears memory first and then saves, so the file ends up holding an empty list rather than
     * being deleted, and a later load adds nothing.
     */
    public void removeAllCookies() {
        getCookieStore().clear();
        serializeCookies();
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "all cookies removed");
        }
    }

    /**
     * Snapshots the store into a list of wrappers and writes that list as one object, replacing
     * the whole file each time. Any failure is only logged, and only when debugging, so callers
     * cannot tell whether the save worked.
     */
    @SuppressWarnings("resource")
    public void serializeCookies() {
        List<Cookie> cookies = getCookieStore().getCookies();

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "serializeCookies");
        }
        if (mContext != null) {
            ArrayList<SerializableCookie> sCookies = new ArrayList<SerializableCookie>();
            for (Cookie cookie : cookies) {
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "serializing cookie: " + cookie);
                }
                sCookies.add(new SerializableCookie(cookie));
            }

            OutputStream out = null;
            try {
                // MODE_PRIVATE without the append flag truncates any previous file, so the new
                // list replaces the old one.
                out = mContext.openFileOutput(FILENAME_COOKIE_STORE, Context.MODE_PRIVATE);
                @SuppressWarnings("resource")
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(sCookies);
                // Closing the object stream flushes its buffered data and also closes out; the
                // close in finally then acts on an already closed stream.
                oos.close();
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "serialize", e);
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        if (AppConfig.DEBUG) {
                            Log.e("PHONEBOOK", TAG + "serialize", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the list written by serializeCookies and adds each unexpired cookie to the current
     * store. The store is not cleared first.
     */
    @SuppressWarnings({
            "resource", "unchecked"
    })
    public void deserializeCookies() {
        InputStream in = null;
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "deserializeCookies");
        }
        if (mContext != null) {
            try {
                in = mContext.openFileInput(FILENAME_COOKIE_STORE);
                @SuppressWarnings("resource")
                ObjectInputStream ois = new ObjectInputStream(in);
                // The file is expected to hold the ArrayList written by serializeCookies. Any
                // other content fails here or in the loop below and lands in the generic catch.
                ArrayList<SerializableCookie> sCookies = (ArrayList<SerializableCookie>) ois.readObject();
                ois.close();
                for (SerializableCookie sCookie : sCookies) {
                    Cookie cookie = sCookie.getCookie();
                    // Cookies with no expiry date are always restored.
                    if (cookie.getExpiryDate() != null) {
                        // Expired cookies are dropped on load. For example, a cookie expiring at
                        // 1,000 ms past epoch is skipped when the clock reads 2,000 ms, while one
                        // expiring at exactly the current millisecond is kept because the test is
                        // strictly less-than.
                        if (cookie.getExpiryDate().getTime() < System.currentTimeMillis()) {
                            if (AppConfig.DEBUG) {
                                Log.v("PHONEBOOK", TAG + "cookie " + cookie.getName() + " expired");
                            }
                            continue;
                        }
                    }
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBOOK", TAG + "deserializing cookie: " + cookie);
                    }
                    getCookieStore().addCookie(cookie);
                }
            } catch (FileNotFoundException e) {
                // A missing file is the normal case before anything has been saved, so it is only
                // logged, at debug level.
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "deserialize - file " + FILENAME_COOKIE_STORE + " not found");
                }
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "deserialize", e);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        if (AppConfig.DEBUG) {
                            Log.e("PHONEBOOK", TAG + "deserialize", e);
                        }
                    }
                }
            }
        }
    }
}

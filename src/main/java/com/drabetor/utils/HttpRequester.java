/*
 * Sends HTTP and HTTPS GET and POST requests and multipart file uploads with HttpURLConnection,
 * either synchronously or on a worker thread that reports back through a listener. Each
 * synchronous method first resets the two shared result fields. It then fills them with the status
 * code and the whole response body, and returns the code, which is -1 when the URL cannot be built
 * or any exception is thrown. The t-prefixed methods start a worker thread that locks the
 * requester, runs the matching synchronous method and passes the stored code and body to the
 * registered listener. The plain-HTTP variants and the upload add a token, derived from the device
 * token and ID, to the parameters; the SSL variants do not.
 */
package com.drabetor.utils;

import android.content.Context;
import android.net.Uri;

import com.drabetor.tagwhat.CommonRoutines;
import com.drabetor.tagwhat.ConfigClass;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequester {

  /**
   * Needed only by the file upload, which opens the file through its content resolver; it stays
   * null with the no-argument constructor.
   */
  private Context mContext = null;
  OnHTTPResultListener onHTTPResultListener = null;
  /**
   * Body of the latest request with its line breaks removed. It is reset to empty at the start of
   * each request, so it stays empty on failure or when a non-200 reply has no error stream.
   */
  private String lastRequestResponseString;
  /**
   * 0 before a response arrives, then the HTTP status, or -1 on a bad URL or any exception.
   */
  private int lastRequestResponseCode;

  /**
   * Called on the worker thread, not the caller's thread, once per asynchronous request, including
   * failed ones where the code is -1.
   */
  public interface OnHTTPResultListener {
    public void OnHTTPResult(int responseCode, String responseString);
  }

  public HttpRequester() {
    this.mContext = null;
  }

  public HttpRequester(Context context) {
    this.mContext = context;
  }

  public void setHTTPResultListener(OnHTTPResultListener listener) { 
    onHTTPResultListener = listener;
  }

  /**
   * Does nothing when no listener is set; the result of that request is then readable only through
   * the getters.
   */
  private void OnHTTPResultAvailable(int responseCode, String responseString) { 
    if(onHTTPResultListener != null) {
      onHTTPResultListener.OnHTTPResult(responseCode, responseString);
    }
  }

  /**
   * Returns at once. The type codes given to the worker do not follow method order: GET 0, POST 1,
   * GET SSL 2, file 3, POST SSL 4.
   */
  public void tHttpGetRequest(String RemoteURL, String additionalParameters) {
    httpDownloadClass _thread = new httpDownloadClass(0, RemoteURL, additionalParameters, null);
    _thread.start();
  }

  public void tHttpPostRequest(String RemoteURL, String additionalParameters) {
    httpDownloadClass _thread = new httpDownloadClass(1, RemoteURL, additionalParameters, null);
    _thread.start();
  }

  public void tHttpGetRequestSSL(String RemoteURL, String additionalParameters) {
    httpDownloadClass _thread = new httpDownloadClass(2, RemoteURL, additionalParameters, null);
    _thread.start();
  }

  public void tHttpPostRequestSSL(String RemoteURL, String additionalParameters) {
    httpDownloadClass _thread = new httpDownloadClass(4, RemoteURL, additionalParameters, null);
    _thread.start();
  }

  /**
   * The file Uri is opened on the worker thread through the Context, so this needs the Context
   * constructor.
   */
  public void tHttpPostFileRequest(String RemoteURL, String additionalParameters, Uri uri) {
    httpDownloadClass _thread = new httpDownloadClass(3, RemoteURL, additionalParameters, uri);
    _thread.start();
  }

  public int httpGetRequest(String RemoteURL, String additionalParameters) {
    HttpURLConnection con = null;
    lastRequestResponseString = "";
    lastRequestResponseCode = 0;

    // Only spaces are escaped, e.g. "q=a b&n=1" becomes "q=a%20b&n=1", while other reserved
    // characters pass through unchanged.
    additionalParameters = additionalParameters.replaceAll(" ", "%20");
    String deviceToken = ConfigClass.app.deviceToken;
    String deviceID = ConfigClass.app.deviceID;
    // The token always starts with an ampersand, so empty parameters give "?&token=..." in the
    // URL.
    additionalParameters += "&token="+CommonRoutines.getMd5Hash(deviceToken+"1"+deviceID);

    try {
      URL url;
      try {
          // A malformed URL returns -1 at once; con is still null then, so the finally block has
          // nothing to close.
          url = new URL(RemoteURL + "?" + additionalParameters);
      } catch(Exception e) {
          lastRequestResponseCode = -1;
          return lastRequestResponseCode;
      }

      con = (HttpURLConnection) url.openConnection();
      con.setUseCaches(false);
      con.setRequestMethod("GET");
      con.setRequestProperty("Accept-Charset", "UTF-8");
      // Because gzip is requested here, the body is decompressed below whenever the reply's
      // Content-Encoding says gzip.
      con.setRequestProperty("Accept-Encoding", "gzip");
      con.setRequestProperty("User-Agent", "Android Tagwhat V4.2" + " v" + 4.2F);
      con.setRequestProperty("Connection", "close");
      con.connect();
      String contentEncoding = con.getContentEncoding();
      BufferedReader br;
      // getResponseCode completes the request if needed. Any status other than 200, including
      // other 2xx codes, takes the error branch.
      lastRequestResponseCode = con.getResponseCode();

      if(lastRequestResponseCode != HttpURLConnection.HTTP_OK) {
        // Without an error body the code is returned with the response string left empty; the
        // finally block still disconnects.
        if(con.getErrorStream() == null) return lastRequestResponseCode;
        if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getErrorStream())));
        else br = new BufferedReader (new InputStreamReader (con.getErrorStream()));

        StringBuffer sb = new StringBuffer();
        String line;

        // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }

        lastRequestResponseString = sb.toString();
        con.disconnect();
        return lastRequestResponseCode;
      }

      if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getInputStream())));
      else br = new BufferedReader (new InputStreamReader (con.getInputStream()));

      StringBuffer sb = new StringBuffer();
      String line;

      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      lastRequestResponseString = sb.toString();
    } catch(Exception e) {
      // Any failure while connecting or reading, such as a body marked gzip that is not gzip,
      // replaces a status already received with -1.
      lastRequestResponseCode = -1;
    } finally {
      if(con != null) con.disconnect();
    }

    return lastRequestResponseCode;
  }

  /**
   * Follows the same flow as httpGetRequest but adds no token. The cast to HttpsURLConnection
   * throws for a non-https URL, and the catch turns that into -1.
   */
  public int httpGetRequestSSL(String RemoteURL, String additionalParameters) {
    HttpsURLConnection con = null;
    lastRequestResponseString = "";
    lastRequestResponseCode = 0;

    additionalParameters = additionalParameters.replaceAll(" ", "%20");

    try {
      URL url;
      try {
          url = new URL(RemoteURL + "?" + additionalParameters);
      } catch(Exception e) {
          lastRequestResponseCode = -1;
          return lastRequestResponseCode;
      }

      con = (HttpsURLConnection) url.openConnection();
      con.setUseCaches(false);
      con.setRequestMethod("GET");
      con.setRequestProperty("Accept-Charset", "UTF-8");
      con.setRequestProperty("Accept-Encoding", "gzip");
      con.setRequestProperty("User-Agent", "Android Tagwhat V4.2" + " v" + 4.2F);
      con.setRequestProperty("Connection", "close");
      con.connect();
      String contentEncoding = con.getContentEncoding();

      BufferedReader br;
      lastRequestResponseCode = con.getResponseCode();

      if(lastRequestResponseCode != HttpURLConnection.HTTP_OK) {
        if(con.getErrorStream() == null) return lastRequestResponseCode;
        if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getErrorStream())));
        else br = new BufferedReader (new InputStreamReader (con.getErrorStream()));

        StringBuffer sb = new StringBuffer();
        String line;

        while ((line = br.readLine()) != null) {
          sb.append(line);
        }

        lastRequestResponseString = sb.toString();
        con.disconnect();
        return lastRequestResponseCode;
      }

      if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getInputStream())));
      else br = new BufferedReader (new InputStreamReader (con.getInputStream()));

      StringBuffer sb = new StringBuffer();
      String line;

      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      lastRequestResponseString = sb.toString();
    } catch(Exception e) {
      lastRequestResponseCode = -1;
    } finally {
      if(con != null) con.disconnect();
    }

    return lastRequestResponseCode;
  }

  /**
   * Sends params as the request body after space escaping and the token, then reads the reply the
   * same way the GET variant does.
   */
  public int httpPostRequest(String RemoteURL, String params) {
    HttpURLConnection con = null;
    lastRequestResponseString = "";
    lastRequestResponseCode = 0;

    params = params.replaceAll(" ", "%20");
    String deviceToken = ConfigClass.app.deviceToken;
    String deviceID = ConfigClass.app.deviceID;
    params += "&token="+CommonRoutines.getMd5Hash(deviceToken+"1"+deviceID);

    try {
      URL url;

      try {
          // The URL carries no query here; the parameters travel only in the body.
          url = new URL(RemoteURL);
      } catch(Exception e) {
          lastRequestResponseCode = -1;
          return lastRequestResponseCode;
      }

      con = (HttpURLConnection) url.openConnection();
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestMethod("POST");
      con.setRequestProperty("Accept-Charset", "UTF-8");
      con.setRequestProperty("Accept-Encoding", "gzip");
      con.setRequestProperty("User-Agent", "Android Tagwhat V4.2" + " v" + 4.2F);
      con.setRequestProperty("Connection", "close");
      con.connect();

      // The writer uses the platform default charset and is flushed, not closed, before the
      // response is requested.
      OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
      wr.write(params);
      wr.flush();

      // Response info
      String contentEncoding = con.getContentEncoding();

      BufferedReader br;
      lastRequestResponseCode = con.getResponseCode();

      if(lastRequestResponseCode != HttpURLConnection.HTTP_OK) {
        if(con.getErrorStream() == null) return lastRequestResponseCode;
        if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getErrorStream())));
        else br = new BufferedReader (new InputStreamReader (con.getErrorStream()));

        StringBuffer sb = new StringBuffer();
        String line;

        while ((line = br.readLine()) != null) {
          sb.append(line);
        }

        lastRequestResponseString = sb.toString();
        con.disconnect();
        return lastRequestResponseCode;
      }

      if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getInputStream())));
      else br = new BufferedReader (new InputStreamReader (con.getInputStream()));

      StringBuffer sb = new StringBuffer();
      String line;

      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      lastRequestResponseString = sb.toString();
    } catch(Exception e) {
      lastRequestResponseCode = -1;
    } finally {
      if(con != null) con.disconnect();
    }

    return lastRequestResponseCode;
  }

  /**
   * Works like httpPostRequest but adds no token and uses HttpsURLConnection, so an http URL fails
   * the cast and yields -1.
   */
  public int httpPostRequestSSL(String RemoteURL, String params) {
    HttpsURLConnection con = null;
    lastRequestResponseString = "";
    lastRequestResponseCode = 0;

    params = params.replaceAll(" ", "%20");

    try {
      URL url;

      try {
          url = new URL(RemoteURL);
      } catch(Exception e) {
          lastRequestResponseCode = -1;
          return lastRequestResponseCode;
      }

      con = (HttpsURLConnection) url.openConnection();
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestMethod("POST");
      con.setRequestProperty("Accept-Charset", "UTF-8");
      con.setRequestProperty("Accept-Encoding", "gzip");
      con.setRequestProperty("User-Agent", "Android Tagwhat V4.2" + " v" + 4.2F);
      con.setRequestProperty("Connection", "close");
      con.connect();

      OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
      wr.write(params);
      wr.flush();

      // Response info
      String contentEncoding = con.getContentEncoding();

      BufferedReader br;
      lastRequestResponseCode = con.getResponseCode();

      if(lastRequestResponseCode != HttpURLConnection.HTTP_OK) {
        if(con.getErrorStream() == null) return lastRequestResponseCode;
        if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getErrorStream())));
        else br = new BufferedReader (new InputStreamReader (con.getErrorStream()));

        StringBuffer sb = new StringBuffer();
        String line;

        while ((line = br.readLine()) != null) {
          sb.append(line);
        }

        lastRequestResponseString = sb.toString();
        con.disconnect();
        return lastRequestResponseCode;
      }

      if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getInputStream())));
      else br = new BufferedReader (new InputStreamReader (con.getInputStream()));

      StringBuffer sb = new StringBuffer();
      String line;

      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      lastRequestResponseString = sb.toString();
    } catch(Exception e) {
      lastRequestResponseCode = -1;
    } finally {
      if(con != null) con.disconnect();
    }

    return lastRequestResponseCode;
  }

  /**
   * Uploads the file at fileUri as the only part of a multipart/form-data body, while the escaped
   * params and the token go in the query string.
   */
  public int httpPostFileRequest(String RemoteURL, String params, Uri fileUri) {
    HttpURLConnection con = null;
    DataOutputStream wr = null;
    lastRequestResponseString = "";
    lastRequestResponseCode = 0;
    int bufferSize;
    // Chunk size for copying the file: 128 * 1024 = 131072 bytes per read.
    int maxBufferSize = 128*1024;

    params = params.replaceAll(" ", "%20");
    String deviceToken = ConfigClass.app.deviceToken;
    String deviceID = ConfigClass.app.deviceID;
    params += "&token="+CommonRoutines.getMd5Hash(deviceToken+"1"+deviceID);

    String lineEnd = "\r\n";
    String twoHyphens = "--";
    // The boundary declared in Content-Type must match the one written around the part; the
    // closing delimiter adds two trailing hyphens.
    String boundary =  "*****";

    try {
      URL url;

      try {
          url = new URL(RemoteURL + "?" + params);
      } catch(Exception e) {
          lastRequestResponseCode = -1;
          return lastRequestResponseCode;
      }

      con = (HttpURLConnection) url.openConnection();
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setUseCaches(false);
      con.setRequestMethod("POST");
      con.setRequestProperty("Accept-Charset", "UTF-8");
      con.setRequestProperty("Accept-Encoding", "gzip");
      con.setRequestProperty("User-Agent", "Android Tagwhat V4.2" + " v" + 4.2F);
      con.setRequestProperty("Connection", "close");
      con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

      con.connect();

      wr = new DataOutputStream(con.getOutputStream());
      wr.writeBytes(twoHyphens + boundary + lineEnd);
      wr.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"uploadedfile.jpg\"" + lineEnd);
      wr.writeBytes(lineEnd);

      // mContext is null with the no-argument constructor; the resulting exception is caught and
      // the method returns -1.
      InputStream fileInputStream = mContext.getContentResolver().openInputStream(fileUri);
      bufferSize = maxBufferSize;
      byte[] buffer = new byte[bufferSize];

      int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

      // read returns -1 at end of stream. Each chunk is written as it is read, and the loop stops
      // at the first count that is not positive.
      while(bytesRead > 0) {
        wr.write(buffer, 0, bytesRead);
        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
      }
      fileInputStream.close();
      wr.writeBytes(lineEnd);
      wr.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

      wr.flush();
      wr.close();

      // Response info
      lastRequestResponseCode = con.getResponseCode();
      // Unlike the other methods, a non-200 reply is returned without reading any error body, so
      // the response string stays empty.
      if(lastRequestResponseCode != HttpURLConnection.HTTP_OK) {
        con.disconnect();
        return lastRequestResponseCode;
      }

      String contentEncoding = con.getContentEncoding();

      BufferedReader br;

      // Content-Encoding is read only after a 200 status here, then handled as in the other
      // methods.
      if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(con.getInputStream())));
      else br = new BufferedReader (new InputStreamReader (con.getInputStream()));

      StringBuffer sb = new StringBuffer();
      String line;

      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      lastRequestResponseString = sb.toString();

    } catch(Exception e) {
      lastRequestResponseCode = -1;
    } finally {
      if(con != null) con.disconnect();
    }

    return lastRequestResponseCode;
  }

  /**
   * Meaningful only after a request finishes; while a worker thread runs it may still hold the
   * reset empty value.
   */
  public String getResponseString() {
    return lastRequestResponseString;
  }

  public int getResponseCode() {
    return lastRequestResponseCode;
  }

  /**
   * Worker thread for one asynchronous request. A t-prefixed method builds and starts it, and it
   * keeps its own copy of the arguments.
   */
  private class httpDownloadClass extends Thread {

    int requestType;
    // 0 - GET, 1 - POST, 2 - GET SSL, 3 - POST FILE, 4 - POST SSL
    String remoteURL, additionalParameters;
    Uri fileUri;

    public httpDownloadClass(int rt, String ru, String ap, Uri uri) {
      requestType = rt;
      remoteURL = ru;
      additionalParameters = ap;
      fileUri = uri;
    }

    @Override
    public void run(){
      // one request and its callback at a time per instance, as they share the result fields
      synchronized(HttpRequester.this) {
        // The lock is held through the callback, so a listener that starts another asynchronous
        // request on this requester makes that request wait until the callback returns.
        switch(requestType) {
          case 0: {
            // GET
            httpGetRequest(remoteURL, additionalParameters);
          } break;
          case 1: {
            // POST
            httpPostRequest(remoteURL, additionalParameters);
          } break;
          case 2: {
            //GET SSL
            httpGetRequestSSL(remoteURL, additionalParameters);
          } break;
          case 3: {
            // POST FILE
            httpPostFileRequest(remoteURL, additionalParameters, fileUri);
          } break;
          case 4: {
            // POST SSL
            httpPostRequestSSL(remoteURL, additionalParameters);
          } break;
          default: {
            // An unknown type reports -1 without sending any request.
            lastRequestResponseCode = -1;
          } break;
        }

        // The shared fields are read while the lock is still held, so the listener sees this
        // request's result and not one from a later thread.
        OnHTTPResultAvailable(lastRequestResponseCode, lastRequestResponseString);
      }
    }
  }
}

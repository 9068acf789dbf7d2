/*
 * Builds a multipart/form-data POST body over a URLConnection and exposes the server's reply.
 * Calls follow the order construct, startForm, any mix of addFormElement and addFileElement, then
 * endForm, after which getInputStream and the EOF and ERROR header checks read the response;
 * prematureClose abandons the body instead. The random boundary and the doneOneField flag are
 * shared by every writer, and the lengthOf methods mirror the writers so a caller can total the
 * body size beforehand.
 */
package encryptionTest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * This class constructs POST messages for HTTP web servers.  It uses
 * the multpart/form-data media type.  This type allows mixed text and
 * binary data to be posted to the webserver as if from a web form.
 *
 * This class was implemented by following the specifications for media types
 * : http://www.w3.org/TR/html401/interact/forms.html#h-17.13
 * RFC 1867 http://www.ietf.org/rfc/rfc1867.txt
 */
public class HttpPost {
    private static final String eol = "\r\n";
    private URL url;
    private String boundary;
    private URLConnection connection;
    private OutputStream out;
    private EncryptionApplet applet = null;
    /**
     * Set once the first part is written, so each later part and the closing delimiter get a
     * leading CRLF that ends the previous part's data.
     */
    private boolean doneOneField;
    
    public HttpPost(URL url) {
        this.url = url;
        
        // Builds a 64-character alphanumeric boundary: nextInt(62)+'0' spans 48-109, values from
        // 58 move up 7 so draws 10-35 land on 'A'-'Z', and results from 91 move up 6 onto 'a'-'z'.
        // Draw 10 gives 58 then 'A'; draw 61 gives 109, 116, then 'z'.
        Random random = new Random();
        StringBuffer b = new StringBuffer();
        for (int i=0; i<64; i++) {
            int c = random.nextInt(62) + '0';
            if (c >= 58) // > '9'
                c += 7; // 'A'
            if (c >= 91) // >'Z'
                c += 6; //'a'
            b.append((char)c);
        }
        boundary = b.toString();
    }

    /**
     * A null applet leaves the field null, so startForm skips the parameter and cookie handling.
     */
    public HttpPost(URL url, EncryptionApplet applet) {
        if ( applet != null){
            this.applet = applet;
        }

        this.url = url;

        Random random = new Random();
        StringBuffer b = new StringBuffer();
        for (int i=0; i<64; i++) {
            int c = random.nextInt(62) + '0';
            if (c >= 58) // > '9'
                c += 7; // 'A'
            if (c >= 91) // >'Z'
                c += 6; //'a'
            b.append((char)c);
        }
        boundary = b.toString();
    }

    /**
     * True only for the exact header value Y; connection exists only after startForm, and the
     * response is read, so call this after endForm.
     */
    public boolean isEndOfFile() {
        String endOfFile = connection.getHeaderField("EOF");
        if (endOfFile != null && endOfFile.equals("Y")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isErrorInFile() {
        String error = connection.getHeaderField("ERROR");
        if (error != null && error.equals("Y")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean shouldTryFastConnect(URL url) {
        return false;
    }

    /**
     * The loop ends on the first non-null stream; SocketException and any other IOException
     * propagate.
     */
    public InputStream getInputStream() throws IOException {
        InputStream inStream = null;
        while (inStream == null) {
            try {
                inStream = connection.getInputStream();

            } catch (SocketException ex) {
                throw ex;
            }
        }
        return inStream;
    }

    public long getContentLength() throws IOException {
        return connection.getContentLength();
    }

    /**
     * Begins a new form to post to the webserver.
     */
    public void startForm() throws IOException {
        connection = url.openConnection();
        
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);

        String cookieValue=null;
        String cookieName=null;
        String formAuthName=null;
        String formAuthValue=null;

        // A failed lookup is only printed; values not yet read stay null and are still used below.
        if (applet != null) try {
            formAuthName = applet.getStringParameter("SOBAFORMSAUTHNAME");
            formAuthValue = applet.getStringParameter("SOBAFORMSAUTHVALUE");
            cookieValue = applet.getStringParameter("ASPNETSESSIONCOOKIEVALUE");
            cookieName = applet.getStringParameter("ASPNETSESSIONCOOKIENAME");
        } catch (EncryptionApplet.InvalidAppletParamException e) {
            e.printStackTrace();
        }

        // IE 6 needs the session and form authentication cookies set explicitly
        if (applet != null && applet.UserBrowser.equals("IE") && applet.UserBrowserVersion.indexOf("6.0") != -1){
            //AutoWeb Puts the boundary in the Content-Type header field
            connection.setRequestProperty("Content-Type",
                                          "multipart/form-data; boundary=" + boundary);
    
            // Sends both values as one Cookie header, name=value;authName=authValue, and connects
            // explicitly before opening the output stream.
            connection.setRequestProperty("Cookie",
                                          cookieName+"="+ cookieValue
                                          +";"+formAuthName+"="+formAuthValue);
            
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            out = connection.getOutputStream();
            doneOneField = false;

        } else {
            //AutoWeb Puts the boundary in the Content-Type header field
            connection.setRequestProperty("Content-Type",
                                          "multipart/form-data; boundary=" + boundary);
    
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Opening the output stream connects implicitly; doneOneField starts false so the
            // first part gets no leading CRLF.
            out = connection.getOutputStream();
            doneOneField = false;
        }
    }


    /**
     * Always throws, matching shouldTryFastConnect returning false.
     */
    public void startForm(long contentLength) throws IOException {
        throw new IOException("From past experience, we cannot fast-connect.");
    }


    /**
     * Adds a field and value to the form post.
     */
    public void addFormElement(String name, String value) throws IOException {
        // Headers are UTF-8, but the value uses the platform default charset, the same encoding
        // lengthOfFormElement counts.
        if (doneOneField) {
            out.write(eol.getBytes("UTF-8"));
        }

        out.write(("--" + boundary + eol).getBytes("UTF-8"));
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"" +
                   eol).getBytes("UTF-8"));
       out.write(("Content-Type: text/plain" + eol).getBytes("UTF-8"));
       out.write(("Content-Transfer-Encoding: 8bit" + eol + eol).getBytes("UTF-8"));
       out.write(value.getBytes());

       doneOneField = true;
    }

   /**
    * Adds a field and binary value (bytes) to the form post.
    */
   public void addFormElement(String name, byte[] value) throws IOException {
      if(doneOneField) {
         out.write(eol.getBytes("UTF-8"));
      }

      out.write(("--" + boundary + eol).getBytes("UTF-8"));
      out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + eol).getBytes("UTF-8"));
      out.write(("Content-Type: application/octet-stream" + eol).getBytes("UTF-8"));
      out.write(("Content-Transfer-Encoding: binary" + eol + eol).getBytes("UTF-8"));
      out.write(value);

      doneOneField = true;
   }

   /**
    * Adds a file field header to the form post and returns the stream
    * to which the file's data is to be written.
    */
   public OutputStream addFileElement(String name, String filename) throws IOException {
      if (doneOneField) {
         out.write(eol.getBytes("UTF-8"));
      }

      out.write(("--" + boundary + eol).getBytes("UTF-8"));
      out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename +
                            "\"" + eol).getBytes("UTF-8"));
      out.write(("Content-Type: application/octet-stream" + eol).getBytes("UTF-8"));
      out.write(("Content-Transfer-Encoding: binary" + eol + eol).getBytes("UTF-8"));

      doneOneField = true;
      return out;
   }

   /**
    * Finish the POST form.
    */
   public void endForm() throws IOException {
      // The closing delimiter has no trailing CRLF; closing the stream ends the request body.
      if (doneOneField) {
         out.write(eol.getBytes("UTF-8"));
      }
      out.write(("--" + boundary + "--").getBytes("UTF-8"));

      out.close();
   }

    /**
     * Swallows every exception, including the one when startForm never ran.
     */
    public void prematureClose() {
        try {
            out.close();
        } catch (Exception ex) {
        }
    }


    public void setTimeOut(){
    }

    /**
     * startForm writes only headers, so the body starts empty.
     */
    public long lengthOfFormStart() {
        return 0;
    }

    /**
     * Each element count includes a leading CRLF that the writers put only before later parts,
     * while lengthOfFormEnd omits the CRLF endForm writes before the delimiter; the two cancel, so
     * with at least one part the totals match the bytes written.
     */
    public long lengthOfFormElement(String name, String value) throws UnsupportedEncodingException {
        long size = 0;
        size += ("\r\n--" + boundary + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Type: text/plain" + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Transfer-Encoding: 8bit" + eol + eol).getBytes("UTF-8").length;
        size += value.getBytes().length;
        return size;
    }

    public long lengthOfFormElement(String name, byte[] value) throws UnsupportedEncodingException {
        long size = 0;
        size += ("\r\n--" + boundary + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Type: application/octet-stream" + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Transfer-Encoding: binary" + eol + eol).getBytes("UTF-8").length;
        size += value.length;
        return size;
    }

    /**
     * fileSize is the number of bytes the caller will write into the stream from addFileElement.
     */
    public long lengthOfFileElement(String name, String filename, long fileSize) throws UnsupportedEncodingException {
        long size = 0;
        size += ("\r\n--" + boundary + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename +
                            "\"" + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Type: application/octet-stream" + "\r\n").getBytes("UTF-8").length;
        size += ("Content-Transfer-Encoding: binary" + eol + eol).getBytes("UTF-8").length;
        size += fileSize;
        return size;
    }

    public long lengthOfFormEnd() throws UnsupportedEncodingException {
        long size = 0;
        size += ("--" + boundary + "--").getBytes("UTF-8").length;
        return size;
    }
   
}

package pt.ss.android.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pt.ss.android.logger.Logger;

/**
 * Class that manages all traffic with server.
 * 
 * 
 */
public class ServerManager
{

    /**
     * Time, in milliseconds, to wait for a response.
     */
    public static final int  WAIT_RESPONSE_TIMEOUT = 10000;
    /**
     * Both values are milliseconds. They apply only to createHttpClient and connecServerWithUrl;
     * the static post, get and postJSON clients use library defaults.
     */
    public static final int  CONNECTION_TIMEOUT    = 10000;
    /**
     * The server to where the connection will be established
     */
    private final String     serverUrl;

    /**
     * The server to where the 401 autentication will be established
     */
    private final String     serverName;
    /* The port that needs authentication */
    private final int        mPort                 = 80;

    /**
     * Used both as the stream buffer size and as the copy chunk size in loadBitmap.
     */
    private static final int IO_BUFFER_SIZE        = 1024;

    /**
     * Used only by authenticateUser.
     */
    private final String     mUser;
    private final String     mPassword;

    public ServerManager(String serverName, String serverUrl, String user, String password)
    {
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.mUser = user;
        this.mPassword = password;
    }

    /**
     * This method sets up the parameters of an HTTP POST request containing the
     * JSON formatted data and sends it to the given url.
     * 
     * @return Server response.
     */
    public static String postJSON( String url,
            Map<String, Object> sendData )
    {

        // A null map, or a JSONException while building, falls through to posting an empty body.
        if( sendData != null ) {
            try {
                JSONObject object = new JSONObject();
                for (String key : sendData.keySet()) {
                    object.put( key, sendData.get( key ) );
                }
                return postJSON( url, object.toString() );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
        return postJSON( url, "" );
    };

    /**
     * This method sets up the parameters of an HTTP POST request containing the
     * JSON formatted data and sends it to the given url.
     * 
     * @return Server response.
     */
    public static String postJSON( String url, String sendData )
    {

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost( url );

        try {
            Logger.i( "ServerManager", "JSON Message:%s", sendData );
            // bind the data to be send to the post object
            httppost.setEntity( new StringEntity( sendData, "UTF8" ) );
            // set the content type
            httppost.setHeader( "Content-type", "application/json" );

            // make the http post
            HttpResponse response = httpclient.execute( httppost );

            // The body is returned whatever the status code, so an error page comes back like a
            // success. A missing entity makes toString throw, which the last catch turns into
            // null.
            String responseString = EntityUtils.toString( response.getEntity() );
            httpclient.getConnectionManager().shutdown();

            Logger.i( "ServerManager", "[BO][RESPONSE]%s", responseString );

            return responseString;

        } catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        } catch ( ClientProtocolException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Reached on any failure, so null means the request did not complete.
        return null;
    };

    public static String post( String url, Header[] headers, HttpEntity entity )
    {
        return post( url, headers, null, entity );
    }

    public static String post( String url, Header[] headers, HttpParams params, HttpEntity entity )
    {
        try {
            HttpClient client = new DefaultHttpClient();

            // URI.create throws IllegalArgumentException on unescaped characters such as a space,
            // and it is not caught here. normalize turns "/a/./b/../c" into "/a/c".
            HttpPost post = new HttpPost( URI.create( url ).normalize() );

            if( headers != null ) {
                post.setHeaders( headers );
            }
            if( params != null ) {
                post.setParams( params );
            }
            if( entity != null ) {
                post.setEntity( entity );
            }

            // A fresh context means no cookies or auth state carry over between calls.
            HttpResponse response = client.execute( post, new BasicHttpContext() );

            // Status is not checked, and a response without an entity makes toString throw
            // IllegalArgumentException, which propagates.
            String responseString = EntityUtils.toString( response.getEntity() );
            client.getConnectionManager().shutdown();

            Logger.i( "ServerManager", "[BO][RESPONSE]%s", responseString );

            return responseString;
        } catch ( ClientProtocolException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        return null;
    }

    public static String get( String url, Header[] headers, HttpParams params )
    {
        try {
            HttpClient client = new DefaultHttpClient();

            HttpGet httpget = new HttpGet( URI.create( url ).normalize() );

            if( headers != null ) {
                httpget.setHeaders( headers );
            }
            if( params != null ) {
                httpget.setParams( params );
            }

            HttpResponse response = client.execute( httpget, new BasicHttpContext() );

            String responseString = EntityUtils.toString( response.getEntity() );
            client.getConnectionManager().shutdown();

            Logger.i( "ServerManager", "[BO][RESPONSE]%s", responseString );

            return responseString;
        } catch ( ClientProtocolException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null on a malformed URL or any IOException, including a timeout. readLine drops line
     * breaks, so "a\nb" comes back as "ab".
     */
    public static String connecServerWithUrl( String url )
    {
        try {
            URL server = new URL( url );
            URLConnection tc = server.openConnection();

            tc.setConnectTimeout( CONNECTION_TIMEOUT );
            tc.setReadTimeout( WAIT_RESPONSE_TIMEOUT ); // set the timeout for
                                                        // reading InputStream

            BufferedReader in = new BufferedReader( new InputStreamReader(
                    tc.getInputStream(), "UTF-8" ) );

            String temp = "";
            StringBuilder resultString = new StringBuilder();
            while ((temp = in.readLine()) != null) {
                resultString.append( temp );
            }
            in.close();
            return resultString.toString();
        } catch ( MalformedURLException e ) {
        } catch ( IOException e ) {
        }
        return null;
    }

    /**
     * Connects to server and retrieves response.
     * 
     * @param serverUrl
     *            The method path appended to the server url.
     * @param connectionParams
     *            The connection parameters.
     * @return The server response for the send request.
     * @throws IOException
     * @throws ClientProtocolException
     * @throws URISyntaxException
     */
    public String connecToServer( String serverUrl, String connectionParams )
            throws ClientProtocolException, IOException, URISyntaxException
    {
        HttpClient httpclient = createHttpClient();

        HttpGet httpget = null;
        try {
            httpget = new HttpGet( this.serverUrl + serverUrl + connectionParams );
        } catch ( IllegalArgumentException e ) {
            // Fix for URLs with unscaped characters
            // NOTE : this avoids to encode the whole url
            httpget = new HttpGet( new URI(
            		replaceSpecialCharacters( this.serverUrl + serverUrl + connectionParams ) ) );
        }

        // This client carries the configured timeouts. The status code is not checked.
        HttpResponse response = httpclient.execute( httpget );

        HttpEntity entity = response.getEntity();

        String textResult = null;

        if( entity != null ) {
            InputStream instream = entity.getContent();

            textResult = this.convertStreamToString( instream );

            instream.close();
        }
        httpclient.getConnectionManager().shutdown();

        return textResult;
    }
    
    /**
     * Credentials are scoped to serverName on port 80 only, so a challenge from another host or
     * port gets none. With no entity this returns "" rather than null.
     */
    public String authenticateUser(String serverUrl, String connectionParams) throws Exception
    {
    	HttpClient httpclient = createHttpClient();
    	
    	Credentials creds = new UsernamePasswordCredentials( mUser, mPassword );
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
				new AuthScope( serverName, mPort ),
				creds );
    	
    	HttpGet request = new HttpGet( this.serverUrl + serverUrl + connectionParams );
    	
    	HttpResponse res = httpclient.execute( request );    	
    	HttpEntity entity = res.getEntity();
    	String result = "";

        if( entity != null ) {
            InputStream instream = entity.getContent();

            result = this.convertStreamToString( instream );

            instream.close();

        }
        httpclient.getConnectionManager().shutdown();
        
		return result;
    }

    private String convertStreamToString( InputStream inputStream )
    {
        // No charset is given, so the platform default decodes the bytes. Every line gains "\n",
        // so "\r\n" becomes "\n" and non-empty output ends with a newline. On a read error the
        // text read so far is returned.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader( inputStream ) );

        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append( line + "\n" );
            }
        } catch ( IOException e ) {
            // printMessage drops messages, so only the stack trace is output.
            Logger.printMessage( Logger.ERROR, getClass().getSimpleName(),
                    "Error reading stream. " + e.getMessage() );
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch ( IOException e ) {
                Logger.printMessage( Logger.ERROR, getClass().getSimpleName(),
                        "Error closing stream. " + e.getMessage() );
                e.printStackTrace();
            }
        }
        return sb.toString();

    }

    private HttpClient createHttpClient()
    {

        HttpParams httpParameters = new BasicHttpParams();

        // Connection timeout limits connecting; the socket timeout limits each wait for data.
        HttpConnectionParams.setConnectionTimeout( httpParameters,
                CONNECTION_TIMEOUT );

        HttpConnectionParams.setSoTimeout( httpParameters,
                WAIT_RESPONSE_TIMEOUT );

        // Disables Nagle's algorithm so small requests are sent without delay.
        HttpConnectionParams.setTcpNoDelay( httpParameters, true );

        return new DefaultHttpClient( httpParameters );
    }

    /**
     * Replaces the special characters on an URL, that clients are not abled to
     * transform automatically.
     * 
     * @param url
     *            The server url.
     * @return The url with the specific pre-formatted values.
     */
    public static String replaceSpecialCharacters( String url )
    {
        String preparedURL = url;

        // Only these two characters are escaped. "a b|c" becomes "a%20b%7Cc". An existing "%" is
        // left alone, so already-escaped text is unchanged and repeating the call has no effect.
        preparedURL = preparedURL.replace( "|", "%7C" );
        preparedURL = preparedURL.replace( " ", "%20" );

        return preparedURL;
    }

    /**
     * Loads a Bitmap from the given url
     * 
     * @param url
     *            The complete url as an String
     * @return The Bitmap representation of the content downloaded.
     * @throws IOException
     */
    public static Bitmap loadBitmap( String url ) throws IOException
    {

        Bitmap bitmap = null;
        InputStream in = null;
        BufferedOutputStream out = null;

        // The whole response is buffered in memory before decoding. decodeByteArray returns null
        // when the bytes are not a decodable image.
        try {
            in = new BufferedInputStream( new java.net.URL( url ).openStream(),
                    IO_BUFFER_SIZE );

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream( dataStream, IO_BUFFER_SIZE );
            final byte[] buffer = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = in.read( buffer )) != -1) {
                out.write( buffer, 0, read );
            }
            // Without this flush, the last bytes held in out's buffer (up to 1024) would be
            // missing from toByteArray.
            out.flush();

            final byte[] data = dataStream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();

            bitmap = BitmapFactory.decodeByteArray( data, 0, data.length,
                    options );

        } catch ( IOException e ) {
            // A read failure yields null, but an IOException from close in the finally block still
            // propagates.
            Logger.e( ServerManager.class, "Could not load Bitmap from: " + url );
        } finally {
            if( in != null ) {
                in.close();
            }
            if( out != null ) {
                out.close();
            }
        }

        return bitmap;
    }

    /**
     * Downloads the image from server and converts it to a bitmap with no
     * sampling.
     * 
     * @param urlString
     *            The server image url.
     * @return The bitmap.
     * @throws IOException
     */
    public static Bitmap getImageFromServer( String urlString )
            throws IOException
    {

        URL newurl = new URL( urlString );

        // Decodes straight from the connection with no timeouts set. Returns null if the data is
        // not an image.
        InputStream in = newurl.openConnection().getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream( in );
        in.close();

        return bitmap;
    }

    /**
     * Downloads byte data from server.
     * 
     * @param urlString
     *            The server resources url.
     * @return The server resources in byte array.
     * @throws IOException
     * @throws URISyntaxException
     */
    public static byte[] getBytesFromServer( String urlString )
            throws IOException,
            URISyntaxException
    {

        DefaultHttpClient mHttpClient = new DefaultHttpClient();

        HttpGet httpget = null;
        try {
            httpget = new HttpGet( urlString );
        } catch ( IllegalArgumentException e ) {
            // Fix for URLs with unscaped characters
            // NOTE : this avoids to encode the whole url
            httpget = new HttpGet( new URI(
                    replaceSpecialCharacters( urlString ) ) );
        }

        HttpResponse mHttpResponse = mHttpClient.execute( httpget );

        byte[] content = null;
        int statusCode = mHttpResponse.getStatusLine().getStatusCode();
        // Only status 200 with an entity yields bytes; any other status returns null.
        if( statusCode == HttpStatus.SC_OK ) {
            HttpEntity entity = mHttpResponse.getEntity();
            if( entity != null ) {
                content = EntityUtils.toByteArray( entity );
            }
        }
        mHttpClient.getConnectionManager().shutdown();

        return content;
    }

}

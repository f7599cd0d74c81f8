/*
 * Performs a blocking HTTP GET and returns the whole response body as a UTF-8 string. The timeout
 * comes from SessionManager's preference when an instance already exists, and 30 seconds
 * otherwise. Connect, read and HTTP errors are wrapped in ApiException, with separate messages for
 * a missing resource and a timeout.
 */
package app.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import exception.ApiException;

public abstract class HttpUtil
{
    /**
     * Executes a url and parses the result in a string.
     * @param url the url to execute.
     * @return the string containing the response.
     * @throws ApiException
     */
    public static String fetchUrl(String url) throws ApiException
    {
        // 30 seconds is used when no SessionManager has been created yet, because
        // getExistingInstance returns null in that case.
        int timeout = 30;
        SessionManager sessionManager = SessionManager.getExistingInstance();
        if (sessionManager != null)
        {
            timeout = sessionManager.getConnectionTimeout();
        }
        // The range is checked in seconds, before the conversion below; for example 30 passes and
        // becomes 30000 ms, while 2 or 1000 throws before any connection is opened.
        if (timeout < 3 || timeout > 999)
        {
            throw new ApiException("Timeout out of range (3s - 999s)", false);
        }

        URL fullUrl;
        HttpURLConnection connection;
        try
        {
            fullUrl = new URL(url);
            connection = (HttpURLConnection)fullUrl.openConnection();
            timeout *= 1000;
        }
        catch (IOException e)
        {
            throw new ApiException("Problem connecting to the server. " + e.getMessage(), e);
        }

        try
        {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // For a 404 or 410 status HttpURLConnection throws FileNotFoundException here, which
            // the first catch maps to "File not found".
            InputStream in = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Buffer used to fetch data from server; each call has its own, so concurrent fetches keep apart.
            byte[] buffer = new byte[1024];
            int readBytes;
            while ((readBytes = in.read(buffer)) != -1)
            {
                os.write(buffer, 0, readBytes);
            }
            // The body is decoded only after it has been read in full, so a multi-byte UTF-8
            // character split across two reads is still decoded correctly.
            return new String(os.toByteArray(), "UTF-8");
        }
        catch (FileNotFoundException e)
        {
            throw new ApiException("File not found", e, false);
        }
        catch (SocketTimeoutException e)
        {
            throw new ApiException("Connection timeout", e, false);
        }
        catch(Exception e)
        {
            throw new ApiException("Unable to connect.", e);
        }
        finally
        {
            // Runs on success and on every exception path, so the connection is released even when
            // the method throws.
            connection.disconnect();
        }


    }

}

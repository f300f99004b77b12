/*
 * Fetches user configuration text from a local server over HTTP on a new thread and reports the
 * result through the network handler's userResult callback. getUserInfo builds the URL from the
 * address and port. On HTTP 200 it reads the body as UTF-8 and passes true with the text. Any
 * other status, a malformed URL, an I/O error or an illegal argument gives false with empty text.
 * The callback runs on the download thread, not the caller's.
 */
package com.cyvevia.unity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class UserInfo {
 UnityService.HandleNetwork respondService;
 UserInfo(UnityService.HandleNetwork _respondService) {
  respondService = _respondService;
 }

 public void getUserInfo(final InetAddress address, final int localServerPort) {
  final String localServerAddress = address.toString();
  final int inetType = (address.getClass() == Inet6Address.class) ? 6 : 4;

  Thread userDownloadThread = new Thread() {
   public void run() {
    try {
     URL url;
     if (inetType == 4) {
      url = new URL(String.format("http:/%s:%d/userconfig", localServerAddress, localServerPort));
     } else {
      // substring(1) drops the leading slash, and brackets wrap the IPv6 literal as URLs require.
      url = new URL(String.format("http://[%s]:%d/userconfig", localServerAddress.substring(1), localServerPort));
     }

     HttpURLConnection urlConnection = null;
     urlConnection = (HttpURLConnection) url.openConnection();
     urlConnection.setConnectTimeout(10000);
     urlConnection.setReadTimeout(10000);
     String stringResult = "";
     if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
      stringResult = "";
      InputStream in = new BufferedInputStream(urlConnection.getInputStream());
      StringBuilder sb = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String line = "";
      // readLine strips line breaks, so lines are joined with no separator.
      while ((line = reader.readLine()) != null) {
       sb.append(line);
      }   // to convert Stream into string
      in.close();

      stringResult = sb.toString();

      respondService.userResult(true, stringResult);
     } else {
      respondService.userResult(false, "");
     }
    } catch (MalformedURLException exception) {
     respondService.userResult(false, "");
    } catch (IOException | java.lang.IllegalArgumentException exception) {
     respondService.userResult(false, "");
    }
   }
  };
  userDownloadThread.start();
 }
}

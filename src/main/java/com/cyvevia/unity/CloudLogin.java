/*
 * Posts the user name, password and company name as JSON to a fixed login endpoint on a new
 * background thread and reports the outcome through the HandleNetwork callback given to the
 * constructor. Success needs HTTP 200, a status field equal to "OK", non-empty address and port
 * fields and a port that parses as an int; the callback then receives the address and port. Other
 * HTTP codes, missing fields, a bad port or an I/O failure reach the callback as (false, "", 0).
 */
package com.cyvevia.unity;

import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudLogin {
    String userName;
    String password;
    String company;
    private static final String UNITY_CLOUD_LOGIN = "https://cloud.vendor.example/api/mobile/login";
    private static final String UNITY_CLOUD_LOGIN_DEV = "https://dev.vendor.example/api/mobile/login";
    UnityService.HandleNetwork respondService;

    CloudLogin(UnityService.HandleNetwork inRespondService) {
        respondService = inRespondService;
    }

    /**
     * Returns at once; the result comes later on the worker thread, so cloudLoginResult runs on
     * that thread and not on the caller's.
     */
    public void loginToCloud(String userStr, String password, String inCompany) {
        this.userName = userStr;
        this.password = password;
        this.company = inCompany;
        Thread thread = new Thread() {
            public void run() {
                try {
                    URL url = new URL(UNITY_CLOUD_LOGIN);
                    HttpURLConnection client = (HttpURLConnection) url.openConnection();
                    client.setRequestMethod("POST");
                    client.setRequestProperty("Accept", "application/json");
                    client.setRequestProperty("Content-type", "application/json");
                    client.setDoOutput(true);
                    //set the connection and read time out limits.
                    client.setConnectTimeout(10000);
                    client.setReadTimeout(10000);

                    JSONObject parameterJsonObj = new JSONObject();

                    try {
                        parameterJsonObj.put("username", userName);
                        parameterJsonObj.put("password", password);
                        parameterJsonObj.put("companyname", company);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        respondService.cloudLoginResult(false,"",0);// hand over success = false

                    }
                    // Writing the body sends the request; getResponseCode then waits for the
                    // reply.
                    DataOutputStream os = new DataOutputStream(client.getOutputStream());
                    os.write(parameterJsonObj.toString().getBytes("utf-8"));

                    os.flush();
                    os.close();

                    int responseCode = client.getResponseCode();

                    // Only HTTP 200 is read further; any other code, including other 2xx codes,
                    // fails without reading the body.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        StringBuilder data = new StringBuilder();
                        // response
                        InputStream in = new BufferedInputStream(client.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                        String line = "";
                        // readLine drops line breaks, so a multi-line response is joined into one
                        // string, which does not affect JSON parsing because whitespace between
                        // tokens is optional.
                        while ((line = bufferedReader.readLine()) != null) {
                            data.append(line);
                        }

                        in.close();

                        // parse the response string as a Json object
                        String responseStr = data.toString();

                        String address = null;
                        String portName = null;
                        String statusStr = null;

                        StringReader stringReader = new StringReader(responseStr);
                        JsonReader jsonReader = new JsonReader(stringReader);
                        // Lenient mode accepts loosely formed JSON such as unquoted names. Only
                        // the top-level status, address and port are kept and all other fields are
                        // skipped. nextString also accepts a number, so "port": 5000 and "port":
                        // "5000" both give portName "5000".
                        jsonReader.setLenient(true);
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String fieldName = jsonReader.nextName();
                            if(fieldName.equals("status")){
                                statusStr = jsonReader.nextString();
                                continue;
                            }
                            if(fieldName.equals("address")){
                                address = jsonReader.nextString();
                                continue;
                            }
                            if(fieldName.equals("port")){
                                portName = jsonReader.nextString();
                                continue;
                            }
                            jsonReader.skipValue();
                        }
                        jsonReader.endObject();

                        // Example: {"status":"OK","address":"host","port":"7000"} yields
                        // cloudLoginResult(true, "host", 7000); the same body with "port":"70a0"
                        // hits NumberFormatException and reports (false, "", 0).
                        if ((statusStr != null) && (statusStr.length() > 0) && (statusStr.equals("OK"))) {
                            //if status is OK then address and port values should be exist also
                            if ((address != null) && (address.length() > 0) && (portName != null) && (portName.length() > 0)) {

                                //the port must be a valid int
                                try {
                                    int port = Integer.parseInt(portName);
                                    respondService.cloudLoginResult(true, address, port);
                                    return;
                                }
                                catch (NumberFormatException nfe) {
                                    respondService.cloudLoginResult(false, "", 0);// hand over success = false
                                    return;
                                }
                            }
                        }

                        //in every other case return false
                        respondService.cloudLoginResult(false, "", 0);
                        return;

                    }
                    else {
                        respondService.cloudLoginResult(false,"",0);// hand over success = false
                        return;
                    }
                } catch (MalformedURLException mAE) {
                    respondService.cloudLoginResult(false,"",0);// hand over success = false
                    return;
                } catch (IOException ex) {
                    respondService.cloudLoginResult(false,"",0);// hand over success = false
                    return;
                }
            }
        };
        thread.start();
    }
}

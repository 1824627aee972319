/*
 * Answers HTTP requests from a JSON array of mock entries instead of the network. The first
 * construction loads the array into a static field. It tries "mocked-data.json" in external
 * storage, then the bundled asset of the same name, then falls back to an empty array.
 * completeResponse removes the URL scheme and scans the entries in order for the first one whose
 * method, host and endpoint match. It copies that entry's status, headers and response into the
 * ResponseData. Every other outcome leaves status 500 and a coded message.
 */
package com.zenrevo.it.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class EmbeddedHttpMockHandler
{
    private static final String TAG = "EmbeddedHttpMockHandler";

    /**
     * Shared by all instances. Once set, it is not reloaded for the rest of the process.
     */
    private static JSONArray ms_jsonArray;

    EmbeddedHttpMockHandler(Context context)
    {
        if (ms_jsonArray != null)
        {
            return;
        }

        boolean mockLoaded = false;

        // check for external mock data
        try
        {
            File sdcard = Environment.getExternalStorageDirectory();
            File externalFile = new File(sdcard, "mocked-data.json");

            // A valid external file takes priority over the bundled asset. Its lines are joined
            // with '\n'.
            if (externalFile.exists())
            {
                StringBuilder text = new StringBuilder();

                try
                {
                    BufferedReader br = new BufferedReader(new FileReader(externalFile));

                    String line;

                    while ((line = br.readLine()) != null)
                    {
                        text.append(line);
                        text.append('\n');
                    }

                    br.close();

                    // A read or parse failure is only logged. mockLoaded stays false, so the asset
                    // is tried next.
                    ms_jsonArray = new JSONArray(text.toString());

                    mockLoaded = true;
                }
                catch (Exception e1)
                {
                    android.util.Log.d(TAG, "Invalid external mock file: " + externalFile.getAbsolutePath() + "\n" + e1.toString());
                }
            }
        }
        catch (Exception e2)
        {
            android.util.Log.d(TAG, "Invalid external mock file." + "\n" + e2.toString());
        }

        if (mockLoaded)
        {
            return;
        }

        // no valid external file; load bundled data
        try
        {
            AssetManager asset = context.getAssets();

            InputStream fis = asset.open("mocked-data.json");

            // readFromStream returns "" when reading fails. The JSONArray parse then throws, so
            // the array falls back to empty and every request gets the 0x004 "not found" answer.
            String res = ResourceUtil.readFromStream(fis);

            ms_jsonArray = new JSONArray(res);
        }
        catch (Exception e)
        {
            ms_jsonArray = new JSONArray();
        }
    }

    void completeResponse(String method, EmbeddedHttpAsyncTask.ResponseData responseData)
    {
        android.util.Log.d(TAG, "Requested URL mock " + responseData.url);

        String afterScheme;

        // Only http and https URLs are accepted. Any other URL gets status 500 with code 0x001
        // before any entry is checked.
        if (responseData.url.startsWith("https://"))
        {
            afterScheme = responseData.url.substring(8);
        }
        else if (responseData.url.startsWith("http://"))
        {
            afterScheme = responseData.url.substring(7);
        }
        else
        {
            responseData.statusCode = 500;
            responseData.responseHeaders = "{}";
            responseData.message = "[0x001] Invalid request url";
            return;
        }

        String url = afterScheme.replace("//", "/");
   
        boolean found = false;

        try
        {
            for (int i = 0; i < ms_jsonArray.length(); i++)
            {
                JSONObject jsonObject = ms_jsonArray.getJSONObject(i);

                // method, endpoint, hosts, matchPartialUrl, statusCode and responseHeaders are
                // read with throwing getters. If one of them is missing, the outer catch ends the
                // whole scan, so later entries are not tried.
                String testMethod = jsonObject.getString("method");
                if (!testMethod.equalsIgnoreCase(method))
                {
                    continue;
                }

                String ep = jsonObject.getString("endpoint");

                JSONArray jah = jsonObject.getJSONArray("hosts");
                boolean matchPartial = jsonObject.getBoolean("matchPartialUrl");

                boolean endpointMatch = false;

                for (int j = 0; j < jah.length(); j++)
                {
                    String currentHost = jah.getString(j);
                    // Example: host "api.test" and endpoint "/v1/items" give "api.test/v1/items".
                    // A partial match is a case-sensitive prefix test, so "api.test/v1/items?id=3"
                    // matches it. An exact match ignores case but needs the whole string to be
                    // equal.
                    String toCompare = String.format("%s%s", currentHost, ep);

                    if ((matchPartial && url.startsWith(toCompare)) ||
                            (!matchPartial && url.equalsIgnoreCase(toCompare)))
                    {
                        endpointMatch = true;
                        break;
                    }
                }

                if (!endpointMatch)
                {
                    continue;
                }

                responseData.statusCode = jsonObject.getInt("statusCode");
                responseData.responseHeaders = jsonObject.getJSONObject("responseHeaders").toString();

                try
                {
                    // "response" must be a JSON object. If it is an array or a plain string, the
                    // getter throws and the catch sends status 500 with "[0x003] " followed by the
                    // raw value.
                    responseData.message = jsonObject.getJSONObject("response").toString();

                    if (!JsonUtils.checkJsonString(responseData.message))
                    {
                        responseData.statusCode = 500;
                        responseData.message = "[0x003] Invalid response format";
                    }

                    if (responseData.message == null || responseData.message.isEmpty())
                    {
                        responseData.message = "{}";
                    }
                }
                catch (Exception e)
                {
                    responseData.statusCode = 500;
                    responseData.message = "[0x003] " + jsonObject.getString("response");
                }

                android.util.Log.d(TAG, "Requested URL found in mock archive");

                found = true;

                // The first matching entry wins, so the order of entries in the file decides which
                // mock answers.
                break;
            }

        }
        catch (Exception ignored)
        {
        }

        // This branch also covers a scan ended by an exception. It overwrites all three fields,
        // including any status set before the failure.
        if (!found)
        {
            responseData.statusCode = 500;
            responseData.responseHeaders = "{}";
            responseData.message = "[0x004] Request mock not found";
        }
    }



}

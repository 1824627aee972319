package com.zenrevo.it.util;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback that receives a PluginResult; the status of the result decides
 * whether success or error is called.
 */
public abstract class Callback
{
    /**
     * Set once per instance from a random UUID, so each callback has its own ID and it never
     * changes.
     */
    private String m_callbackId;

    /**
     * Called to indicate failure or success of a request
     */
    public abstract void error(PluginResult result);
    public abstract void success(PluginResult result);

    public Callback()
    {
        m_callbackId = UUID.randomUUID().toString();
    }

    public String getCallbackId()
    {
        return m_callbackId;
    }

    public void sendPluginResult(PluginResult r)
    {
        // The status must be non-null, because switching on a null enum throws
        // NullPointerException. ERROR and OK are the only statuses, so exactly one of error or
        // success runs.
        switch(r.m_status) {
            case ERROR:
                error(r);
                break;
            case OK:
                success(r);
                break;
        }
    }

    /**
     * Plugin callback response creator, takes status and string data as inputs.
     *
     * @param status Response status such as {@link PluginResult.Status#OK}
     * @param data String response data translated inside JSONObject wrapper
     * @return Returns a PluginResult response with the supplied data as input
     * @deprecated
     */
    @Deprecated
    public static PluginResult createResponse(PluginResult.Status status, int code, String data)
    {
        PluginResult r = null;

        try
        {
            // Wraps the payload as {"status": code, "data": data}. For example, code 200 and
            // "done" give {"status":200,"data":"done"}. A null data leaves the "data" key out.
            JSONObject jo = new JSONObject();
            jo.put("status", code);
            jo.put("data", data);

            r = new PluginResult(status, jo);
        }
        catch (JSONException jsonEx)
        {
            jsonEx.printStackTrace();
        }

        // This is null when put threw JSONException. The stack trace is printed and nothing is
        // rethrown, so callers can receive null.
        return r;
    }

    /**
     * Plugin callback response creator, takes status and JSON data as inputs.
     *
     * @param status Response status such as {@link PluginResult.Status#OK}
     * @param data JSON response data translated inside JSONObject wrapper
     * @return Returns a PluginResult response with the supplied data as input
     */
    public static PluginResult createResponse(PluginResult.Status status, int code, JSONObject data)
    {
        PluginResult r = null;

        try
        {
            JSONObject jo = new JSONObject();
            jo.put("status", code);
            jo.put("data", data);

            r = new PluginResult(status, jo);
        }
        catch (JSONException jsonEx)
        {
            jsonEx.printStackTrace();
        }

        // As above, this is null if building the wrapper failed.
        return r;
    }

    /**
     * Result passed to Callback.sendPluginResult. Its fields are package-private, so code in this
     * package can read and change them directly.
     */
    public static class PluginResult
    {
        Object m_data;
        Status m_status;
        boolean m_keepCallback;

        public PluginResult(Status status)
        {
            m_status = status;
            // Data defaults to the string "{}", not a JSONObject. getDataType therefore reports
            // String and getDataAsJSONObject returns null.
            m_data = "{}";
            // Every constructor starts with keepCallback false. Only setKeepCallback changes it.
            m_keepCallback = false;
        }

        public PluginResult(Status status, String data)
        {
            m_status = status;
            m_data = data;
            m_keepCallback = false;
        }

        public PluginResult(Status status, JSONArray data)
        {
            m_status = status;
            m_data = data;
            m_keepCallback = false;
        }

        public PluginResult(Status status, JSONObject data)
        {
            m_status = status;
            m_data = data;
            m_keepCallback = false;
        }

        /**
         * Result data types
         */
        public enum DataType
        {
            JSONObject,
            JSONArray,
            String
        }

        /**
         * Result statuses.
         */
        public enum Status
        {
            ERROR,
            OK
        }

        /**
         * Returns null both when data is null and when it holds any type other than the three
         * below.
         */
        public DataType getDataType()
        {
            if (m_data == null)
            {
                return null;
            }

            if (m_data instanceof JSONObject)
            {
                return DataType.JSONObject;
            }
            else if (m_data instanceof JSONArray)
            {
                return DataType.JSONArray;
            }
            else if (m_data instanceof String)
            {
                return DataType.String;
            }

            return null;
        }

        public Object getData()
        {
            return m_data;
        }

        public JSONObject getDataAsJSONObject()
        {
            // Each getDataAs method returns null instead of throwing when the data holds another
            // type.
            return (m_data instanceof JSONObject) ? ((JSONObject)m_data) : null;
        }

        public JSONArray getDataAsJSONArray()
        {
            return (m_data instanceof JSONArray) ? ((JSONArray)m_data) : null;
        }

        public String getDataAsString()
        {
            return (m_data instanceof String) ? ((String)m_data) : null;
        }

        @SuppressWarnings("WeakerAccess")
        public boolean getKeepCallback()
        {
            return m_keepCallback;
        }

        @SuppressWarnings("WeakerAccess")
        public void setKeepCallback(boolean keepCallback)
        {
            m_keepCallback = keepCallback;
        }

    }
}

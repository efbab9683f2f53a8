package com.zaltetor.gzpushmessage;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups the messages under one trigger point and downloads their resources one message at a time,
 * reporting to its delegate once every message is complete.
 */
class GZTriggerPointInfo implements GZMessageInfoDownloadDelegate
{
    static final String TRIGGER_POINT_INFO_KEY_DEFAULT_PID = "default";
    static final String TRIGGER_POINT_INFO_KEY_PID = "PID";
    private static final String TRIGGER_POINT_INFO_KEY_MESSAGE = "Message";

    private String pid;
    private ArrayList<GZMessageInfo> messageArray = new ArrayList<>();
    // Messages whose download has been started; each is started once, so one that stays
    // incomplete is passed over.
    private final HashSet<GZMessageInfo> startedMessages = new HashSet<>();

    private GZTriggerPointInfoDownloadDelegate delegate;

    /**
     * If parsing fails partway, the exception is only printed, so messageArray may be empty or hold
     * only the messages read before the failure.
     */
    GZTriggerPointInfo(JSONObject pointObj)
    {
        try
        {
            this.pid = pointObj.getString(TRIGGER_POINT_INFO_KEY_PID);
            final JSONArray jArray = pointObj.getJSONArray(TRIGGER_POINT_INFO_KEY_MESSAGE);
            for (int i = 0; i < jArray.length(); i++)
            {
                GZMessageInfo message = new GZMessageInfo(jArray.getJSONObject(i));
                messageArray.add(message);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    void startDownloadTriggerInfo()
    {
        // Restarts from index zero on each call, so finished messages are skipped by their check,
        // and ones already started by startedMessages, rather than by a saved position.
        for (int i = 0; i < messageArray.size(); i++)
        {
            GZMessageInfo message = messageArray.get(i);
            if (!message.checkIsAllResOk() && startedMessages.add(message))
            {
                // Download one message at a time; the callback resumes the loop
                message.setDelegate(this);
                message.startDownloadMessageRes();
                return;
            }
        }

        // Reached when every message reports its resources complete or has been started once,
        // including when the list is empty.
        if (this.delegate != null)
            this.delegate.onTriggerPointInfoDownloadFinish(this);
    }

    boolean checkIsAllResOk()
    {
        boolean result = true;
        for (int i = 0; i < messageArray.size(); i++)
        {
            GZMessageInfo message = messageArray.get(i);
            if (!message.checkIsAllResOk())
            {
                result = false;
                break;
            }
        }
        return result;
    }

    void setDelegate(GZTriggerPointInfoDownloadDelegate delegate)
    {
        this.delegate = delegate;
    }

    String getPid()
    {
        return pid;
    }

    /**
     * Removes the returned message, so repeated calls hand out each message once, in order, then
     * return null.
     */
    GZMessageInfo firstMessageInfo()
    {
        GZMessageInfo result = null;
        if (messageArray != null && messageArray.size() != 0)
        {
            result = messageArray.get(0);
            messageArray.remove(0);
        }
        return result;
    }

    //MARK: - GZMessageInfoDownloadDelegate

    @Override
    public void onMessageInfoDownloadFinish()
    {
        // Each finished message re-enters the scan, which starts the next incomplete one or
        // reports completion.
        this.startDownloadTriggerInfo();
    }
}

/*
 * Callback a trigger point fires once every message is complete or started.
 */
package com.zaltetor.gzpushmessage;

interface GZTriggerPointInfoDownloadDelegate
{
    void onTriggerPointInfoDownloadFinish(GZTriggerPointInfo triggerPointInfo);
}

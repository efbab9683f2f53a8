/*
 * Callback pair for push-message setup: either the config JSON or an integer error type.
 */
package com.zaltetor.gzpushmessage;

import org.json.JSONObject;

interface PushMessageInitDelegate
{
    void onPushMessageInitFinish(JSONObject configJson);

    /**
     * 推送错误
     *
     * @param errorType 错误类型
     */
    void onPushMessageInitError(int errorType);
}

/*
 * Base for analytics events that share one set of identifying fields. The constructor reads the
 * app id, device id and push token from the given Context and fixes the platform id at 1. The
 * server and channel fields are pulled from GameInfo each time toJson runs. The player id stays
 * null until setPlayerId is called.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAnalyticsEvent implements AnalyticsEvent {
    protected String appId;
    protected String playerId;
    protected String channelId;
    protected String channelName;
    protected String deviceId;
    protected int platformId;
    protected String serverId;
    protected String serverName;
    protected String  deviceToken;

    public BaseAnalyticsEvent(Context context)
    {
        appId = AppIdProvider.getAppId(context);

        deviceId = DeviceInfo.getInstance(context).getDeviceId(context);
        deviceToken = PushTokenProvider.getInstance(context).getDeviceToken();
        platformId = 1;
    }

    /**
     * Calls fillServerInfo first, so the JSON carries the server and channel values current when
     * it is serialized, not when the event was constructed.
     */
    public JSONObject toJson() throws JSONException
    {
        fillServerInfo();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app_id", appId);
        jsonObject.put("player_id", playerId);
        jsonObject.put("channel_id", channelId);
        jsonObject.put("channel_name",channelName);
        jsonObject.put("device_id",deviceId);
        jsonObject.put("platform_id",platformId);
        jsonObject.put("server_id",serverId);
        jsonObject.put("server_name",serverName);
        jsonObject.put("device_token",deviceToken);
        return jsonObject;
    }

    /**
     * Whole seconds since the epoch: 1,700,000,123,456 ms divided by 1000 gives 1,700,000,123.
     */
    public int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void fillServerInfo(){
        serverId = GameInfo.getServerId();
        serverName = GameInfo.getServerName();
        channelId = GameInfo.getChannelId();
        channelName = GameInfo.getChannelName();
    }
}

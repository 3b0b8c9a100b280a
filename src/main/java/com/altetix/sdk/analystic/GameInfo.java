/*
 * Process-wide static holder of the current server and channel, each an id and name pair that its
 * setter replaces together. Getters return the last values set, or null before the first set.
 * Being static, the values outlive any activity and are shared by every caller.
 */
package com.altetix.sdk.analystic;

/**
 * The channel and server the player is on, set by the game when the channel is known and when the
 * player picks a server. Events read them when they are serialized.
 */
public class GameInfo {
    private static String serverId;
    private static String serverName;
    private static String channelId;
    private static String channelName;

    public static void setServer(String id, String name) {
        serverId = id;
        serverName = name;
    }

    public static void setChannel(String id, String name) {
        channelId = id;
        channelName = name;
    }

    public static String getServerId() {
        return serverId;
    }

    public static String getServerName() {
        return serverName;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static String getChannelName() {
        return channelName;
    }
}

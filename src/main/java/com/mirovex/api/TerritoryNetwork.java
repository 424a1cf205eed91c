/*
 * Static bridge for client map traffic: one listener slot receives incoming map JSON, while
 * outgoing map JSON goes to ModNetworkClient.
 */
package com.mirovex.api;

import com.mirovex.network.ModNetworkClient;

import java.util.function.Consumer;

/** 客户端网络 API */
public final class TerritoryNetwork {
    private static volatile Consumer<String> mapDataListener;

    private TerritoryNetwork() {}

    /** 注册地图数据监听器 */
    public static void setMapDataListener(Consumer<String> listener) {
        mapDataListener = listener;
    }

    /** 地图数据到达时通知监听器，监听器的异常被忽略 */
    public static void onMapData(String json) {
        // Reading the volatile field once keeps a concurrent setMapDataListener(null) from
        // clearing it between the check and the call.
        Consumer<String> l = mapDataListener;
        if (l != null) try { l.accept(json); } catch (Throwable ignored) {}
    }

    /** 向服务器发送地图操作请求 */
    public static void sendAction(String json) {
        try { ModNetworkClient.sendMapAction(json); } catch (Throwable ignored) {}
    }
}

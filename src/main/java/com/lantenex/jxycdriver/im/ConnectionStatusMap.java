/*
 * Lookup table from Rong IM connection status to small integers, so code can branch on a status
 * with an int switch. The array has one slot per enum constant, indexed by ordinal; the static
 * block gives five statuses the values 1 to 5 and every other slot stays 0.
 */
package com.lantenex.jxycdriver.im;

import io.rong.imlib.RongIMClient;

public final class ConnectionStatusMap {
    // Maps each connection status to the index of its switch branch
    public static final int[] $SwitchMap$io$rong$imlib$RongIMClient$ConnectionStatusListener$ConnectionStatus = new int[RongIMClient.ConnectionStatusListener.ConnectionStatus.values().length];

    static {
        // Indexing by ordinal ties the table to the constant order of the enum in the loaded
        // library; a status not listed here reads 0, which a switch on these values would send to
        // its default branch.
        $SwitchMap$io$rong$imlib$RongIMClient$ConnectionStatusListener$ConnectionStatus[RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT.ordinal()] = 1;
        $SwitchMap$io$rong$imlib$RongIMClient$ConnectionStatusListener$ConnectionStatus[RongIMClient.ConnectionStatusListener.ConnectionStatus.SERVER_INVALID.ordinal()] = 2;
        $SwitchMap$io$rong$imlib$RongIMClient$ConnectionStatusListener$ConnectionStatus[RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED.ordinal()] = 3;
        $SwitchMap$io$rong$imlib$RongIMClient$ConnectionStatusListener$ConnectionStatus[RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED.ordinal()] = 4;
        $SwitchMap$io$rong$imlib$RongIMClient$ConnectionStatusListener$ConnectionStatus[RongIMClient.ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT.ordinal()] = 5;
    }
}

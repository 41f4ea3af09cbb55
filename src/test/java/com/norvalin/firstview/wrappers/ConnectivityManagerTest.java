package com.norvalin.firstview.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityManagerTest {

    private static final int TYPE_MOBILE = android.net.ConnectivityManager.TYPE_MOBILE;
    private static final int TYPE_WIFI = android.net.ConnectivityManager.TYPE_WIFI;

    public interface Connectivity extends IInterface {
        NetworkInfo[] getAllNetworkInfo();

        NetworkInfo getActiveNetworkInfo();

        Network getActiveNetwork();

        NetworkCapabilities getNetworkCapabilities(Network network);
    }

    private static NetworkInfo info(int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailedState = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailedState, type, 0, true, state);
    }

    private static ConnectivityManager connectivity(String method, Object answer) {
        return new ConnectivityManager(ServiceProxy.of(Connectivity.class, Map.of(method, args -> answer)));
    }

    @Test
    public void availableNetworkTypeIsTheFirstConnectedOrAnErrorCode() {
        NetworkInfo[] infos = {info(TYPE_MOBILE, NetworkInfo.State.DISCONNECTED), info(TYPE_WIFI, NetworkInfo.State.CONNECTED),
                info(TYPE_MOBILE, NetworkInfo.State.CONNECTED)};
        assertEquals(TYPE_WIFI, connectivity("getAllNetworkInfo", infos).getAvailableNetworkType());
        assertEquals(-2, connectivity("getAllNetworkInfo", null).getAvailableNetworkType());
        assertEquals(-3, connectivity("getAllNetworkInfo", new NetworkInfo[] {infos[0]}).getAvailableNetworkType());
        assertEquals(-4, new ConnectivityManager(ServiceProxy.of(IInterface.class, Map.of())).getAvailableNetworkType());
    }

    @Test
    public void netConnectionNeedsAConnectedActiveNetwork() {
        assertTrue(connectivity("getActiveNetworkInfo", info(TYPE_WIFI, NetworkInfo.State.CONNECTED)).isNetConnection());
        assertFalse(connectivity("getActiveNetworkInfo", info(TYPE_WIFI, NetworkInfo.State.DISCONNECTED)).isNetConnection());
        assertFalse(connectivity("getActiveNetworkInfo", null).isNetConnection());
    }

    private static boolean usable(NetworkCapabilities capabilities) {
        Network active = ShadowNetwork.newInstance(7);
        return new ConnectivityManager(ServiceProxy.of(Connectivity.class, Map.of(
                "getActiveNetwork", args -> active,
                // the manager answers for the network it is asked about
                "getNetworkCapabilities", args -> args[0] == active ? capabilities : null))).isNetSystemUsable();
    }

    @Test
    public void netSystemUsableNeedsTheActiveNetworkValidated() {
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertTrue(usable(validated));
        assertFalse(usable(ShadowNetworkCapabilities.newInstance()));
        assertFalse(usable(null));
    }
}

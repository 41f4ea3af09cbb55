/*
 * Reads network state through a system connectivity binder interface using reflection, and
 * separately tests reachability by running the shell ping command. The instance methods each look
 * up their service and NetworkInfo or NetworkCapabilities methods by name on every call, then
 * invoke them on the stored interface. Any reflective or runtime failure is caught and turned into
 * a fixed fallback value, either an error code or false, so callers never see exceptions. The
 * static ping method needs no interface and only depends on a ping binary being present on the
 * device.
 */
package com.norvalin.firstview.wrappers;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IInterface;

import com.norvalin.firstview.Ln;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class ConnectivityManager {

    /**
     * Service interface that every instance method invokes by reflection.
     */
    private final IInterface manager;

    public ConnectivityManager(IInterface manager) {
        this.manager = manager;
    }



    /**
     * 判断当前手机处于的网络类型（网络开启后）
     * @return -4:error -3:网络未连接 -2:getAllNetworkInfo返回空 其他:网络类型(0-移动网络, 1-wifi)
     */
    public int getAvailableNetworkType() {
        try {
            Method getAllNetworkInfoMethod = manager.getClass().getMethod("getAllNetworkInfo");

            Class NetworkInfoClass = Class.forName("android.net.NetworkInfo");
            Method getState = NetworkInfoClass.getDeclaredMethod("getState");
            Method getType = NetworkInfoClass.getDeclaredMethod("getType");

            // The result is cast directly, so the service must return android.net.NetworkInfo
            // objects.
            NetworkInfo[] info = (NetworkInfo[]) getAllNetworkInfoMethod.invoke(manager);
            if (info == null) {
                return -2;
            }
            // Entries are checked in array order and the first CONNECTED one wins: for [mobile
            // DISCONNECTED, wifi CONNECTED] the loop skips index 0 and returns the wifi type, 1.
            for (int i=0; i<info.length; i++) {
                NetworkInfo netWorkInfo = info[i];
                android.net.NetworkInfo.State state = (android.net.NetworkInfo.State) getState.invoke(
                        netWorkInfo);
                // 判断当前网络是否已经连接
                if (state == NetworkInfo.State.CONNECTED) {
                    return (int) getType.invoke(netWorkInfo);
                }
            }
            // The array was non-null but no entry was connected, which includes an empty array.
            return -3;
        } catch (Exception e) {
            Ln.e(Ln.getStackTrace(e));
            // Any lookup, invoke or cast failure, including a null entry in the array, ends here.
            return -4;
        }
    }


    /**
     * 是否联网(getActiveNetworkInfo)
     * @return true:已联网 false:未联网
     */
    public boolean isNetConnection() {
        try {
            Method getActiveNetworkInfoMethod = manager.getClass().getMethod("getActiveNetworkInfo");

            Class NetworkInfoClass = Class.forName("android.net.NetworkInfo");
            Method getState = NetworkInfoClass.getDeclaredMethod("getState");
            Method getType = NetworkInfoClass.getDeclaredMethod("getType");
            Method isConnectedMethod = NetworkInfoClass.getDeclaredMethod("isConnected");

            // This is null when there is no active network. Invoking isConnected on null then
            // throws, and the catch returns false.
            NetworkInfo networkInfo = (NetworkInfo) getActiveNetworkInfoMethod.invoke(manager);

            boolean connected = (boolean) isConnectedMethod.invoke(networkInfo);
            if (networkInfo == null || !connected) {
                return false;
            }

            // This is reached only when isConnected returned true. The state is then checked
            // again, so only CONNECTED gives true.
            android.net.NetworkInfo.State state = (NetworkInfo.State) getState.invoke(networkInfo);
            if (state == NetworkInfo.State.CONNECTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Ln.e(Ln.getStackTrace(e));
            return false;
        }
    }


    /**
     * 获取系统当前网络是否可用(getNetworkCapabilities)
     */
    public boolean isNetSystemUsable() {
        try {
            // Both methods are looked up before the SDK check. If either is missing,
            // NoSuchMethodException is caught and false is returned.
            Method getNetworkCapabilitiesMethod = manager.getClass().getMethod("getNetworkCapabilities", Network.class);
            Method getActiveNetworkMethod = manager.getClass().getMethod("getActiveNetwork");

            boolean isNetUsable = false;
            // Below API 23 the capabilities are never queried and the method returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities networkCapabilities =
                        (NetworkCapabilities) getNetworkCapabilitiesMethod.invoke(manager,
                                getActiveNetworkMethod.invoke(manager));
                if (networkCapabilities != null) {
                    Class NetworkCapabilitiesClass = Class.forName("android.net.NetworkCapabilities");
                    Method hasCapabilityMethod = NetworkCapabilitiesClass.getDeclaredMethod("hasCapability", int.class);
                    // NET_CAPABILITY_VALIDATED is only set once the system has confirmed real
                    // internet access on the network, which is stricter than simply being
                    // connected.
                    isNetUsable = (boolean) hasCapabilityMethod.invoke(networkCapabilities,
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
            return isNetUsable;
        } catch (Exception e) {
            Ln.e(Ln.getStackTrace(e));
            return false;
        }
    }


    /**
     * shell ping
     */
    public final static boolean ping() {
        Process p = null;
        try {
            // Sends 3 echo requests with a 100 second overall deadline to a fixed public host.
            String str = "ping -c 3 -w 100 www.baidu.com";
            Runtime r = Runtime.getRuntime();
            p = r.exec(str);
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            // The output is read to the end and discarded. Draining it keeps ping from blocking on
            // a full pipe before waitFor returns.
            while ((content = in.readLine()) != null) {
                stringBuffer.append(content);
            }
            int status = p.waitFor();
            // Exit status 0 means at least one reply was received. Any nonzero status, or an I/O
            // or interrupt failure, gives false.
            if (status == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        } finally {
            // Ends the process if still running and closes its streams.
            if (p != null) {
                p.destroy();
            }
        }
    }
}

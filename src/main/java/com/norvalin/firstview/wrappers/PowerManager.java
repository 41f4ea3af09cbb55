/*
 * Wraps a power service binder interface with reflective queries for screen and doze state, plus a
 * diagnostic that logs the service class's declared methods. Its static helpers build an app
 * Context outside a normal app process, and must be run in this order: getContext calls
 * getContextImpl, which calls getLoadedAPK, which calls getApplicationInfo. They parse an APK with
 * the hidden PackageParser and load it into a system ActivityThread. They then overwrite the
 * LoadedApk's package name and data directory, and create a ContextImpl from it. All of them rely
 * on hidden framework classes and members being present under these exact names and signatures.
 */
package com.norvalin.firstview.wrappers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IInterface;
import android.util.Log;

import com.norvalin.firstview.Ln;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public final class PowerManager {

    private final IInterface manager;

    /**
     * Lazily resolved, and chosen by API level, on the first isScreenOn call.
     */
    private Method isScreenOnMethod;

    public PowerManager(IInterface manager) {
        this.manager = manager;
    }

    private Method getIsScreenOnMethod() throws NoSuchMethodException {
        if (isScreenOnMethod == null) {
            String methodName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // isInteractive() is only present from API 20
                methodName = "isInteractive";
            } else {
                methodName = "isScreenOn";
            }
            // The name is fixed when the method is first looked up and never changes afterwards.
            isScreenOnMethod = manager.getClass().getMethod(methodName);
        }
        return isScreenOnMethod;
    }

    public boolean isScreenOn() {
        try {
            Method method = getIsScreenOnMethod();
            return (boolean)method.invoke(manager);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            Ln.e("Could not invoke method", e);
            // A reflection failure is reported as "screen off".
            return false;
        }
    }

    /**
     * 判断手机是否处于空闲中（is in idle mode in a low power doze mode）
     */
    public boolean isIdleMode() {
        try {
            // Looked up on every call with no caching. On devices without isDeviceIdleMode, the
            // exception is caught and false is returned.
            Method isDeviceIdleModeMethod = manager.getClass().getMethod("isDeviceIdleMode");
            return (boolean) isDeviceIdleModeMethod.invoke(manager);
        } catch (Exception e) {
            Ln.e(Ln.getStackTrace(e));
            return false;
        }
    }


    public void showAllMethods() {
        try {
            // getDeclaredMethods lists only the methods declared on the concrete class, not
            // inherited ones.
            Method[] methods = manager.getClass().getDeclaredMethods();

            for(int i = 0 ; i<methods.length ; i++) {
                String methodText = methods[i].toString();
                Ln.i(methodText);
            }
        } catch (Exception e) {
            Ln.e(Ln.getStackTrace(e));
        }
    }


    //////////////////////从app_process中启动一个app需要调用的方法///////////////////////////// start

    public static ApplicationInfo getApplicationInfo(File package_file) throws Exception {
        Class<?> mPackageParserClass = Class.forName("android.content.pm.PackageParser");
        Class<?> mPackageClass = Class.forName("android.content.pm.PackageParser$Package");
        Class<?> mPackageUserStateClass = Class.forName("android.content.pm.PackageUserState");

        // Resolves the static three-argument overload that takes the parsed package, flags and a
        // user state.
        Method generateApplicationInfoMethod = mPackageParserClass.getDeclaredMethod("generateApplicationInfo", mPackageClass,int.class,mPackageUserStateClass);
        Object mPackageParser = mPackageParserClass.newInstance();//创建PackageParser对象
        Method parsePackageMethod = mPackageParserClass.getDeclaredMethod("parsePackage",File.class,int.class);//获取PackageParser的parsePackage方法
        Object mPackage = parsePackageMethod.invoke(mPackageParser, package_file, 0x00000001);//解析apk文件返回PackageParser$Package对象

        // The static method is invoked with a null receiver, flags 0 and a freshly built default
        // user state.
        ApplicationInfo applicationInfo = (ApplicationInfo) generateApplicationInfoMethod.invoke(null,mPackage,0,mPackageUserStateClass.newInstance());
        // Both source paths are set to the APK's absolute path, so the resulting ApplicationInfo
        // points at the file that was parsed.
        applicationInfo.sourceDir = package_file.getAbsolutePath();
        applicationInfo.publicSourceDir=package_file.getAbsolutePath();
        return applicationInfo;
    }

    public static Object getLoadedAPK(Object activityThread, File package_file) throws Exception {
        activityThread.getClass().getDeclaredField("mPackages").setAccessible(true);//获取mPackages对象

        Class<?> mCompatibilityInfoClass = Class.forName("android.content.res.CompatibilityInfo");
        // getPackageInfoNoCheck turns the ApplicationInfo into the framework's LoadedApk object
        // for this thread.
        Method getLoadedApkMethod = activityThread.getClass().getDeclaredMethod("getPackageInfoNoCheck", ApplicationInfo.class, mCompatibilityInfoClass);//获取getPackageInfoNoCheck方法
        // The default compatibility info is read from a static field, so no instance is needed.
        Object mCompatibilityInfo=mCompatibilityInfoClass.getDeclaredField("DEFAULT_COMPATIBILITY_INFO").get(null);

        ApplicationInfo applicationInfo=getApplicationInfo(package_file);
        return getLoadedApkMethod.invoke(activityThread, applicationInfo, mCompatibilityInfo);
    }

    public static Object getContextImpl(String[] packageInfo) throws Exception {
        // The array layout is fixed: index 0 is the APK path, index 1 the package name, and index
        // 2 the data directory. A shorter array throws ArrayIndexOutOfBoundsException.
        String package_path = packageInfo[0];
        String package_name = packageInfo[1];
        String package_datadir = packageInfo[2];

        Class<?> mActivityThreadClass = Class.forName("android.app.ActivityThread");
        Method systemMainMethod = mActivityThreadClass.getDeclaredMethod("systemMain");//获取systemMain方法
        systemMainMethod.setAccessible(true);
        // systemMain is static, so invoking it with a null receiver creates a system
        // ActivityThread in this process.
        Object mActivityThread = systemMainMethod.invoke(null);

        Object mLoadedApk = getLoadedAPK(mActivityThread,new File(package_path));
        Field mDataDirField = mLoadedApk.getClass().getDeclaredField("mDataDir");
        mDataDirField.setAccessible(true);
        // The data directory and package name are written into the LoadedApk before the context is
        // created from it, so the new context reports these values rather than the parsed ones.
        mDataDirField.set(mLoadedApk,package_datadir);

        Field mPackageNameField = mLoadedApk.getClass().getDeclaredField("mPackageName");
        mPackageNameField.setAccessible(true);
        mPackageNameField.set(mLoadedApk,package_name);

        Class<?> mContextImplClass = Class.forName("android.app.ContextImpl");
        Method createAppContextMethod = mContextImplClass.getDeclaredMethod("createAppContext",mActivityThreadClass,mLoadedApk.getClass());
        createAppContextMethod.setAccessible(true);

        return createAppContextMethod.invoke(null,mActivityThread,mLoadedApk);
    }

    public static Context getContext() {
        // 你的apk路径、包名、data目录
        String[] packageInfo = {"your_apk_path",
                "your_apk_package_name",
                "your_apk_package_datadir"};
        Context mContextImpl;
        Context mContext = null;
        try {
            mContextImpl = (Context) getContextImpl(packageInfo);
            // The context from createAppContext is then used to open a package context with the
            // app's code included and security checks ignored.
            mContext = mContextImpl.createPackageContext(packageInfo[1], Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
        } catch (Exception e) {
            Ln.e(Log.getStackTraceString(e));
        }
        // Returns null if any step above threw. The stack trace is logged first.
        return mContext;
    }

    //////////////////////从app_process中启动一个app需要调用的方法///////////////////////////// end
}

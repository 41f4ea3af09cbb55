package com.norvalin.firstview.wrappers;

import android.os.IInterface;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * A system service's interface, answering each method by name as the service would.
 */
final class ServiceProxy {

    private ServiceProxy() {
    }

    static IInterface of(Class<? extends IInterface> type, Map<String, Function<Object[], Object>> answers) {
        return (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()).apply(args));
    }
}

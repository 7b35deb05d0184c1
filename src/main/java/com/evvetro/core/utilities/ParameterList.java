/*
 * Records which constants of an enum are present as a boolean array indexed by ordinal, so has()
 * is just an array lookup. The enum's full constant list is fetched by calling its values() method
 * reflectively. It comes from the constructor's array type or, for a list built from null, lazily
 * from the first constant passed to set().
 */
package com.evvetro.core.utilities;

import java.lang.reflect.Method;

public class ParameterList<T extends Enum<?>> {

    private boolean[] _hasParam = null;

    public ParameterList(T[] list) {
        if (list != null) {
            @SuppressWarnings("unchecked")
            Class<T> cl = (Class<T>) list.getClass().getComponentType();
            // The array's runtime component type picks the enum, not its elements. An empty array
            // still yields an all-false table sized to the enum, and duplicates simply set the
            // same flag.
            T[] av = (T[]) callPrivateStaticMethod(cl,
                    "values");
            _hasParam = new boolean[av.length];

            for (int i = 0; i < _hasParam.length; i++) {
                _hasParam[i] = false;

                for (int j = 0; j < list.length; j++) {
                    if (list[j] == av[i]) {
                        _hasParam[i] = true;
                        break;
                    }
                }
            }
        }
    }

    private Object callPrivateStaticMethod(Class<?> cl, String n) {
        Object o = null;
        try {
            Method m = cl.getDeclaredMethod(n);
            m.setAccessible(true);
            o = m.invoke(null, (Object[]) null);
        } catch (Exception e) {
        }
        return o;
    }

    public boolean has(T t) {
        boolean z = false;

        // A list built from null has no table yet, so every constant reads as absent.
        if (_hasParam != null) {
            int i = t.ordinal();
            if (i >= 0 && i < _hasParam.length) {
                z = _hasParam[i];
            }
        }

        return z;
    }

    public void set(T t, boolean b) {
        // The first set() on a list built from null sizes the table from t's enum. The flag for t
        // is then overwritten with b just below.
        if (_hasParam == null) {
            @SuppressWarnings("unchecked")
            Class<T> cl = (Class<T>) (Class<?>) t.getDeclaringClass();
            T[] av = (T[]) callPrivateStaticMethod(cl,
                    "values");
            _hasParam = new boolean[av.length];

            for (int i = 0; i < _hasParam.length; i++) {
                _hasParam[i] = false;

                if (t == av[i]) {
                    _hasParam[i] = true;
                }
            }
        }

        int i = t.ordinal();
        if (i >= 0 && i < _hasParam.length) {
            _hasParam[i] = b;
        }
    }
}

package com.welnemex.bluetooth;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

import unnamed.$r8$wrapper$java$util$function$Function$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$ToIntFunction$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$ToLongFunction$_V_WRP;

/**
 * Comparator over ChromaCalibration values that hands each comparison to
 * ChromaModuleInfo._lambda$new$0; it is stateless, so the single INSTANCE is shared.
 */
public final class _$$Lambda$ChromaModuleInfo$VM8HzkjbonsbspIWvDc8C5cLs5Y implements Comparator {
    public static final _$$Lambda$ChromaModuleInfo$VM8HzkjbonsbspIWvDc8C5cLs5Y INSTANCE = new _$$Lambda$ChromaModuleInfo$VM8HzkjbonsbspIWvDc8C5cLs5Y();

    private _$$Lambda$ChromaModuleInfo$VM8HzkjbonsbspIWvDc8C5cLs5Y() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // The casts throw ClassCastException when the arguments are not ChromaCalibration.
        return ChromaModuleInfo._lambda$new$0((InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration) first,
                (InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration) second);
    }

    @Override
    public Comparator reversed() {
        // Default Comparator methods are routed to Comparator$_CC helpers from the j$ library.
        return Comparator$_CC.$default$reversed(this);
    }

    public Comparator thenComparing(Function keyExtractor) {
        return Comparator$_CC.$default$thenComparing(this, keyExtractor);
    }

    public Comparator thenComparing(Function keyExtractor, Comparator keyComparator) {
        return Comparator$_CC.$default$thenComparing(this, keyExtractor, keyComparator);
    }

    @Override
    public Comparator thenComparing(Comparator other) {
        return Comparator$_CC.$default$thenComparing(this, other);
    }

    @Override
    public Comparator thenComparing(java.util.function.Function keyExtractor) {
        // java.util.function arguments are converted to the j$ function types and then passed to
        // the matching j$ overload, so both call forms behave the same.
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(keyExtractor));
    }

    @Override
    public Comparator thenComparing(java.util.function.Function keyExtractor, Comparator keyComparator) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(keyExtractor), keyComparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction keyExtractor) {
        return Comparator$_CC.$default$thenComparingDouble(this, keyExtractor);
    }

    @Override
    public Comparator thenComparingDouble(java.util.function.ToDoubleFunction keyExtractor) {
        return thenComparingDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(keyExtractor));
    }

    public Comparator thenComparingInt(ToIntFunction keyExtractor) {
        return Comparator$_CC.$default$thenComparingInt(this, keyExtractor);
    }

    @Override
    public Comparator thenComparingInt(java.util.function.ToIntFunction keyExtractor) {
        return thenComparingInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(keyExtractor));
    }

    public Comparator thenComparingLong(ToLongFunction keyExtractor) {
        return Comparator$_CC.$default$thenComparingLong(this, keyExtractor);
    }

    @Override
    public Comparator thenComparingLong(java.util.function.ToLongFunction keyExtractor) {
        return thenComparingLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(keyExtractor));
    }
}

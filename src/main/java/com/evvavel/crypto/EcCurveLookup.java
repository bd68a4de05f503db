package com.evvavel.crypto;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

/**
 * Finds the name of a named elliptic curve from its domain parameters.
 */
public final class EcCurveLookup {

    /**
     * Order, generator and cofactor of each named curve; a curve known under several names keeps
     * the first one listed.
     */
    private static final Map<List<BigInteger>, String> CURVES = new HashMap<>();

    private EcCurveLookup() {
    }

    public static synchronized void initialize() {
        if (!CURVES.isEmpty()) {
            return;
        }
        for (Enumeration<?> names = ECNamedCurveTable.getNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec(name);
            CURVES.putIfAbsent(Arrays.asList(curve.getN(), curve.getG().getX().toBigInteger(),
                    curve.getG().getY().toBigInteger(), curve.getH()), name);
        }
    }

    public static Optional<String> findCurveName(ECParameterSpec spec) {
        initialize();
        return Optional.ofNullable(CURVES.get(Arrays.asList(spec.getOrder(), spec.getGenerator().getAffineX(),
                spec.getGenerator().getAffineY(), BigInteger.valueOf(spec.getCofactor()))));
    }
}

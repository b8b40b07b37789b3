/*
 * Adds the measured spectral curve, a map form, and a Lab colour for a chosen illuminant and
 * observer to a product colour.
 */
package com.welnemex.product;

import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.Map;

/**
 * A product colour measured as a reflectance spectrum.
 */
public interface SpectralProductColor extends ProductColor {

    SpectralCurve getSpectralCurve();

    LabColor toLab(Illuminants illuminant, Observer observer);

    Map<String, Object> toMap();
}

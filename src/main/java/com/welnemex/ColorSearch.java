/*
 * Builds a color search term from a JavaScript map: an optional adjusted Lab color and a list of
 * batched Lab colors. The batched colors can later be filtered by illuminant and observer.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.search.ColorSearchTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ColorSearch implements ColorSearchTerm {

    private List<BatchedLabColor> batchedLabColors;

    private static final String ADJUSTED_LAB = "adjusted_lab";
    private static final String BATCHED_LABS = "batched_labs";


    /**
     * Stays null when the map has no adjusted_lab key.
     */
    private LabColor adjLab;


    public ColorSearch(final ReadableMap map){
        if(map.hasKey(ADJUSTED_LAB)){
            adjLab = LabColor.create(JSONUtility.recursivelyDeconstructReadableMap(map.getMap(ADJUSTED_LAB)));
        }
        // Each array element must be a map, or the cast fails. A missing key gives an empty list,
        // never null.
        if(map.hasKey(BATCHED_LABS)){
            final List<Object> labs = JSONUtility.recursivelyDeconstructReadableArray(map.getArray(BATCHED_LABS));
            this.batchedLabColors = new ArrayList<>(labs.size());
            for(final Object o : labs){
                final BatchedLabColor batchedLabColor = BatchedLabColor.create((Map<String, Object>) o);
                batchedLabColors.add(batchedLabColor);
            }
        }else{
            batchedLabColors = new ArrayList<>();
        }
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjLab;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminants, Observer observer) {
        // Objects.equals lets a null illuminant or observer match null. Collecting an ordered
        // stream keeps the original order, even though it runs in parallel.
        return batchedLabColors.parallelStream().filter((x) -> Objects.equals(x.getIlluminant(),illuminants) && Objects.equals(x.getObserverAngle(),observer)).collect(Collectors.toList());
    }
}

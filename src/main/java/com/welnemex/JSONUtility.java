/*
 * Converts data between React Native bridge types, Gson JSON trees and the SDK's domain objects.
 * Two mutually recursive methods turn Gson objects and arrays into WritableMaps and
 * WritableArrays, and two more flatten ReadableMaps and ReadableArrays into plain Java maps and
 * lists. The convert overloads serialize colors, attributes, filter sets, spectral data, Bluetooth
 * devices and exceptions for JavaScript. parseSearchFilters and parseSearchParams go the other
 * way, building SearchFilter groups and a ProductSearch from JS input. The generic Map overload
 * and convertSpectralScan reuse the Gson path by first turning the map into a JsonObject.
 */
package com.welnemex;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.error.ZeroColorimetersDiscoveredException;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.SpectralProductColor;
import com.welnemex.search.ProductSearch;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.concurrent.CompletableFuture;

public class JSONUtility {
  /**
   * Recurses through convertJsonToArray for nested arrays. Every number becomes a double, so 3
   * reaches JavaScript as 3.0. A JSON null matches none of the branches, so its key is left out of
   * the result rather than set to null.
   */
  public static WritableMap convertJsonToMap(JsonObject jsonObject) {
    WritableMap map = new WritableNativeMap();

    Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
    for (Map.Entry<String, JsonElement> entry : entrySet) {
      final String key = entry.getKey();
      JsonElement value = entry.getValue();

      if (value.isJsonObject()) {
        map.putMap(key, convertJsonToMap(value.getAsJsonObject()));
      } else if (value.isJsonArray()) {
        map.putArray(key, convertJsonToArray(value.getAsJsonArray()));
      } else if (value.isJsonPrimitive()) {
        JsonPrimitive jsonPrimitive = value.getAsJsonPrimitive();
        if (jsonPrimitive.isBoolean()) {
          map.putBoolean(key, jsonPrimitive.getAsBoolean());
        } else if (jsonPrimitive.isNumber()) {
          map.putDouble(key, jsonPrimitive.getAsNumber().doubleValue());
        } else if (jsonPrimitive.isString()) {
          map.putString(key, jsonPrimitive.getAsString());
        }
      }
    }

    return map;
  }

  /**
   * Follows the same rules as convertJsonToMap. JSON nulls are skipped rather than pushed, so
   * later elements move down: [1, null, 2] becomes [1.0, 2.0].
   */
  public static WritableArray convertJsonToArray(JsonArray jsonArray) {
    WritableArray array = new WritableNativeArray();

    for (JsonElement value : jsonArray) {
      if (value.isJsonObject()) {
        array.pushMap(convertJsonToMap(value.getAsJsonObject()));
      } else if (value.isJsonArray()) {
        array.pushArray(convertJsonToArray(value.getAsJsonArray()));
      } else if (value.isJsonPrimitive()) {
        JsonPrimitive jsonPrimitive = value.getAsJsonPrimitive();
        if (jsonPrimitive.isBoolean()) {
          array.pushBoolean(jsonPrimitive.getAsBoolean());
        } else if (jsonPrimitive.isNumber()) {
          array.pushDouble(jsonPrimitive.getAsNumber().doubleValue());
        } else if (jsonPrimitive.isString()) {
          array.pushString(jsonPrimitive.getAsString());
        }
      }
    }
    return array;
  }

  /**
   * The result is a HashMap, so key order is not kept, and every number comes back as a Double
   * whether JS sent an int or a float.
   */
  public static Map<String, Object> recursivelyDeconstructReadableMap(ReadableMap readableMap) {
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    Map<String, Object> deconstructedMap = new HashMap<>();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType type = readableMap.getType(key);
      switch (type) {
        case Null:
          deconstructedMap.put(key, null);
          break;
        case Boolean:
          deconstructedMap.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          // Can be int or double.
          deconstructedMap.put(key, readableMap.getDouble(key));
          break;
        case String:
          deconstructedMap.put(key, readableMap.getString(key));
          break;
        case Map:
          deconstructedMap.put(key, recursivelyDeconstructReadableMap(readableMap.getMap(key)));
          break;
        case Array:
          deconstructedMap.put(key, recursivelyDeconstructReadableArray(readableMap.getArray(key)));
          break;
        default:
          // Reached only for a ReadableType not covered by the cases above; the whole conversion
          // fails rather than dropping the key.
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }
    }
    return deconstructedMap;
  }

  /**
   * Uses the same type rules as the map version, and numbers are again always Double.
   */
  public static List<Object> recursivelyDeconstructReadableArray(ReadableArray readableArray) {
    List<Object> deconstructedList = new ArrayList<>(readableArray.size());
    for (int i = 0; i < readableArray.size(); i++) {
      ReadableType indexType = readableArray.getType(i);
      switch (indexType) {
        case Null:
          // add(i, ...) appends here, because the list gains exactly one element per iteration, so
          // index i is always its current size.
          deconstructedList.add(i, null);
          break;
        case Boolean:
          deconstructedList.add(i, readableArray.getBoolean(i));
          break;
        case Number:
          deconstructedList.add(i, readableArray.getDouble(i));
          break;
        case String:
          deconstructedList.add(i, readableArray.getString(i));
          break;
        case Map:
          deconstructedList.add(i, recursivelyDeconstructReadableMap(readableArray.getMap(i)));
          break;
        case Array:
          deconstructedList.add(i, recursivelyDeconstructReadableArray(readableArray.getArray(i)));
          break;
        default:
          throw new IllegalArgumentException("Could not convert object at index " + i + ".");
      }
    }
    return deconstructedList;
  }

  /**
   * Groups attributes by their raw key "k". For example, two entries with k "color" and v "red"
   * and "blue" become one SearchFilter holding two attributes. The returned collection is the
   * HashMap's values, so the group order is unspecified.
   */
  public static Collection<SearchFilter> parseSearchFilters(ReadableMap search, String key){
    final ReadableArray filters = search.getArray(key);
    final Map<String, SearchFilter> filterMap = new HashMap<>();
    for(int i =0;i<filters.size();++i){
      final ReadableMap attributeMap = filters.getMap(i);
      final String k = attributeMap.getString("k");
      final String v = attributeMap.getString("v");
      final String vt = attributeMap.getString("vt");
      final String kt = attributeMap.getString("kt");
      ProductAttributeIMPL attribute = new ProductAttributeIMPL(k, v, kt, vt);
      SearchFilter filter = filterMap.get(k);
      if(filter == null) {
        filter = new SearchFilter(k);
        filterMap.put(k, filter);
      }
      filter.add(attribute);
    }
    return filterMap.values();
  }

  /**
   * Writes the three Lab components as doubles, with illuminant and observer as their toString
   * forms.
   */
  public static WritableMap convert(LabColor labColor) {
    WritableMap map = Arguments.createMap();
    map.putDouble("L", labColor.getL());
    map.putDouble("a", labColor.getA());
    map.putDouble("b", labColor.getB());
    map.putString("illuminant", labColor.getIlluminant().toString());
    map.putString("observer", labColor.getObserverAngle().toString());
    return map;
  }

  /**
   * Gson serializes the map to a JSON object, which then takes the convertJsonToMap path, so null
   * entries are dropped and numbers become doubles.
   */
  public static WritableMap convert(Map<String, Object> map) {
    final JsonObject jsonObject = new Gson().toJsonTree(map).getAsJsonObject();
    return convertJsonToMap(jsonObject);
  }

  /**
   * Uses the same k, v, kt and vt keys that parseSearchFilters reads, so these maps can be sent
   * back in as filter entries.
   */
  public static WritableMap convert(ProductAttribute attribute) {
    WritableMap map = Arguments.createMap();
    map.putString("k", attribute.getKey());
    map.putString("v", attribute.getValue());
    map.putString("kt", attribute.getTranslatedKey());
    map.putString("vt", attribute.getTranslatedValue());
    return map;
  }

  /**
   * Returns null in three cases: no BLE controller is known for the device, its type is not in
   * allDevTypes, or the type has no case below. Callers must handle null, and the address, serial
   * and name already written are then discarded.
   */
  public static WritableMap convert(ConnectionManager deviceManager, BluetoothDevice device, Set<Integer> allDevTypes){
    WritableMap map = Arguments.createMap();
    map.putString("peripheral_id", device.getAddress());
    map.putString("serial", VariableUtil.getSerial(device));
    map.putString("name", device.getName());
    BlueGeckoController bleDevice = deviceManager.getBluetoothLEService().getBleDevice(device);
    if(bleDevice == null || !allDevTypes.contains(bleDevice.getDeviceType())){
      return null;
    }
    // Each recognized type adds a model label, the current RSSI and a service UUID string; types 2
    // and 3 share the same UUID.
    switch (bleDevice.getDeviceType()) {
      case 0:
        map.putString("deviceModel", "muse");
        map.putInt("rssi", bleDevice.getRssiStrength());
        map.putString("serviceUUID", "26db67ab-fc40-420a-b080-2ce709bfb7d0");
        break;
      case 2:
        map.putString("deviceModel", "spectro");
        map.putInt("rssi", bleDevice.getRssiStrength());
        map.putString("serviceUUID", "89504ca4-c879-446f-a10e-f6c2da131d41");
        break;
      case 3:
        map.putString("deviceModel", "color_muse_pro");
        map.putInt("rssi", bleDevice.getRssiStrength());
        map.putString("serviceUUID", "89504ca4-c879-446f-a10e-f6c2da131d41");
        break;
      case 4:
        map.putString("deviceModel", "spectro_print");
        map.putInt("rssi", bleDevice.getRssiStrength());
        map.putString("serviceUUID", "74b995d7-5817-422d-aa37-fd298cc13197");
        break;
      default:
        return null;
    }
    return map;
  }

  /**
   * Flattens each filter's attributes into one list per side, so the grouping is lost;
   * parseSearchFilters rebuilds it from "k". Only the selected and available filters are written,
   * not the full filter list.
   */
  public static WritableMap convert(SearchFilterSet filterSet) {
    final WritableMap writableMap = Arguments.createMap();
    final WritableArray selectedFilters = Arguments.createArray();
    final Collection<SearchFilter> srcSelected = filterSet.getSelectedFilters();
    for (SearchFilter filter : srcSelected) {
      final Collection<ProductAttribute> attributes = filter.getAttributes();
      for (ProductAttribute attribute : attributes) {
        final WritableMap map = convert(attribute);
        selectedFilters.pushMap(map);
      }
    }
    writableMap.putArray("selectedFilters", selectedFilters);
    final WritableArray availableFilters = Arguments.createArray();
    final Collection<SearchFilter> srcAvailable = filterSet.getAvailableFilters();
    for (SearchFilter filter : srcAvailable) {
      final Collection<ProductAttribute> attributes = filter.getAttributes();
      for (ProductAttribute attribute : attributes) {
        final WritableMap map = convert(attribute);
        availableFilters.pushMap(map);
      }
    }
    writableMap.putArray("availableFilters", availableFilters);
    return writableMap;
  }

  /**
   * Runs on the async pool, so any exception while reading the map, such as a wrong-typed value,
   * completes the returned future exceptionally instead of throwing to the caller.
   */
  public static CompletableFuture<ProductSearch> parseSearchParams(ReadableMap search){
    return CompletableFuture.supplyAsync(() -> {
      final ProductSearch productSearch = new ProductSearch();

      if(search.hasKey("limit")) {
        productSearch.setLimit(search.getInt("limit"));
      }

      if (search.hasKey("skip")) {
        productSearch.setSkip(search.getInt("skip"));
      }

      if (search.hasKey("color_term")) {
        final ReadableMap colorTerm = search.getMap("color_term");
        final ColorSearch colorSearchTerm = new ColorSearch(colorTerm);
        productSearch.setColorSearchTerm(colorSearchTerm);
      }

      // color_search_opts is read without a hasKey check, unlike the optional keys around it, so
      // the input is expected to contain it; search_type below is treated the same way.
      final ReadableMap color_search_opts = search.getMap("color_search_opts");

      if (color_search_opts.hasKey("illuminant")) {
        final String illuminantName = color_search_opts.getString("illuminant");
        final Illuminants illuminants = Illuminants.fromString(illuminantName);
        productSearch.setTargetIlluminant(illuminants);
      }

      if (color_search_opts.hasKey("observer")) {
        final String observerName = color_search_opts.getString("observer");
        final Observer observer = Observer.fromString(observerName);
        productSearch.setTargetObserver(observer);
      }

      if (color_search_opts.hasKey("batch_restriction")) {
        final String batch_restriction = color_search_opts.getString("batch_restriction");
        productSearch.setTargetBatch(batch_restriction);
      }

      // An unrecognized delta_e string matches no case and leaves the ProductSearch's delta type
      // as it was.
      if (color_search_opts.hasKey("delta_e")) {
        final String delta_e = color_search_opts.getString("delta_e");
        switch (delta_e) {
          case "de_1976":
            productSearch.setColorDeltaType(ColorDelta.Types.DeltaE_1976);
            break;
          case "de_cmc_21":
            productSearch.setColorDeltaType(ColorDelta.Types.DeltaCMC_2_1);
            break;
          case "de_cmc_11":
            productSearch.setColorDeltaType(ColorDelta.Types.DeltaCMC_1_1);
            break;
          case "de_94_gfx":
            productSearch.setColorDeltaType(ColorDelta.Types.Delta_1994_GraphicArts);
            break;
          case "de_2000":
            productSearch.setColorDeltaType(ColorDelta.Types.DeltaE2000);
            break;
          case "de_94_textiles":
            productSearch.setColorDeltaType(ColorDelta.Types.DeltaE_1994_Textiles);
            break;
          default:
            // use default
        }
      }

      // max_delta_e is read as a number, while the other options are strings.
      if (color_search_opts.hasKey("max_delta_e")) {
        final double max_delta_e = color_search_opts.getDouble("max_delta_e");
        productSearch.setMaximumAcceptableDeltaE(max_delta_e);
      }

      if (search.hasKey("text_term")) {
        final String text_query = search.getString("text_term");
        productSearch.setSearchTerm(text_query);
      }

      // Filter descriptors use the same k, v, kt and vt layout and grouping as the filter-set
      // lists.
      if (search.hasKey("filter_descriptors")) {
        final Collection<SearchFilter> searchFilters = JSONUtility.parseSearchFilters(search, "filter_descriptors");
        productSearch.setSearchFilters(searchFilters);
      }

      final String search_type = search.getString("search_type");
      boolean preferOnline;
      // The comparison ignores case, so "Inspirations" also marks an inspirations search.
      final boolean isInspirationsSearch = search_type.equalsIgnoreCase("inspirations");
      // Follows the same online_mode rule as FilterManager: explicit "online" or "offline" wins,
      // and otherwise the mode follows the search type.
      if(search.hasKey("online_mode")){
        String onlineMode = search.getString("online_mode");
        switch (onlineMode){
          case "online":
            preferOnline = true;
            break;
          case "offline":
            preferOnline = false;
            break;
          default:
            preferOnline = isInspirationsSearch;
            break;
        }
      }else{
        preferOnline = isInspirationsSearch;
      }
      productSearch.isInspirationSearch(isInspirationsSearch);
      productSearch.preferOnline(preferOnline);

      if(search.hasKey("sort_descriptors")) {
        // LinkedHashMap keeps the descriptors in array order. A repeated sort_key keeps its first
        // position but takes the later sort_ascending flag.
        LinkedHashMap<String, Boolean> sortDescriptors = new LinkedHashMap<>();

        final ReadableArray sort_descriptors = search.getArray("sort_descriptors");
        final List<String> sortKeys = Arrays.asList(ProductSearch.allSortKeys());
        for (int i = 0; i < sort_descriptors.size(); i++) {
          final ReadableMap sort_descriptor = sort_descriptors.getMap(i);
          // Keys not listed by ProductSearch.allSortKeys() are dropped without an error.
          if (sortKeys.contains(sort_descriptor.getString("sort_key"))) {
            sortDescriptors.put(sort_descriptor.getString("sort_key"), sort_descriptor.getBoolean("sort_ascending"));
          }
        }
        productSearch.setSortOrder(sortDescriptors);
      }

      return productSearch;
    });
  }

  /**
   * Describes the curve as a start wavelength, a step and the intensities only. The step comes
   * from the first two points, so the curve must hold at least two evenly spaced points. For
   * example, points at 400 and 410 give start 400 and step 10.
   */
  public static WritableMap convert(SpectralProductColor spectralProductColor) {
    WritableMap map = Arguments.createMap();
    final SpectralCurve curve = spectralProductColor.getSpectralCurve();
    map.putInt("start", curve.get(0).getWavelength());
    int step = curve.get(1).getWavelength() - curve.get(0).getWavelength();
    map.putInt("step", step);
    final WritableArray array = Arguments.createArray();
    for (SpectralPoint spectralPoint : curve) {
      array.pushDouble(spectralPoint.getIntensity());
    }
    map.putArray("curve", array);
    return map;
  }

  /**
   * Goes through colorScan.toMap() and the Map overload, so it carries the Gson conversion rules
   * for nulls and numbers.
   */
  public static Object convertSpectralScan(ColorScan colorScan) {
    return convert(colorScan.toMap());
  }

  /**
   * The code is sent as a string, and an empty or null message is replaced by a placeholder so JS
   * always receives text. Exceptions of the two types checked below also get a "data" map with
   * their extra field.
   */
  public static WritableMap convert(VariableException exception) {
    WritableMap map = Arguments.createMap();
    map.putString("code", String.valueOf(exception.getCode()));
    String message = exception.getMessage();
    if(TextUtils.isEmpty(message)){
      message = "no-message-present";
    }
    map.putString("message", message);
    if(exception instanceof BluetoothDiscoveryException){
      WritableMap data = Arguments.createMap();
      data.putInt("android_error_code", ((BluetoothDiscoveryException) exception).getScanError());
      map.putMap("data", data);
    }
    if(exception instanceof ZeroColorimetersDiscoveredException){
      WritableMap data = Arguments.createMap();
      data.putBoolean("did_user_cancel", ((ZeroColorimetersDiscoveredException)exception).didUserCancelCompanionDevice());
      map.putMap("data", data);
    }
    return map;
  }
}

/*
 * Stores one product for offline search as a Realm object, built from a server JSON object
 * together with color and attribute lists that the caller has already converted. The constructor
 * copies the identity, hex color, image URLs and sort keys from the JSON. toMap goes the other
 * way, giving a map with the same uuid, hex, sorts and imgs shapes plus attribute and color
 * sections. All state is read and written through the realmGet$/realmSet$ accessors, and the
 * public getters, setters and Product methods are thin layers over them.
 */
package com.welnemex.search;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.RGB;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.util.json.JSONSerializer;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.com_welnemex_search_LocalProductDetailRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored under the Realm class name VRLMOfflineProduct, so that name, not the Java class name,
 * identifies its table.
 */
@RealmClass(name = "VRLMOfflineProduct")
public class LocalProductDetail extends RealmObject implements Product,
    com_welnemex_search_LocalProductDetailRealmProxyInterface {
  /**
   * uuid is the primary key, so it uniquely identifies a stored product.
   */
  @PrimaryKey @Required String uuid;
  @Required String hex;
  /**
   * Indexed sort keys copied from the JSON "sorts" object; each stays 0 when its key is absent.
   */
  @Index int hue, brightness, saturation;
  @Required @Index String name;
  @Required @Index String code;

  /**
   * The JSON constructor does not set this; in this class only setIsInspiration writes it.
   */
  @Index public boolean isInspiration;

  double vendorOrder;

  RealmList<LocalProductImage> images;
  RealmList<LocalProductAttribute> attributes; // these are actual attributes
  RealmList<LocalProductAttribute> filters; // these are filter attributes
  /**
   * Holds every batch of colors; getProductColors narrows this to the adjusted batch.
   */
  RealmList<OfflineBatchedLabColor> colors;
  /**
   * Not filled by the JSON constructor, so it stays null unless set through realmSet$spectrums.
   */
  RealmList<OfflineSpectralColor> spectrums;


  /**
   * Expects json to hold string uuid and hex and a sorts object, with imgs optional; the colors,
   * attributes and filters lists are stored as given.
   */
  public LocalProductDetail(
      JsonObject json,
      RealmList<OfflineBatchedLabColor> colors,
      RealmList<LocalProductAttribute> productAttributes,
      RealmList<LocalProductAttribute> filters) {
    // Gives a Realm proxy subclass its object context before any accessor below runs.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }

    realmSet$filters(filters);

    realmSet$uuid(json.get("uuid").getAsString());
    realmSet$hex(json.get("hex").getAsString());

    // Without imgs, images stays null, which getImages and toMap both treat as no images.
    if (json.has("imgs")) {
      realmSet$images(new RealmList<>());
      JsonArray imagesJSON = json.getAsJsonArray("imgs");
      for (JsonElement e : imagesJSON) {
        JsonObject imageJSON = e.getAsJsonObject();
        // Each key of each object becomes one image, so [{"thumb":"a","full":"b"}] yields two
        // entries, (thumb, a) and (full, b).
        for (String key : imageJSON.keySet()) {
          realmGet$images().add(new LocalProductImage(key, imageJSON.get(key).getAsString()));
        }
      }
    }

    // sorts must be present because its keys are read directly; an absent key leaves its field at
    // the default, 0 for numbers and null for name and code.
    JsonObject sorts = json.getAsJsonObject("sorts");
    if (sorts.has("hue")) realmSet$hue(sorts.get("hue").getAsInt());
    if (sorts.has("saturation")) realmSet$saturation(sorts.get("saturation").getAsInt());
    if (sorts.has("brightness")) realmSet$brightness(sorts.get("brightness").getAsInt());
    if (sorts.has("name")) realmSet$name(sorts.get("name").getAsString());
    if (sorts.has("code")) realmSet$code(sorts.get("code").getAsString());
    if (sorts.has("vendorOrder")) realmSet$vendorOrder(sorts.get("vendorOrder").getAsDouble());

    realmSet$colors(colors);
    realmSet$attributes(productAttributes);
  }

  /**
   * Only for Realm; use the JSON constructor instead.
   */
  public LocalProductDetail() {
    // Same context injection as the JSON constructor; every field keeps its default until set.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  @Override
  public String getUUID() {
    return realmGet$uuid();
  }

  // PRODUCT
  @Override
  public List<String> getImages() {
    final List<String> urls = new ArrayList<>();
    // images is null if "imgs" was missing from the source JSON, which gives no URLs, as in toMap.
    if (realmGet$images() != null) {
      for (final LocalProductImage img : (Iterable<LocalProductImage>) realmGet$images()) urls.add(img.getURL());
    }
    return urls;
  }

  @Override
  public List<OfflineSpectralColor> getSpectralColors() {
    return realmGet$spectrums();
  }

  @Override
  public List<LocalProductAttribute> getAttributes() {
    return realmGet$attributes();
  }

  /**
   * Returns the stored filters list itself, not a copy.
   */
  public RealmList<LocalProductAttribute> internalProductFilters() {
    return realmGet$filters();
  }

  @Override
  public List<ProductColor> internalProductColors() {
    // Copies every color whatever its batch, unlike getProductColors.
    return new ArrayList<>(realmGet$colors());
  }

  @Override
  public List<OfflineBatchedLabColor> getProductColors() {
    final List<OfflineBatchedLabColor> adjustedColors = new ArrayList<>();
    for (final OfflineBatchedLabColor color : (Iterable<OfflineBatchedLabColor>) realmGet$colors()){
      // Batch names match exactly and case-sensitively: with batches adjusted, standard and
      // adjusted, the first and third are returned.
      if (color.getBatch().equals("adjusted")) {
        adjustedColors.add(color);
      }
    }
    return adjustedColors;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    // The lists are put into the map before they are filled, which works because the map holds
    // these same list objects.
    List filters = new ArrayList<>();
    List productAttributes = new ArrayList<>();
    List<Map<String, String>> imgs = new ArrayList<>();

    map.put("uuid", realmGet$uuid());
    map.put("hex", realmGet$hex());

    map.put("product_attributes", productAttributes);
    map.put("filters", filters);
    // Attributes are split by each one's own isFilterAttribute flag, reading only the attributes
    // list.
    for (final ProductAttribute attribute : getAttributes()) {
      if (attribute.isFilterAttribute()) {
        filters.add(attribute.toMap());
      } else {
        productAttributes.add(attribute.toMap());
      }
    }

    // sorts is stored as a Gson JsonObject inside an otherwise plain map, the same shape the
    // constructor reads.
    JsonObject sorts = new JsonObject();
    sorts.addProperty("vendorOrder", realmGet$vendorOrder());
    sorts.addProperty("hue", realmGet$hue());
    sorts.addProperty("saturation", realmGet$saturation());
    sorts.addProperty("brightness", realmGet$brightness());
    sorts.addProperty("name", realmGet$name());
    sorts.addProperty("code", realmGet$code());
    map.put("sorts", sorts);


    map.put("colors", JSONSerializer.buildCompositions(this));
    map.put("imgs", imgs);

    // Each image becomes a single-key map, matching the imgs shape the constructor reads, so two
    // images give [{k1: url1}, {k2: url2}].
    if (realmGet$images() != null) {
      for (final LocalProductImage img : (Iterable<LocalProductImage>) realmGet$images()) {
        HashMap<String, String> imageMap = new HashMap<>();
        imageMap.put(img.getKey(), img.getURL());
        imgs.add(imageMap);
      }
    }

    return map;
  }

  @Override
  public int toColor() {
    // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException otherwise;
    // #FF8800 gives 0xFFFF8800 with full alpha.
    return Color.parseColor(realmGet$hex());
  }

  @Override
  public String toHex() {
    return realmGet$hex();
  }

  public LabColor toLab(Illuminants illuminant) {
    // Derived from the hex string alone, not from the stored colors lists.
    return new RGB(toColor()).toLAB().toLab(illuminant);
  }

  /**
   * Returns the same value as getUUID.
   */
  public String getUuid() {
    return realmGet$uuid();
  }

  public void setUuid(String uuid) {
    realmSet$uuid(uuid);
  }

  public void setHex(String hex) {
    realmSet$hex(hex);
  }

  public void setColors(RealmList<OfflineBatchedLabColor> colors) {
    realmSet$colors(colors);
  }

  public void setAttributes(RealmList<LocalProductAttribute> attributes) {
    realmSet$attributes(attributes);
  }

  public List<LocalProductAttribute> getFilters() {
    return realmGet$filters();
  }

  public void setFilters(RealmList<LocalProductAttribute> filters) {
    realmSet$filters(filters);
  }

  public void setImages(RealmList<LocalProductImage> images) {
    realmSet$images(images);
  }

  public boolean isInspiration() {
    return realmGet$isInspiration();
  }

  public void setIsInspiration(boolean isInspiration) {
    realmSet$isInspiration(isInspiration);
  }

  public void setName(String name) {
    realmSet$name(name);
  }

  public void setCode(String code) {
    realmSet$code(code);
  }

  public void setVendorOrder(double vendorOrder) {
    realmSet$vendorOrder(vendorOrder);
  }

  public void setHue(int hue) {
    realmSet$hue(hue);
  }

  public void setSaturation(int saturation) {
    realmSet$saturation(saturation);
  }

  public void setBrightness(int brightness) {
    realmSet$brightness(brightness);
  }


  /**
   * Plain field access on an unmanaged instance; a managed Realm proxy overrides these accessors
   * to read and write the database instead.
   */
  @Override
  public String realmGet$code() {
    return code;
  }

  @Override
  public boolean realmGet$isInspiration() {
    return isInspiration;
  }

  @Override
  public String realmGet$uuid() {
    return uuid;
  }

  @Override
  public String realmGet$hex() {
    return hex;
  }

  @Override
  public double realmGet$vendorOrder() {
    return vendorOrder;
  }

  @Override
  public int realmGet$hue() {
    return this.hue;
  }

  @Override
  public int realmGet$saturation() {
    return this.saturation;
  }

  @Override
  public int realmGet$brightness() {
    return this.brightness;
  }

  @Override
  public String realmGet$name() {
    return name;
  }

  /**
   * Raw RealmList type, hence the casts to typed Iterables in getImages, getProductColors and
   * toMap.
   */
  @Override
  public RealmList realmGet$images() {
    return images;
  }

  @Override
  public RealmList realmGet$attributes() {
    return attributes;
  }

  @Override
  public RealmList realmGet$filters() {
    return filters;
  }

  @Override
  public RealmList realmGet$colors() {
    return colors;
  }

  @Override
  public RealmList realmGet$spectrums() {
    return spectrums;
  }

  @Override
  public void realmSet$code(String code) {
    this.code = code;
  }

  @Override
  public void realmSet$isInspiration(boolean isInspiration) {
    this.isInspiration = isInspiration;
  }

  @Override
  public void realmSet$uuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public void realmSet$hex(String hex) {
    this.hex = hex;
  }

  @Override
  public void realmSet$vendorOrder(double vendorOrder) {
    this.vendorOrder = vendorOrder;
  }

  @Override
  public void realmSet$hue(int hue) {
    this.hue = hue;
  }

  @Override
  public void realmSet$saturation(int saturation) {
    this.saturation = saturation;
  }

  @Override
  public void realmSet$brightness(int brightness) {
    this.brightness = brightness;
  }

  @Override
  public void realmSet$name(String name) {
    this.name = name;
  }

  @Override
  public void realmSet$images(RealmList images) {
    this.images = images;
  }

  @Override
  public void realmSet$attributes(RealmList attributes) {
    this.attributes = attributes;
  }

  @Override
  public void realmSet$filters(RealmList filters) {
    this.filters = filters;
  }

  @Override
  public void realmSet$colors(RealmList colors) {
    this.colors = colors;
  }

  @Override
  public void realmSet$spectrums(RealmList spectrums) {
    this.spectrums = spectrums;
  }
}

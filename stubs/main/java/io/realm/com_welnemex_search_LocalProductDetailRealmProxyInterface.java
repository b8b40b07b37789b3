/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

/** The accessors LocalProductDetail implements, as Realm's generated proxy interface names them. */
public interface com_welnemex_search_LocalProductDetailRealmProxyInterface {
    String realmGet$code();

    boolean realmGet$isInspiration();

    String realmGet$uuid();

    String realmGet$hex();

    double realmGet$vendorOrder();

    int realmGet$hue();

    int realmGet$saturation();

    int realmGet$brightness();

    String realmGet$name();

    RealmList realmGet$images();

    RealmList realmGet$attributes();

    RealmList realmGet$filters();

    RealmList realmGet$colors();

    RealmList realmGet$spectrums();

    void realmSet$code(String code);

    void realmSet$isInspiration(boolean isInspiration);

    void realmSet$uuid(String uuid);

    void realmSet$hex(String hex);

    void realmSet$vendorOrder(double vendorOrder);

    void realmSet$hue(int hue);

    void realmSet$saturation(int saturation);

    void realmSet$brightness(int brightness);

    void realmSet$name(String name);

    void realmSet$images(RealmList images);

    void realmSet$attributes(RealmList attributes);

    void realmSet$filters(RealmList filters);

    void realmSet$colors(RealmList colors);

    void realmSet$spectrums(RealmList spectrums);
}

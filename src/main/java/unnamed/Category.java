package unnamed;

final class Category {
    GeoPoint[] items;
    short flags;
    String name;
}

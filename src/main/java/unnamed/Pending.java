package unnamed;

/**
 * Products offered for download.
 */
final class Pending {

    private Pending() {
    }

    /** The number of products in the catalog, 0 when there is none. */
    static int count() {
        // The catalog is loaded again on each call.
        SaveState catalog = CatalogLoader.loadCatalog();
        if (catalog == null || catalog.products == null) {
            return 0;
        }
        return catalog.products.size();
    }
}

package ir.sybevio.products;

import io.realm.annotations.RealmModule;

import ir.sybevio.inside.sharedlibs.settings.ProductFile;
import ir.sybevio.inside.sharedlibs.settings.ProductModel;

/**
 * Schema of the product Realms: every product model with its file model (ProductsRealm also reads
 * ProductModel through it).
 */
@SuppressWarnings("deprecation")
@RealmModule(classes = {
    ProductModel.class, ProductFile.class, ProductModel2.class, ProductFile2.class, ProductModel3.class, ProductFile3.class
})
public class ProductModule2 {
}

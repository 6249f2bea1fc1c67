/*
 * Defers MainActivity.filterPackages with the stored product, package array, checkbox and list
 * array until get is called, and returns its result.
 */
package app.adb;

import android.widget.CheckBox;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.List;
import java.util.function.Supplier;

public final class ResultSupplier implements Supplier<Object> {
    public ProductInfo product;
    public PackageEntry[] items;
    public CheckBox checkBox;
    public List[] lists;

    @Override
    public final Object get() {
        return MainActivity.filterPackages(product, items, checkBox, lists);
    }
}

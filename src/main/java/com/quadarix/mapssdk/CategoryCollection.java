/*
 * Wraps the category list, and getCategories returns Utils.toList of the stored list.
 */
package com.quadarix.mapssdk;

import java.util.List;

public class CategoryCollection implements MPModelBase {
    final List<Category> categories;

    CategoryCollection(List<Category> categories) {
        this.categories = categories;
    }

    public List<Category> getCategories() {
        return Utils.toList(categories);
    }
}

/*
 * Holds one grid tile's label text and drawable resource id.
 */
package com.dalverio.mp3cutterjoiner;

public class CategoryItem {

    String data;
    int image;

    public CategoryItem(String data, int image) {
        this.data = data;
        this.image = image;
    }
}

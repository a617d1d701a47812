/*
 * Data record that Firebase fills by reflection; it needs the empty constructor, and stored fields
 * without a matching member are ignored.
 */
package com.dalverio.mp3cutterjoiner.linkapp;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class App {
    public int index;
    public String url;
    public String icon;
    public String description;
    public boolean show;

    public App() {
    }
}

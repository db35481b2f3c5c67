/*
 * Stand-in for Iconify's Entypo module: a few "entypo-" icons mapped to symbols of the font in
 * assets/iconify/android-iconify-entypo.ttf (a copy of DejaVu Sans Mono). Written for this project;
 * not the real library.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class EntypoModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "iconify/android-iconify-entypo.ttf";
    }

    @Override
    public Icon[] characters() {
        return EntypoIcons.values();
    }
}

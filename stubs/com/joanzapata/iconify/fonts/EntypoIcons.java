/*
 * Stand-in for Iconify's Entypo icon set: keys "entypo-<name>", each a symbol the module's font
 * (DejaVu Sans Mono) holds. Written for this project; not the real library.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

public enum EntypoIcons implements Icon {
    entypo_home('\u2302'),
    entypo_star('\u2605'),
    entypo_heart('\u2665'),
    entypo_phone('\u260e'),
    entypo_mail('\u2709'),
    entypo_check('\u2713'),
    entypo_cross('\u2717'),
    entypo_cog('\u2699');

    private final char character;

    EntypoIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}

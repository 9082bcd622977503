/*
 * Holds the fixed set of navigation icons, each a NavGlyph built from a path on the 24-unit grid.
 * The object initialises all its properties on first access, so every glyph's fine and firm
 * vectors are built together then and shared afterwards.
 */
package com.pelbevex.erp.feature.home

object NavGlyphs {
    // A house outline with a door.
    val home = NavGlyph(
        name = "home",
        path = "M3.6 10.4 L12 3.7 L20.4 10.4 V19.3 A1.7 1.7 0 0 1 18.7 21 H5.3 A1.7 1.7 0 0 1 3.6 19.3 Z " +
            "M9.6 21 V15.2 A0.8 0.8 0 0 1 10.4 14.4 H13.6 A0.8 0.8 0 0 1 14.4 15.2 V21"
    )

    // Four rounded tiles in a two-by-two grid.
    val sections = NavGlyph(
        name = "sections",
        path = "M5.6 3.6 H8.4 A2 2 0 0 1 10.4 5.6 V8.4 A2 2 0 0 1 8.4 10.4 H5.6 A2 2 0 0 1 3.6 8.4 V5.6 A2 2 0 0 1 5.6 3.6 Z " +
            "M15.6 3.6 H18.4 A2 2 0 0 1 20.4 5.6 V8.4 A2 2 0 0 1 18.4 10.4 H15.6 A2 2 0 0 1 13.6 8.4 V5.6 A2 2 0 0 1 15.6 3.6 Z " +
            "M5.6 13.6 H8.4 A2 2 0 0 1 10.4 15.6 V18.4 A2 2 0 0 1 8.4 20.4 H5.6 A2 2 0 0 1 3.6 18.4 V15.6 A2 2 0 0 1 5.6 13.6 Z " +
            "M15.6 13.6 H18.4 A2 2 0 0 1 20.4 15.6 V18.4 A2 2 0 0 1 18.4 20.4 H15.6 A2 2 0 0 1 13.6 18.4 V15.6 A2 2 0 0 1 15.6 13.6 Z"
    )

    // A box seen from above, with its edges and a strap.
    val inventory = NavGlyph(
        name = "inventory",
        path = "M12 2.9 L20.3 7.4 V16.6 L12 21.1 L3.7 16.6 V7.4 Z " +
            "M3.7 7.4 L12 11.9 L20.3 7.4 M12 11.9 V21.1 M7.85 5.15 L16.15 9.65 V12.6"
    )

    /**
     * A circle of radius 9 holding a head and shoulders. Each full circle is drawn as two half
     * arcs, because a single arc whose start equals its end draws nothing.
     */
    val account = NavGlyph(
        name = "account",
        path = "M21 12 A9 9 0 1 1 3 12 A9 9 0 1 1 21 12 Z " +
            "M15.2 9.9 A3.2 3.2 0 1 1 8.8 9.9 A3.2 3.2 0 1 1 15.2 9.9 Z " +
            "M6.4 18.7 C7.8 16.6 9.7 15.6 12 15.6 C14.3 15.6 16.2 16.6 17.6 18.7"
    )
}

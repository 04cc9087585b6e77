/*
 * Builds a fixed set of 24 by 24 dp vector icons as properties of one object, each on a 24-unit
 * viewport so that one path unit maps to one dp at the default size. Two private factories share
 * the same builder setup. icon runs a lambda of moveTo/curveTo-style calls for the first few
 * icons, while pathIcon parses an SVG-style path string into a single white path with a chosen
 * fill rule. Kotlin runs every property initializer together on the object's first access, so all
 * paths are built then rather than on each draw, and the vals are never reassigned.
 */
package education.poly.tutor.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * 24x24 white-filled vector icons for the tutor screens, built inline either from
 * path commands ([icon]) or from SVG path data ([pathIcon]).
 */
object TutorIcons {

    /**
     * Drawn as two subpaths under the default non-zero rule: a closed capsule for the microphone
     * head, then a stand made of an inner arc, a stem and an outer arc.
     */
    val mic: ImageVector = icon("mic") {
        path(fill = SolidColor(Color.White)) {
            // Control points 1.66 from each end approximate a quarter circle of radius 3, so this
            // curve from (12,14) to (15,11) forms the capsule's bottom-right corner.
            moveTo(12f, 14f); curveTo(13.66f, 14f, 15f, 12.66f, 15f, 11f)
            verticalLineTo(5f); curveTo(15f, 3.34f, 13.66f, 2f, 12f, 2f); curveTo(10.34f, 2f, 9f, 3.34f, 9f, 5f)
            verticalLineTo(11f); curveTo(9f, 12.66f, 10.34f, 14f, 12f, 14f); close()
            // The second subpath runs the inner arc of radius 5 from (17,11) round to (7,11),
            // steps out to x 5, follows the outer arc down to the stem at (11,17.92) and back up
            // the other side, so only the band between the arcs is filled.
            moveTo(17f, 11f); curveTo(17f, 13.76f, 14.76f, 16f, 12f, 16f); curveTo(9.24f, 16f, 7f, 13.76f, 7f, 11f)
            horizontalLineTo(5f); curveTo(5f, 14.53f, 7.61f, 17.43f, 11f, 17.92f); verticalLineTo(21f)
            horizontalLineTo(13f); verticalLineTo(17.92f); curveTo(16.39f, 17.43f, 19f, 14.53f, 19f, 11f)
            horizontalLineTo(17f); close()
        }
    }

    /**
     * One closed outline of a cross whose arms are 2 units thick (11 to 13 on each axis) and reach
     * 5 and 19 at the tips; with no inner subpaths, the fill rule makes no difference.
     */
    val plus: ImageVector = icon("plus") {
        path(fill = SolidColor(Color.White)) {
            moveTo(19f, 13f); horizontalLineTo(13f); verticalLineTo(19f); horizontalLineTo(11f)
            verticalLineTo(13f); horizontalLineTo(5f); verticalLineTo(11f); horizontalLineTo(11f)
            verticalLineTo(5f); horizontalLineTo(13f); verticalLineTo(11f); horizontalLineTo(19f); close()
        }
    }

    /**
     * The outer rounded rectangle runs counter-clockwise on screen, while every key square and the
     * space bar run clockwise, so the default non-zero rule leaves the keys as holes; reversing
     * either direction would fill them in.
     */
    val keyboard: ImageVector = icon("keyboard") {
        path(fill = SolidColor(Color.White)) {
            moveTo(20f, 5f); horizontalLineTo(4f); curveTo(2.9f, 5f, 2f, 5.9f, 2f, 7f)
            verticalLineTo(17f); curveTo(2f, 18.1f, 2.9f, 19f, 4f, 19f); horizontalLineTo(20f)
            curveTo(21.1f, 19f, 22f, 18.1f, 22f, 17f); verticalLineTo(7f); curveTo(22f, 5.9f, 21.1f, 5f, 20f, 5f); close()
            moveTo(11f, 8f); horizontalLineTo(13f); verticalLineTo(10f); horizontalLineTo(11f); close()
            moveTo(11f, 11f); horizontalLineTo(13f); verticalLineTo(13f); horizontalLineTo(11f); close()
            moveTo(8f, 8f); horizontalLineTo(10f); verticalLineTo(10f); horizontalLineTo(8f); close()
            moveTo(8f, 11f); horizontalLineTo(10f); verticalLineTo(13f); horizontalLineTo(8f); close()
            moveTo(7f, 13f); horizontalLineTo(5f); verticalLineTo(11f); horizontalLineTo(7f); close()
            moveTo(7f, 10f); horizontalLineTo(5f); verticalLineTo(8f); horizontalLineTo(7f); close()
            // This wide bar, from x 8 to 16 and y 15 to 17, is the space key; the other inner
            // subpaths are 2-by-2 squares in rows starting at y 8 and y 11.
            moveTo(16f, 17f); horizontalLineTo(8f); verticalLineTo(15f); horizontalLineTo(16f); close()
            moveTo(16f, 13f); horizontalLineTo(14f); verticalLineTo(11f); horizontalLineTo(16f); close()
            moveTo(16f, 10f); horizontalLineTo(14f); verticalLineTo(8f); horizontalLineTo(16f); close()
            moveTo(19f, 13f); horizontalLineTo(17f); verticalLineTo(11f); horizontalLineTo(19f); close()
            moveTo(19f, 10f); horizontalLineTo(17f); verticalLineTo(8f); horizontalLineTo(19f); close()
        }
    }

    /**
     * One closed outline: the head's diagonal edges meet at the tip (12,4), and a 2-unit shaft
     * runs from y 7.83 down to 20.
     */
    val arrow_up: ImageVector = icon("arrow_up") {
        path(fill = SolidColor(Color.White)) {
            moveTo(4f, 12f); lineTo(5.41f, 13.41f); lineTo(11f, 7.83f); verticalLineTo(20f); horizontalLineTo(13f)
            verticalLineTo(7.83f); lineTo(18.58f, 13.41f); lineTo(20f, 12f); lineTo(12f, 4f); close()
        }
    }

    /**
     * A plain 12-unit square centred in the viewport, inset 6 on every side.
     */
    val stop: ImageVector = icon("stop") {
        path(fill = SolidColor(Color.White)) { moveTo(6f, 6f); horizontalLineTo(18f); verticalLineTo(18f); horizontalLineTo(6f); close() }
    }

    /**
     * The arrowhead (12,1)-(7,6)-(12,11) joins a ring segment about (12,13), with an inner arc of
     * radius 6 and an outer arc of radius 8, each built from quarter-circle curves.
     */
    val replay: ImageVector = icon("replay") {
        path(fill = SolidColor(Color.White)) {
            moveTo(12f, 5f); verticalLineTo(1f); lineTo(7f, 6f); lineTo(12f, 11f); verticalLineTo(7f)
            curveTo(15.31f, 7f, 18f, 9.69f, 18f, 13f); curveTo(18f, 16.31f, 15.31f, 19f, 12f, 19f)
            curveTo(8.69f, 19f, 6f, 16.31f, 6f, 13f); horizontalLineTo(4f); curveTo(4f, 17.42f, 7.58f, 21f, 12f, 21f)
            curveTo(16.42f, 21f, 20f, 17.42f, 20f, 13f); curveTo(20f, 8.58f, 16.42f, 5f, 12f, 5f); close()
        }
    }

    /**
     * A single closed outline under the default non-zero rule; the same outline string opens the
     * next two icons.
     */
    val cloud: ImageVector = pathIcon(
        "cloud",
        "M19.35 10.04 C18.67 6.59 15.64 4 12 4 C9.11 4 6.6 5.64 5.35 8.04 C2.34 8.36 0 10.91 0 14 C0 17.31 2.69 20 6 20 L19 20 C21.76 20 24 17.76 24 15 C24 12.36 21.95 10.22 19.35 10.04 Z",
    )
    /**
     * Even-odd filling turns the check mark, which lies wholly inside the cloud, into a cut-out,
     * because points covered by both subpaths are crossed twice.
     */
    val cloud_done: ImageVector = pathIcon(
        "cloud_done",
        "M19.35 10.04 C18.67 6.59 15.64 4 12 4 C9.11 4 6.6 5.64 5.35 8.04 C2.34 8.36 0 10.91 0 14 C0 17.31 2.69 20 6 20 L19 20 C21.76 20 24 17.76 24 15 C24 12.36 21.95 10.22 19.35 10.04 Z M10 17 L6.5 13.5 L7.91 12.09 L10 14.17 L15.18 9 L16.59 10.41 L10 17 Z",
        PathFillType.EvenOdd,
    )
    /**
     * The same cloud with two 2-wide rectangles, a bar from y 8.5 to 14 and a dot from y 15.5 to
     * 17.5, both left empty by even-odd filling.
     */
    val cloud_alert: ImageVector = pathIcon(
        "cloud_alert",
        "M19.35 10.04 C18.67 6.59 15.64 4 12 4 C9.11 4 6.6 5.64 5.35 8.04 C2.34 8.36 0 10.91 0 14 C0 17.31 2.69 20 6 20 L19 20 C21.76 20 24 17.76 24 15 C24 12.36 21.95 10.22 19.35 10.04 Z M11 8.5 L13 8.5 L13 14 L11 14 Z M11 15.5 L13 15.5 L13 17.5 L11 17.5 Z",
        PathFillType.EvenOdd,
    )
    /**
     * The trailing spaces in each piece matter: the third piece ends in 10.43 and the fourth
     * starts with 4, so without the space the parser would read one number, 10.434, and shift the
     * path.
     */
    val sync_arrows: ImageVector = pathIcon(
        "sync_arrows",
        "M12 4 L12 1 L8 5 L12 9 L12 6 C15.31 6 18 8.69 18 12 C18 13.01 17.75 13.97 17.3 14.8 " +
            "L18.76 16.26 C19.54 15.03 20 13.57 20 12 C20 7.58 16.42 4 12 4 Z M12 18 " +
            "C8.69 18 6 15.31 6 12 C6 10.99 6.25 10.03 6.7 9.2 L5.24 7.74 C4.46 8.97 4 10.43 " +
            "4 12 C4 16.42 7.58 20 12 20 L12 23 L16 19 L12 15 L12 18 Z",
    )

    /**
     * The arrow and the base bar are separate subpaths that do not overlap, so the default rule
     * paints both solid.
     */
    val download: ImageVector = pathIcon(
        "download",
        "M19 9 L15 9 L15 3 L9 3 L9 9 L5 9 L12 16 L19 9 Z M5 18 L5 20 L19 20 L19 18 L5 18 Z",
    )
    /**
     * A circle of radius 10 built from four curves, with the exclamation mark's bar and dot inside
     * it; even-odd leaves those two rectangles empty.
     */
    val alert_circle: ImageVector = pathIcon(
        "alert_circle",
        "M12 2 C6.48 2 2 6.48 2 12 C2 17.52 6.48 22 12 22 C17.52 22 22 17.52 22 12 " +
            "C22 6.48 17.52 2 12 2 Z M13 17 L11 17 L11 15 L13 15 L13 17 Z M13 13 L11 13 L11 7 L13 7 L13 13 Z",
        PathFillType.EvenOdd,
    )
    /**
     * Two subpaths that do not overlap: the lower chevron band and the upper diamond, so both
     * fill.
     */
    val stack: ImageVector = pathIcon(
        "stack",
        "M11.99 18.54 L4.62 12.81 L3 14.07 L12 21.07 L21 14.07 L19.37 12.8 L11.99 18.54 Z " +
            "M12 16 L19.36 10.27 L21 9 L12 2 L3 9 L4.63 10.27 L12 16 Z",
    )
    /**
     * Mixes H and V commands with L and C; addPathNodes parses them all. The lens interior is a
     * second subpath wound opposite to the ring's outer edge, which is what empties it under the
     * default non-zero rule.
     */
    val search: ImageVector = pathIcon(
        "search",
        "M15.5 14 H14.71 L14.43 13.73 C15.41 12.59 16 11.11 16 9.5 C16 5.91 13.09 3 9.5 3 C5.91 3 3 5.91 3 9.5 C3 13.09 5.91 16 9.5 16 C11.11 16 12.59 15.41 13.73 14.43 L14 14.71 V15.5 L19 20.49 L20.49 19 L15.5 14 Z M9.5 14 C7.01 14 5 11.99 5 9.5 C5 7.01 7.01 5 9.5 5 C11.99 5 14 7.01 14 9.5 C14 11.99 11.99 14 9.5 14 Z",
    )
    val check: ImageVector = pathIcon(
        "check",
        "M9 16.17 L4.83 12 L3.41 13.41 L9 19 L21 7 L19.59 5.59 L9 16.17 Z",
    )
    /**
     * Points right with its tip at (16,12); chevron_left below mirrors it with its tip at (8,12).
     */
    val chevron_right: ImageVector = pathIcon(
        "chevron_right",
        "M10 6 L8.59 7.41 L13.17 12 L8.59 16.59 L10 18 L16 12 L10 6 Z",
    )

    /**
     * A circle of radius 10 with an X cut out of it by even-odd filling; the arms' inner corners
     * sit 1.41 units from the centre, for example at (12,10.59) and (13.41,12).
     */
    val close_circle: ImageVector = pathIcon(
        "close_circle",
        "M12 2 C6.47 2 2 6.47 2 12 C2 17.53 6.47 22 12 22 C17.53 22 22 17.53 22 12 " +
            "C22 6.47 17.53 2 12 2 Z M17 15.59 L15.59 17 L12 13.41 L8.41 17 L7 15.59 " +
            "L10.59 12 L7 8.41 L8.41 7 L12 10.59 L15.59 7 L17 8.41 L13.41 12 L17 15.59 Z",
        PathFillType.EvenOdd,
    )
    /**
     * Four subpaths under the default non-zero rule: the upper eye rim, the slash with the lower
     * rim, and two small pieces near the pupil.
     */
    val eye_off: ImageVector = pathIcon(
        "eye_off",
        "M12 7 C14.76 7 17 9.24 17 12 C17 12.65 16.87 13.26 16.64 13.83 L19.56 16.75 " +
            "C21.07 15.49 22.26 13.86 22.99 12 C21.26 7.61 17 4.5 11.99 4.5 " +
            "C10.59 4.5 9.25 4.75 8.01 5.2 L10.17 7.36 C10.74 7.13 11.35 7 12 7 Z " +
            "M2 4.27 L4.28 6.55 L4.74 7.01 C3.08 8.3 1.78 10.02 1 12 " +
            "C2.73 16.39 7 19.5 12 19.5 C13.55 19.5 15.03 19.2 16.38 18.66 " +
            "L16.8 19.08 L19.73 22 L21 20.73 L3.27 3 L2 4.27 Z " +
            "M7.53 9.8 L9.08 11.35 C9.03 11.56 9 11.78 9 12 C9 13.66 10.34 15 12 15 " +
            "C12.22 15 12.44 14.97 12.65 14.92 L14.2 16.47 C13.53 16.8 12.79 17 12 17 " +
            "C9.24 17 7 14.76 7 12 C7 11.21 7.2 10.47 7.53 9.8 Z " +
            "M11.84 9.02 L14.99 12.17 L15.01 12.01 C15.01 10.35 13.67 9.01 12.01 9.01 L11.84 9.02 Z",
    )
    /**
     * The speaker body plus two sound waves: an inner lens shape from x 14 to 16.5 and an outer
     * arc band from x 14 to 21, each a separate closed subpath.
     */
    val volume: ImageVector = pathIcon(
        "volume",
        "M3 9 V15 H7 L12 20 V4 L7 9 H3 Z M16.5 12 C16.5 10.23 15.48 8.71 14 7.97 " +
            "V16.02 C15.48 15.29 16.5 13.77 16.5 12 Z M14 3.23 V5.29 C16.89 6.15 19 8.83 19 12 " +
            "C19 15.17 16.89 17.85 14 18.71 V20.77 C18.01 19.86 21 16.28 21 12 C21 7.72 18.01 4.14 14 3.23 Z",
    )
    /**
     * One outline: a stem from (12,3) meeting a circle of radius 4 about (10,17), with a flag
     * reaching x 18 at the top.
     */
    val music_note: ImageVector = pathIcon(
        "music_note",
        "M12 3 V13.55 C11.41 13.21 10.73 13 10 13 C7.79 13 6 14.79 6 17 C6 19.21 7.79 21 " +
            "10 21 C12.21 21 14 19.21 14 17 V7 H18 V3 H12 Z",
    )
    /**
     * Three 18-unit bars, each 2 tall, with tops at y 6, 11 and 16.
     */
    val menu_lines: ImageVector = pathIcon(
        "menu_lines",
        "M3 18 H21 V16 H3 V18 Z M3 13 H21 V11 H3 V13 Z M3 6 V8 H21 V6 H3 Z",
    )
    /**
     * Three circles of radius 2 centred on y 12, listed in the order x 6, 18, 12.
     */
    val more_horiz: ImageVector = pathIcon(
        "more_horiz",
        "M6 10 C4.9 10 4 10.9 4 12 C4 13.1 4.9 14 6 14 C7.1 14 8 13.1 8 12 C8 10.9 7.1 10 6 10 Z " +
            "M18 10 C16.9 10 16 10.9 16 12 C16 13.1 16.9 14 18 14 C19.1 14 20 13.1 20 12 " +
            "C20 10.9 19.1 10 18 10 Z M12 10 C10.9 10 10 10.9 10 12 C10 13.1 10.9 14 12 14 " +
            "C13.1 14 14 13.1 14 12 C14 10.9 13.1 10 12 10 Z",
    )

    /**
     * Laid out like download, but the arrow points up to an apex at (12,3) over the same base bar
     * from y 18 to 20.
     */
    val upload: ImageVector = pathIcon(
        "upload",
        "M9 16 H15 V10 H19 L12 3 L5 10 H9 V16 Z M5 18 H19 V20 H5 V18 Z",
    )
    /**
     * Three four-point stars: small ones centred at (19,5) and (19,19) that reach 4 units out, and
     * a large one centred at (9,12) that reaches 8.
     */
    val sparkles: ImageVector = pathIcon(
        "sparkles",
        "M19 9 L20.25 6.25 L23 5 L20.25 3.75 L19 1 L17.75 3.75 L15 5 L17.75 6.25 L19 9 Z " +
            "M11.5 9.5 L9 4 L6.5 9.5 L1 12 L6.5 14.5 L9 20 L11.5 14.5 L17 12 L11.5 9.5 Z " +
            "M19 15 L17.75 17.75 L15 19 L17.75 20.25 L19 23 L20.25 20.25 L23 19 L20.25 17.75 L19 15 Z",
    )
    /**
     * The back sheet is an L-shaped outline. The front sheet's interior is a third subpath wound
     * opposite to its outline, so non-zero leaves the front sheet hollow.
     */
    val copy: ImageVector = pathIcon(
        "copy",
        "M16 1 H4 C2.9 1 2 1.9 2 3 V17 H4 V3 H16 V1 Z M19 5 H8 C6.9 5 6 5.9 6 7 V21 " +
            "C6 22.1 6.9 23 8 23 H19 C20.1 23 21 22.1 21 21 V7 C21 5.9 20.1 5 19 5 Z " +
            "M19 21 H8 V7 H19 V21 Z",
    )
    val flag: ImageVector = pathIcon(
        "flag",
        "M14.4 6 L14 4 H5 V21 H7 V14 H12.6 L13 16 H20 V6 H14.4 Z",
    )
    val trash: ImageVector = pathIcon(
        "trash",
        "M6 19 C6 20.1 6.9 21 8 21 H16 C17.1 21 18 20.1 18 19 V7 H6 V19 Z " +
            "M19 4 H15.5 L14.5 3 H9.5 L8.5 4 H5 V6 H19 V4 Z",
    )
    /**
     * A triangle with its left edge at x 8, running from y 5 to 19, and its tip at (19,12).
     */
    val play: ImageVector = pathIcon(
        "play",
        "M8 5 V19 L19 12 L8 5 Z",
    )
    /**
     * Even-odd cuts the triangle (10,7.5)-(16,12)-(10,16.5) out of the disc.
     */
    val play_circle: ImageVector = pathIcon(
        "play_circle",
        "M12 2 C6.48 2 2 6.48 2 12 C2 17.52 6.48 22 12 22 C17.52 22 22 17.52 22 12 " +
            "C22 6.48 17.52 2 12 2 Z M10 16.5 V7.5 L16 12 L10 16.5 Z",
        PathFillType.EvenOdd,
    )
    /**
     * Two 4-unit bars, at x 6 to 10 and 14 to 18, both spanning y 5 to 19.
     */
    val pause: ImageVector = pathIcon(
        "pause",
        "M6 19 H10 V5 H6 V19 Z M14 5 V19 H18 V5 H14 Z",
    )
    val chevron_down: ImageVector = pathIcon(
        "chevron_down",
        "M16.59 8.59 L12 13.17 L7.41 8.59 L6 10 L12 16 L18 10 L16.59 8.59 Z",
    )
    /**
     * The vertical mirror of arrow_up, built from a string instead of builder calls.
     */
    val arrow_down: ImageVector = pathIcon(
        "arrow_down",
        "M20 12 L18.59 10.59 L13 16.17 V4 H11 V16.17 L5.42 10.58 L4 12 L12 20 L20 12 Z",
    )
    /**
     * Five 2-wide bars centred on y 12 with heights 4, 12, 20, 12 and 4 from left to right,
     * although the string lists them in a different order.
     */
    val waveform: ImageVector = pathIcon(
        "waveform",
        "M7 18 H9 V6 H7 V18 Z M11 22 H13 V2 H11 V22 Z M3 14 H5 V10 H3 V14 Z " +
            "M15 18 H17 V6 H15 V18 Z M19 10 V14 H21 V10 H19 Z",
    )
    /**
     * Even-odd over three shapes: a lens disc of radius 3.2 and a circle of radius 5, both about
     * (12,12), inside the body. Points within 3.2 are covered three times and filled, while those
     * between 3.2 and 5 are covered twice and stay empty, which leaves a gap ring.
     */
    val camera: ImageVector = pathIcon(
        "camera",
        "M12 15.2 C13.77 15.2 15.2 13.77 15.2 12 C15.2 10.23 13.77 8.8 12 8.8 " +
            "C10.23 8.8 8.8 10.23 8.8 12 C8.8 13.77 10.23 15.2 12 15.2 Z " +
            "M9 2 L7.17 4 H4 C2.9 4 2 4.9 2 6 V18 C2 19.1 2.9 20 4 20 H20 " +
            "C21.1 20 22 19.1 22 18 V6 C22 4.9 21.1 4 20 4 H16.83 L15 2 H9 Z " +
            "M12 17 C9.24 17 7 14.76 7 12 C7 9.24 9.24 7 12 7 C14.76 7 17 9.24 17 12 " +
            "C17 14.76 14.76 17 12 17 Z",
        PathFillType.EvenOdd,
    )
    /**
     * The mountain subpath winds clockwise on screen, against the frame's counter-clockwise
     * outline, so non-zero leaves the mountains as a cut-out.
     */
    val photo: ImageVector = pathIcon(
        "photo",
        "M21 19 V5 C21 3.9 20.1 3 19 3 H5 C3.9 3 3 3.9 3 5 V19 C3 20.1 3.9 21 5 21 H19 " +
            "C20.1 21 21 20.1 21 19 Z M8.5 13.5 L11 16.51 L14.5 12 L19 18 H5 L8.5 13.5 Z",
    )
    /**
     * A twelve-point outline of an X; the 1.41 offsets give each arm a width of about 2 across the
     * diagonal.
     */
    val xmark: ImageVector = pathIcon(
        "xmark",
        "M19 6.41 L17.59 5 L12 10.59 L6.41 5 L5 6.41 L10.59 12 L5 17.59 " +
            "L6.41 19 L12 13.41 L17.59 19 L19 17.59 L13.41 12 L19 6.41 Z",
    )
    /**
     * Two speech bubbles: the rear one has its tail at (22,22) and the front one at (2,17).
     */
    val bubbles: ImageVector = pathIcon(
        "bubbles",
        "M21 6 H19 V15 H6 V17 C6 17.55 6.45 18 7 18 H18 L22 22 V7 C22 6.45 21.55 6 21 6 Z " +
            "M17 12 V3 C17 2.45 16.55 2 16 2 H3 C2.45 2 2 2.45 2 3 V17 L6 13 H16 C16.55 13 17 12.55 17 12 Z",
    )
    /**
     * The cuff rectangle from x 1 to 5 and the hand outline are separate, non-overlapping
     * subpaths.
     */
    val thumbs_up: ImageVector = pathIcon(
        "thumbs_up",
        "M1 21 H5 V9 H1 V21 Z M23 10 C23 8.9 22.1 8 21 8 H14.69 L15.64 3.43 " +
            "L15.67 3.11 C15.67 2.7 15.5 2.32 15.23 2.05 L14.17 1 L7.59 7.59 " +
            "C7.22 7.95 7 8.45 7 9 V19 C7 20.1 7.9 21 9 21 H18 C18.83 21 19.54 20.5 19.84 19.78 " +
            "L22.86 12.73 C22.95 12.5 23 12.26 23 12 V10 Z",
    )
    /**
     * A ring arc about (12,12) with outer radius 8 and inner radius 6, ending in an arrowhead
     * whose corners are (13,11), (20,11) and (20,4).
     */
    val arrow_clockwise: ImageVector = pathIcon(
        "arrow_clockwise",
        "M17.65 6.35 C16.2 4.9 14.21 4 12 4 C7.58 4 4.01 7.58 4 12 C3.99 16.42 7.57 20 12 20 " +
            "C15.73 20 18.84 17.45 19.73 14 H17.65 C16.83 16.33 14.61 18 12 18 C8.69 18 6 15.31 6 12 " +
            "C6 8.69 8.69 6 12 6 C13.66 6 15.14 6.69 16.22 7.78 L13 11 H20 V4 L17.65 6.35 Z",
    )
    /**
     * Three subpaths: the glyph on the left, the letter outline on the right, and the letter's
     * inner triangle (15.88,17)-(17.5,12.67)-(19.12,17), which winds against the outline and so
     * stays empty under non-zero.
     */
    val translate: ImageVector = pathIcon(
        "translate",
        "M12.87 15.07 L10.33 12.56 L10.36 12.53 C12.1 10.59 13.34 8.36 14.07 6 L17 6 " +
            "L17 4 L10 4 L10 2 L8 2 L8 4 L1 4 L1 5.99 L12.17 5.99 C11.5 7.92 10.44 9.75 9 11.35 " +
            "C8.07 10.32 7.3 9.19 6.69 8 L4.69 8 C5.42 9.63 6.42 11.17 7.67 12.56 L2.58 17.58 " +
            "L4 19 L9 14 L12.11 17.11 L12.87 15.07 Z M18.5 10 L16.5 10 L12 22 L14 22 " +
            "L15.12 19 L19.87 19 L21 22 L23 22 L18.5 10 Z M15.88 17 L17.5 12.67 L19.12 17 Z",
    )
    /**
     * Mirrors chevron_right, closing with Z back to the start instead of a final L.
     */
    val chevron_left: ImageVector = pathIcon(
        "chevron_left",
        "M15.41 7.41 L14 6 L8 12 L14 18 L15.41 16.59 L10.83 12 Z",
    )
    /**
     * Even-odd over three subpaths: the outer circle of radius 10, an inner circle of radius 8 and
     * the arrow. The band between the circles is covered once and filled, the area inside radius 8
     * is covered twice and empty, and the arrow is covered three times and filled, which gives a
     * ring around a solid arrow.
     */
    val arrow_down_circle: ImageVector = pathIcon(
        "arrow_down_circle",
        "M12 2 C6.48 2 2 6.48 2 12 C2 17.52 6.48 22 12 22 C17.52 22 22 17.52 22 12 " +
            "C22 6.48 17.52 2 12 2 Z M12 20 C7.59 20 4 16.41 4 12 C4 7.59 7.59 4 12 4 " +
            "C16.41 4 20 7.59 20 12 C20 16.41 16.41 20 12 20 Z M13 12 L16 12 L12 16 " +
            "L8 12 L11 12 L11 8 L13 8 Z",
        PathFillType.EvenOdd,
    )
    /**
     * The right page's interior is a second subpath wound clockwise against the counter-clockwise
     * outline, so under non-zero the right page shows hollow while the left stays solid.
     */
    val book: ImageVector = pathIcon(
        "book",
        "M21 5 C19.89 4.65 18.67 4.5 17.5 4.5 C15.55 4.5 13.45 4.9 12 6 " +
            "C10.55 4.9 8.45 4.5 6.5 4.5 C4.55 4.5 2.45 4.9 1 6 L1 20.65 " +
            "C1 20.9 1.25 21.15 1.5 21.15 C1.6 21.15 1.65 21.1 1.75 21.1 " +
            "C3.1 20.45 5.05 20 6.5 20 C8.45 20 10.55 20.4 12 21.5 " +
            "C13.35 20.65 15.8 20 17.5 20 C19.15 20 20.85 20.3 22.25 21.05 " +
            "C22.35 21.1 22.4 21.1 22.5 21.1 C22.75 21.1 23 20.85 23 20.6 " +
            "L23 6 C22.4 5.55 21.75 5.25 21 5 Z M21 18.5 C19.9 18.15 18.7 18 17.5 18 " +
            "C15.8 18 13.35 18.65 12 19.5 L12 8 C13.35 7.15 15.8 6.5 17.5 6.5 " +
            "C18.7 6.5 19.9 6.65 21 7 L21 18.5 Z",
    )
    /**
     * A dial arc plus a needle subpath whose tip reaches (19.07,6.93) from a hub of radius about 2
     * at (12,14).
     */
    val gauge: ImageVector = pathIcon(
        "gauge",
        "M20.38 8.57 L19.15 10.42 C20.34 12.79 20.13 15.71 18.42 17.92 H5.58 " +
            "C3.36 15.05 3.55 10.99 6.15 8.34 C8.9 5.53 13.29 5.24 16.38 7.44 " +
            "L18.23 6.21 C14.32 3.16 8.68 3.35 5 6.79 C1.68 9.9 0.98 14.86 3.29 18.73 " +
            "C3.65 19.33 4.31 19.7 5.01 19.7 H18.98 C19.69 19.7 20.35 19.33 20.71 18.73 " +
            "C22.63 15.52 22.51 11.62 20.38 8.57 Z M10.59 15.41 C11.37 16.19 12.63 16.19 13.41 15.41 " +
            "L19.07 6.93 L10.59 12.59 C9.81 13.37 9.81 14.63 10.59 15.41 Z",
    )
    /**
     * The clapper stripes are notches along the top edge of a single outline, not separate
     * subpaths.
     */
    val clapper: ImageVector = pathIcon(
        "clapper",
        "M18 4 L20 8 L17 8 L15 4 L13 4 L15 8 L12 8 L10 4 L8 4 L10 8 L7 8 L5 4 L4 4 " +
            "C2.9 4 2 4.9 2 6 L2 18 C2 19.1 2.9 20 4 20 L20 20 C21.1 20 22 19.1 22 18 " +
            "L22 8 L18 4 Z",
    )
    /**
     * Even-odd leaves the exclamation mark's bar (y 10 to 14) and dot (y 16 to 18) empty inside
     * the triangle.
     */
    val warning_triangle: ImageVector = pathIcon(
        "warning_triangle",
        "M1 21 L23 21 L12 2 L1 21 Z M13 18 L11 18 L11 16 L13 16 L13 18 Z " +
            "M13 14 L11 14 L11 10 L13 10 L13 14 Z",
        PathFillType.EvenOdd,
    )
    /**
     * A single closed outline that joins three circles with thin bands: radius 3 at (18,5) and
     * (6,12), and radius 2.92 at (18,19).
     */
    val share: ImageVector = pathIcon(
        "share",
        "M18 16.08 C17.24 16.08 16.56 16.38 16.04 16.85 L8.91 12.7 C8.96 12.47 9 12.24 9 12 " +
            "C9 11.76 8.96 11.53 8.91 11.3 L15.96 7.19 C16.5 7.69 17.21 8 18 8 " +
            "C19.66 8 21 6.66 21 5 C21 3.34 19.66 2 18 2 C16.34 2 15 3.34 15 5 " +
            "C15 5.24 15.04 5.47 15.09 5.7 L8.04 9.81 C7.5 9.31 6.79 9 6 9 " +
            "C4.34 9 3 10.34 3 12 C3 13.66 4.34 15 6 15 C6.79 15 7.5 14.69 8.04 14.19 " +
            "L15.16 18.35 C15.11 18.56 15.08 18.78 15.08 19 C15.08 20.61 16.39 21.92 18 21.92 " +
            "C19.61 21.92 20.92 20.61 20.92 19 C20.92 17.39 19.61 16.08 18 16.08 Z",
    )
    /**
     * Even-odd: the small clip circle of radius 1 at (12,3) and the page area below y 4, apart
     * from the tab from x 7 to 17, are each covered twice and left empty, so the tab stays solid.
     */
    val clipboard: ImageVector = pathIcon(
        "clipboard",
        "M19 2 L14.82 2 C14.4 0.84 13.3 0 12 0 C10.7 0 9.6 0.84 9.18 2 L5 2 " +
            "C3.9 2 3 2.9 3 4 L3 20 C3 21.1 3.9 22 5 22 L19 22 C20.1 22 21 21.1 21 20 " +
            "L21 4 C21 2.9 20.1 2 19 2 Z M12 2 C12.55 2 13 2.45 13 3 C13 3.55 12.55 4 12 4 " +
            "C11.45 4 11 3.55 11 3 C11 2.45 11.45 2 12 2 Z M19 20 L5 20 L5 4 L7 4 L7 7 " +
            "L17 7 L17 4 L19 4 L19 20 Z",
        PathFillType.EvenOdd,
    )
    /**
     * A sheet outline with a corner gap where the plus sign centred near (18,6) sits, plus three
     * 8-unit text bars starting at y 9, 12 and 15.
     */
    val text_badge_plus: ImageVector = pathIcon(
        "text_badge_plus",
        "M17 19.22 L5 19.22 L5 7 L12 7 L12 5 L5 5 C3.9 5 3 5.9 3 7 L3 19 " +
            "C3 20.1 3.9 21 5 21 L17 21 C18.1 21 19 20.1 19 19 L19 12 L17 12 L17 19.22 Z " +
            "M19 2 L17 2 L17 5 L14 5 C14.01 5.01 14 7 14 7 L17 7 L17 9.99 " +
            "C17.01 10 19 9.99 19 9.99 L19 7 L22 7 L22 5 L19 5 L19 2 Z " +
            "M15 9 L7 9 L7 11 L15 11 L15 9 Z M7 12 L7 14 L15 14 L15 12 L7 12 Z " +
            "M15 15 L7 15 L7 17 L15 17 L15 15 Z",
    )
    /**
     * Even-odd cuts the check mark out of the shield.
     */
    val shield_check: ImageVector = pathIcon(
        "shield_check",
        "M12 1 L3 5 L3 11 C3 16.55 6.84 21.74 12 23 C17.16 21.74 21 16.55 21 11 L21 5 L12 1 Z " +
            "M10 17 L6 13 L7.41 11.59 L10 14.17 L16.59 7.59 L18 9 L10 17 Z",
        PathFillType.EvenOdd,
    )

    /**
     * Parses data with addPathNodes and adds it as one path filled solid white at full alpha. The
     * non-zero default empties an inner subpath only if it winds against its container, while
     * EvenOdd empties any area covered an even number of times, whatever the direction.
     */
    private fun pathIcon(name: String, data: String, fillType: PathFillType = PathFillType.NonZero): ImageVector =
        ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(pathData = addPathNodes(data), fillAlpha = 1f, fill = SolidColor(Color.White), pathFillType = fillType)
            .build()

    /**
     * The lambda runs on a fresh builder and must return one. The path DSL extension returns its
     * receiver, so a body that ends in a path call hands that same builder to build. Each path in
     * the body sets its own fill, unlike pathIcon.
     */
    private fun icon(name: String, body: ImageVector.Builder.() -> ImageVector.Builder): ImageVector =
        ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .body()
            .build()
}

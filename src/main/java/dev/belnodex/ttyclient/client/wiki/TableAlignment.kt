/*
 * Alignment of a table column, taken from colons in the separator.
 */
package dev.belnodex.ttyclient.client.wiki

enum class TableAlignment {
    LEFT,
    CENTER,
    RIGHT
}
